package ru.bravodex.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

/**
 * Общий провайдер всех видов виджетов: рисует при обновлении и при смене размера,
 * разбирает тапы ([Launch.ACTION_CLICK]), забывает настройки удалённого виджета.
 */
open class MoWidget(private val kind: Kind) : AppWidgetProvider() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action == Launch.ACTION_CLICK) click(ctx, kind, intent) else super.onReceive(ctx, intent)
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // A widget without settings has just been placed: it gets its defaults and JS hears of it.
        val added = ids.filter { !Store.hasSettings(ctx, it) }
        added.forEach { Store.saveSettings(ctx, it, Store.settings(ctx, it, kind)) }
        ids.forEach { Render.one(ctx, mgr, it, kind) }
        if (added.isNotEmpty()) JsJob.schedule(ctx, "added")
        JsJob.maybeRefresh(ctx)
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, options: Bundle?) {
        Render.one(ctx, mgr, id, kind)
    }

    override fun onDeleted(ctx: Context, ids: IntArray) {
        ids.forEach { Store.removeSettings(ctx, it) }
    }

    companion object {
        /**
         * One tap, from a button (extras of [Launch.click]) or a list row (the template merged
         * with the row's [Launch.fill]). [kind] is null for the noise widget.
         */
        fun click(ctx: Context, kind: Kind?, intent: Intent) {
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            val act = intent.getStringExtra("act")
            val target = intent.getStringExtra("target")
            val value = intent.getStringExtra("value")
            val day = intent.getStringExtra("day")
            when (act) {
                "task", "habit", "mood", "water", "pomo", "noise" -> {
                    // A newer tap on the same thing replaces the older one; water taps add up.
                    val key = when (act) {
                        "task" -> "task:$target"
                        "habit" -> "habit:$target:$day"
                        "mood" -> "mood:$day"
                        "pomo" -> "pomo"
                        else -> null
                    }
                    val action = JSONObject().put("act", act).putOpt("target", target).putOpt("value", value).putOpt("day", day)
                    Store.addAction(ctx, action, key)
                    Render.all(ctx)
                    JsJob.schedule(ctx, "action")
                }
                "day", "quote" -> {
                    if (kind == null) return
                    val s = Store.settings(ctx, id, kind)
                    if (act == "day") {
                        s.selDay = value
                        s.selAt = Days.today()
                    } else {
                        s.qOff = Quotes.offset(s) + (value?.toIntOrNull() ?: 0)
                        s.qAt = Quotes.period(s.qEvery)
                    }
                    Store.saveSettings(ctx, id, s)
                    Render.one(ctx, AppWidgetManager.getInstance(ctx), id, kind)
                }
                "open" -> ctx.startActivity(Launch.openIntent(ctx, intent.getStringExtra("uri") ?: "bravodex://"))
                "record" -> Launch.record(ctx, id, Launch.SLOT_LIST).send()
            }
        }
    }
}
