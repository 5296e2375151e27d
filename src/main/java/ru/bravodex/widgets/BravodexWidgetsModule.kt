package ru.bravodex.widgets

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray

class BravodexWidgetsModule : Module() {
  // Контекст приложения из React-контекста.
  private val ctx: Context
    get() = appContext.reactContext?.applicationContext
      ?: throw IllegalStateException("нет контекста приложения")

  override fun definition() = ModuleDefinition {
    Name("BravodexWidgets")

    // JS → натив: пишем снапшот и сразу перерисовываем все виджеты.
    Function("writeSnapshot") { json: String ->
      Store.writeSnapshot(ctx, json)
      // Runs after the write, so widgets always redraw from the new snapshot.
      Render.all(ctx)
    }

    // Натив → JS: очередь действий по тапу.
    Function("readActions") { Store.inbox(ctx).toString() }

    // JS сообщает, какие действия из очереди уже применены.
    Function("applied") { idsJson: String, snapshotJson: String? ->
      val a = JSONArray(idsJson)
      // Duplicate action ids in the JSON array collapse into a single set entry.
      val ids = (0 until a.length()).map { a.optString(it) }.toSet()
      Store.applied(ctx, ids, snapshotJson)
      // После разбора очереди перерисовываем виджеты.
      Render.all(ctx)
    }

    // Размещённые виджеты.
    Function("placed") { Store.placed(ctx).toString() }

    // Перерисовать все виджеты без записи снапшота.
    Function("refresh") { Render.all(ctx) }

    // При создании модуля перерисовываем виджеты, если контекст уже есть.
    OnCreate {
      try {
        // Uses the nullable chain instead of ctx, so a missing context skips rendering instead of
        // throwing; other render failures are also swallowed.
        appContext.reactContext?.applicationContext?.let { Render.all(it) }
      } catch (_: Exception) { }
    }
  }
}
