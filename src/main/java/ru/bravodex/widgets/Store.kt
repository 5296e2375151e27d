/*
 * Keeps the widgets' shared state: a JSON snapshot cached in memory, an inbox of widget actions,
 * and per-widget settings and small values in SharedPreferences. Both files live in the
 * bravodex-widgets folder and are replaced whole through atomicWrite. Widget actions are queued
 * through addAction. applied later drops them by id and can swap in a new snapshot in the same
 * locked step. placed asks AppWidgetManager for every widget of every Kind and pairs each with its
 * settings.
 */
package ru.bravodex.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Общее состояние виджетов.
 * Снапшот — JSON-файл, атомарно через tmp+rename (читатель не видит куска);
 * настройки каждого виджета — в SharedPreferences по key w<id>.
 */
object Store {
  /**
   * Guards the cache and the read-modify-write of the inbox file, so concurrent addAction and
   * applied calls cannot drop each other's entries.
   */
  private val lock = Any()

  /** Кэш снапшота в памяти. */
  private var cache: JSONObject? = null

  private fun dir(ctx: Context): File = File(ctx.filesDir, "bravodex-widgets").apply { mkdirs() }
  private fun snapFile(ctx: Context) = File(dir(ctx), "snapshot.json")
  private fun inboxFile(ctx: Context) = File(dir(ctx), "inbox.json")
  private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("bravodex_widgets", Context.MODE_PRIVATE)

  /** Атомарная запись (tmp+rename); если rename не удался — удалить цель и повторить. */
  private fun atomicWrite(target: File, text: String) {
    val tmp = File(target.parentFile, target.name + ".tmp")
    tmp.writeText(text)
    if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
  }

  // ── Snapshot ──────────────────────────────────────────────────────────────

  fun writeSnapshot(ctx: Context, json: String) = synchronized(lock) {
    // Parsing first means malformed JSON throws before anything is written or cached.
    val parsed = JSONObject(json)
    atomicWrite(snapFile(ctx), json)
    cache = parsed
  }

  fun snapshot(ctx: Context): JSONObject? = synchronized(lock) {
    // A cache hit skips the disk. A missing or unparseable file returns null and leaves the cache
    // empty, so the next call tries the file again.
    cache ?: run {
      val f = snapFile(ctx)
      if (!f.exists()) return@run null
      try { JSONObject(f.readText()).also { cache = it } } catch (e: Exception) { null }
    }
  }

  // ── Inbox (действия виджетов), хвост ≤ 200 ────────────────────────────────

  private fun readInbox(ctx: Context): JSONArray {
    val f = inboxFile(ctx)
    if (!f.exists()) return JSONArray()
    // A corrupt inbox reads as empty, and the next addAction overwrites it.
    return try { JSONArray(f.readText()) } catch (e: Exception) { JSONArray() }
  }

  fun inbox(ctx: Context): JSONArray = synchronized(lock) { readInbox(ctx) }

  fun addAction(ctx: Context, action: JSONObject, key: String?) = synchronized(lock) {
    val arr = readInbox(ctx)
    var out = JSONArray()
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      // With a key, any earlier action carrying the same key is dropped, so only the newest one
      // survives. A null key keeps every entry.
      if (key == null || o.optString("key") != key) out.put(o)
    }
    // The random id is what applied later matches on; at is epoch milliseconds.
    action.put("id", UUID.randomUUID().toString())
    action.put("at", System.currentTimeMillis())
    if (key != null) action.put("key", key)
    out.put(action)
    // Keeps only the newest 200: with 201 entries, indices 1 to 200 are copied and index 0 is
    // lost.
    if (out.length() > 200) {
      val tail = JSONArray()
      for (i in (out.length() - 200) until out.length()) tail.put(out.get(i))
      out = tail
    }
    atomicWrite(inboxFile(ctx), out.toString())
  }

  /** Убрать применённые действия и, если передан, записать новый снапшот — под одной блокировкой. */
  fun applied(ctx: Context, ids: Set<String>, snapshotJson: String?) = synchronized(lock) {
    // An empty id set skips rewriting the inbox.
    if (ids.isNotEmpty()) {
      val arr = readInbox(ctx)
      val out = JSONArray()
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        if (o.optString("id") !in ids) out.put(o)
      }
      atomicWrite(inboxFile(ctx), out.toString())
    }
    if (snapshotJson != null) {
      // As in writeSnapshot, the text is parsed before it is written and cached.
      val parsed = JSONObject(snapshotJson)
      atomicWrite(snapFile(ctx), snapshotJson)
      cache = parsed
    }
  }

  // ── Настройки конкретного виджета ─────────────────────────────────────────

  fun settings(ctx: Context, id: Int, kind: Kind): WSettings =
    WSettings.fromJson(kind, prefs(ctx).getString("w$id", null))

  /**
   * apply() updates the in-memory preferences at once and saves to disk in the background.
   */
  fun saveSettings(ctx: Context, id: Int, s: WSettings) {
    prefs(ctx).edit().putString("w$id", s.toJson().toString()).apply()
  }

  fun removeSettings(ctx: Context, id: Int) {
    prefs(ctx).edit().remove("w$id").apply()
  }

  /**
   * Tells whether settings were ever saved for this widget id, as opposed to being filled from
   * defaults.
   */
  fun hasSettings(ctx: Context, id: Int): Boolean = prefs(ctx).contains("w$id")

  // ── Маленькое key-value ───────────────────────────────────────────────────

  fun getLong(ctx: Context, key: String): Long = prefs(ctx).getLong(key, 0L)
  /**
   * Pairs with getLong, which returns 0 for a key never stored.
   */
  fun putLong(ctx: Context, key: String, v: Long) = prefs(ctx).edit().putLong(key, v).apply()

  // ── Счётчик ───────────────────────────────────────────────────────────────

  fun nextCounter(ctx: Context, key: String): Int = synchronized(lock) {
    // Under the lock, two callers in this process get distinct values; the first call for a key
    // returns 1.
    val p = prefs(ctx)
    val v = p.getInt(key, 0) + 1
    p.edit().putInt(key, v).apply()
    v
  }

  // ── Размещённые виджеты всех типов ────────────────────────────────────────

  fun placed(ctx: Context): JSONArray {
    val out = JSONArray()
    val mgr = AppWidgetManager.getInstance(ctx)
    for (k in Kind.values()) {
      // If the lookup fails for one provider, that kind contributes no widgets and the loop goes
      // on.
      val ids = try { mgr.getAppWidgetIds(ComponentName(ctx, k.provider)) } catch (e: Exception) { intArrayOf() }
      for (id in ids) {
        out.put(JSONObject().apply {
          put("id", id)
          put("kind", k.jsName)
          // Uses settings(), so a widget with no saved entry still gets WSettings.fromJson(kind,
          // null).
          put("settings", settings(ctx, id, k).toJson())
        })
      }
    }
    return out
  }
}
