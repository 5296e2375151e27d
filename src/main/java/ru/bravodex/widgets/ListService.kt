package ru.bravodex.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViewsService

/**
 * RemoteViewsService для списков виджетов: отдаёт ListFactory для нужного размещения и вида.
 */
class ListService : RemoteViewsService() {
  companion object { const val EXTRA_KIND = "ru.bravodex.widgets.KIND" }
  override fun onGetViewFactory(intent: Intent): RemoteViewsService.RemoteViewsFactory {
    // A missing id arrives as INVALID_APPWIDGET_ID and is passed to ListFactory unchanged.
    val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    // Неизвестный или отсутствующий вид → TASKS по умолчанию.
    val kind = Kind.byName(intent.getStringExtra(EXTRA_KIND)) ?: Kind.TASKS
    // The application context keeps the factory from holding this service.
    return ListFactory(applicationContext, id, kind)
  }
}
