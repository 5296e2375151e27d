package ru.bravodex.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The host example: does the launcher's and the app's part and no more. It places one widget of
 * every kind and the noise widget, hands the snapshot file (-Dsnapshot) to writeSnapshot as the
 * app's JS does, then prints placed(), readActions() and what every widget shows.
 *
 * In the file, {today}, {today+N} and {today-N} stand for days, {hour+N} for the weather's
 * hours and {now} for the current time, so that the example snapshot stays current.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val mgr = AppWidgetManager.getInstance(ctx)

    @Test
    fun run() {
        val placed = Kind.values().associateWith { shadowOf(mgr).createWidget(it.provider, R.layout.mo_w_loading) }
        val noise = shadowOf(mgr).createWidget(NoiseWidget::class.java, R.layout.mo_w_loading)

        val module = BravodexWidgetsModule().apply { appContext = AppContext(ctx) }
        val js = module.definition()
        js.create()

        val path = System.getProperty("snapshot").orEmpty()
        val file = File(path)
        if (path.isEmpty() || !file.isFile) println("No snapshot file at '$path': the widgets show the app's first-open screen.")
        else js.call("writeSnapshot", current(file.readText()))

        println("placed(): ${js.call("placed")}")
        println("readActions(): ${js.call("readActions")}")
        placed.forEach { (kind, id) -> show(kind.name, id, kind) }
        show("NOISE", noise, null)
    }

    private fun show(name: String, id: Int, kind: Kind?) {
        println()
        println("== $name #$id: ${texts(shadowOf(mgr).getViewFor(id))}")
        if (kind == null || kind !in LIST_KINDS) return
        val service = Robolectric.setupService(ListService::class.java)
        val factory = service.onGetViewFactory(Intent()
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(ListService.EXTRA_KIND, kind.name))
        factory.onCreate()
        factory.onDataSetChanged()
        // The launcher shows the list's empty view only when the list has no rows.
        val empty = shadowOf(mgr).getViewFor(id)?.findViewById<View>(R.id.mo_empty)
        if (factory.count == 0 && empty != null) println("   (no rows) ${texts(empty, true)}")
        for (i in 0 until factory.count)
            println("   row $i: ${texts(factory.getViewAt(i)!!.apply(ctx, FrameLayout(ctx)))}")
    }

    companion object {
        val LIST_KINDS = setOf(Kind.TASKS, Kind.CHECKLIST, Kind.WEEK, Kind.HABITS, Kind.HUB)

        /** The visible texts of a view tree, in order; a list's empty view only with [empty]. */
        fun texts(v: View?, empty: Boolean = false): String {
            val out = ArrayList<String>()
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE || (v.id == R.id.mo_empty && !empty)) return
                if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            v?.let(::walk)
            return out.joinToString(" | ")
        }

        /** The snapshot text with its day, hour and time placeholders filled. */
        fun current(json: String): String {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val hour = SimpleDateFormat("yyyy-MM-dd'T'HH:00", Locale.US)
            fun shifted(field: Int, n: Int) = Calendar.getInstance().apply { add(field, n) }.time
            return Regex("\\{(today|hour)([+-]\\d+)?\\}|\\{now\\}").replace(json) { m ->
                val n = m.groupValues[2].removePrefix("+").toIntOrNull() ?: 0
                when (m.groupValues[1]) {
                    "today" -> day.format(shifted(Calendar.DAY_OF_MONTH, n))
                    "hour" -> hour.format(shifted(Calendar.HOUR_OF_DAY, n))
                    else -> System.currentTimeMillis().toString()
                }
            }
        }
    }
}
