package ru.bravodex.widgets

import android.content.Context
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Фабрика списка виджета (сервис — ListService). Строки строит Rows. Исключений наружу
 * не выпускает: при ошибке построения список просто пустой.
 */
class ListFactory(
  private val ctx: Context, private val id: Int, private val kind: Kind,
) : RemoteViewsService.RemoteViewsFactory {
  private var rows: List<RemoteViews> = emptyList()

  override fun onCreate() {}

  override fun onDataSetChanged() {
    // A build failure leaves an empty list rather than throwing to the widget host.
    rows = try { Rows.build(ctx, id, kind) } catch (_: Exception) { emptyList() }
  }
  override fun onDestroy() { rows = emptyList() }
  override fun getCount() = rows.size
  override fun getViewAt(position: Int): RemoteViews? = rows.getOrNull(position)
  override fun getItemId(position: Int) = position.toLong()
  override fun getLoadingView(): RemoteViews? = null

  /**
   * The host needs this to be no less than the number of distinct row layouts returned.
   */
  override fun getViewTypeCount() = 12
  /**
   * IDs are just positions, so they change whenever rows are rebuilt.
   */
  override fun hasStableIds() = false
}
