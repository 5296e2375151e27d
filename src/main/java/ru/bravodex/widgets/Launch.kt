/*
 * Builds the intents and PendingIntents behind widget taps. These open the app at a route, the
 * quick record screen, or the configure and picker screens, or send click broadcasts back to the
 * widget's own provider. Every request code comes from code(widgetId, slot), so each tap target of
 * each widget has its own code, and FLAG_UPDATE_CURRENT replaces only that target's extras. List
 * rows share listTemplate, and each row adds its own fill intent built by fill.
 */
package ru.bravodex.widgets

import android.app.ActivityOptions
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Display

/** Общие константы действий виджета: ACTION, слоты кода, заготовки Intent. */
object Launch {
    /**
     * Slots form the low part of a request code, and they must stay below 64 so that code() does
     * not overlap the next widget's codes.
     */
    const val SLOT_TITLE = 1
    const val SLOT_A = 2
    const val SLOT_B = 3
    const val SLOT_C = 4
    const val SLOT_LIST = 5
    const val SLOT_EMPTY = 6
    const val SLOT_MESSAGE = 7
    const val SLOT_BG = 8
    const val SLOT_D = 9
    /**
     * SLOT_D and SLOT_DYN sit out of letter order; code() only needs them to be distinct.
     */
    const val SLOT_DYN = 10

    const val ACTION_CLICK = "ru.bravodex.widgets.CLICK"

    /** На Android 8+ запуск на основном дисплее. */
    private fun options(): Bundle? {
        // On older versions no options are passed, and the system chooses the display.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle()
        } else null
    }

    /** Интент открытия [LaunchActivity] с маршрутом строкой в extra `uri`. */
    fun openIntent(ctx: Context, uri: String): Intent = Intent(ctx, LaunchActivity::class.java)
        .putExtra(LaunchActivity.EXTRA_URI, uri)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)

    /** PendingIntent на [openIntent]. */
    fun open(ctx: Context, widgetId: Int, slot: Int, uri: String): PendingIntent =
        PendingIntent.getActivity(ctx, code(widgetId, slot), openIntent(ctx, uri),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, options())

    /** Открыть экран быстрой записи; класс указан по имени. */
    fun record(ctx: Context, widgetId: Int, slot: Int): PendingIntent {
        val intent = Intent().setClassName(
            ctx.packageName,
            ctx.packageName + ".quick.QuickRecordActivity"
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(ctx, code(widgetId, slot), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, options())
    }

    /** Открыть настройки виджета. Data делает интент уникальным для каждого виджета. */
    fun configure(ctx: Context, widgetId: Int, slot: Int): PendingIntent {
        // With NEW_TASK, CLEAR_TASK clears any existing task of this activity before it starts, so
        // each tap opens the settings screen fresh.
        val intent = Intent(ctx, ConfigActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .setData(Uri.parse("bravodex-widget://configure/$widgetId"))
        return PendingIntent.getActivity(ctx, code(widgetId, slot), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, options())
    }

    /** Открыть выбор для виджета. */
    fun picker(ctx: Context, widgetId: Int, slot: Int): PendingIntent {
        val intent = Intent(ctx, PickerActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .setData(Uri.parse("bravodex-widget://picker/$widgetId"))
        // Unlike the other activity launchers, the picker passes no launch options, so no launch
        // display is requested.
        return PendingIntent.getActivity(ctx, code(widgetId, slot), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, null)
    }

    /**
     * Every click broadcast carries the widget id as EXTRA_APPWIDGET_ID, together with the
     * ACTION_CLICK action.
     */
    private fun clickIntent(ctx: Context, kind: Kind, widgetId: Int): Intent =
        Intent(ctx, kind.provider)
            .setAction(ACTION_CLICK).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)

    /** Broadcast [ACTION_CLICK] провайдеру виджета с переданными extras. */
    fun click(ctx: Context, kind: Kind, widgetId: Int, slot: Int, extras: Bundle): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, code(widgetId, slot),
            clickIntent(ctx, kind, widgetId).putExtras(extras),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Шаблон для рядов списка. На API 31+ он изменяемый, чтобы принимать
     * fill-in интенты рядов.
     */
    fun listTemplate(ctx: Context, kind: Kind, widgetId: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, code(widgetId, SLOT_LIST),
            clickIntent(ctx, kind, widgetId),
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))

    /**
     * Only string values are stored, and a repeated key keeps its last value.
     */
    fun extras(vararg pairs: Pair<String, String>): Bundle =
        Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } }

    /** Заполнить шаблон ряда: те же пары, что у [extras], но как fill-in интент. */
    fun fill(vararg pairs: Pair<String, String>): Intent {
        // Carries extras only; the row template supplies the action, the provider target and the
        // widget id.
        val intent = Intent()
        pairs.forEach { (k, v) -> intent.putExtra(k, v) }
        return intent
    }

    /**
     * Example: widget 7 with SLOT_LIST gives 7 * 64 + 5 = 453, and the codes for widget 8 start at
     * 512.
     */
    fun code(widgetId: Int, slot: Int) = widgetId * 64 + slot
}
