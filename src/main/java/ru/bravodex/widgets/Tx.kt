/*
 * Resolves widget text from snapshot translations first, then from the app's string resources in
 * the snapshot's language.
 */
package ru.bravodex.widgets

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * Перевод-резолвер строк для RemoteViews. Порядок: 1) переводы из снапшота,
 * 2) строковый ресурс mo_t_<key> на языке снапшота, 3) сам ключ.
 */
class Tx(private val ctx: Context, private val snap: Snap?) {
  /**
   * Built lazily, only when a resource fallback is needed. With no language it uses the app's
   * current resources.
   */
  private val res: Resources by lazy {
    val lng = snap?.lang
    if (lng == null) ctx.resources else {
      val conf = Configuration(ctx.resources.configuration)
      conf.setLocale(Locale(lng))
      ctx.createConfigurationContext(conf).resources
    }
  }

  fun get(key: String): String {
    val fromApp = snap?.t(key)
    if (fromApp != null) return fromApp
    // The id is found in the default resources, then read from the localized ones. Zero means no
    // such string, so the key itself is shown.
    val id = ctx.resources.getIdentifier("mo_t_$key", "string", ctx.packageName)
    return if (id != 0) res.getString(id) else key
  }

  fun fmt(key: String, vararg args: Any?): String {
    // If formatting throws, for example on mismatched arguments, the unformatted text is returned.
    return try { String.format(get(key), *args) } catch (e: Exception) { get(key) }
  }
}
