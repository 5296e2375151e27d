package ru.bravodex.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * Общий провайдер всех видов виджетов: рисует при обновлении и при смене размера,
 * забывает настройки удалённого виджета.
 */
open class MoWidget(private val kind: Kind) : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach { Render.one(ctx, mgr, it, kind) }
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, options: Bundle?) {
        Render.one(ctx, mgr, id, kind)
    }

    override fun onDeleted(ctx: Context, ids: IntArray) {
        ids.forEach { Store.removeSettings(ctx, it) }
    }
}
