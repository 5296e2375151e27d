package ru.bravodex.widgets

import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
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
 * With -Dtap=KIND:view_id[:row] (KIND as in Kind, or NOISE; row for a list widget's row) it
 * then taps that view as the launcher would and prints the inbox, what was started and the
 * redrawn widget.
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
        val placed = Kind.values().associateWith { place(it.provider) }
        val noise = place(NoiseWidget::class.java)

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

        val tap = System.getProperty("tap").orEmpty().split(":")
        if (tap.size < 2) return
        val kind = Kind.values().firstOrNull { it.name == tap[0] }
        val id = kind?.let { placed[it] } ?: noise
        tap(id, kind, ctx.resources.getIdentifier(tap[1], "id", ctx.packageName), tap.getOrNull(2)?.toInt())
        println()
        println("tapped ${tap.joinToString(":")}")
        println("readActions(): ${js.call("readActions")}")
        println("started: ${shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { it.component?.className + " " + it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) } }}")
        val jobs = ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        println("jobs: ${jobs.map { it.extras.getString("reason") }}")
        println("settings: ${Store.settings(ctx, id, kind ?: Kind.TASKS).toJson()}")
        show(tap[0], id, kind)
    }

    private fun show(name: String, id: Int, kind: Kind?) {
        println()
        println("== $name #$id: ${texts(shadowOf(mgr).getViewFor(id))}")
        if (kind == null || kind !in LIST_KINDS) return
        val factory = factory(ctx, id, kind)
        // The launcher shows the list's empty view only when the list has no rows.
        val empty = shadowOf(mgr).getViewFor(id)?.findViewById<View>(R.id.mo_empty)
        if (factory.count == 0 && empty != null) println("   (no rows) ${texts(empty, true)}")
        for (i in 0 until factory.count)
            println("   row $i: ${texts(factory.getViewAt(i)!!.apply(ctx, FrameLayout(ctx)))}")
    }

    companion object {
        val LIST_KINDS = setOf(Kind.TASKS, Kind.CHECKLIST, Kind.WEEK, Kind.HABITS, Kind.HUB)

        private var lastId = 0

        /**
         * Places a widget of [provider] as a launcher does: binds a new id to the provider, then
         * sends the provider its first update.
         */
        fun place(provider: Class<out AppWidgetProvider>): Int {
            val ctx = RuntimeEnvironment.getApplication()
            val id = ++lastId
            shadowOf(AppWidgetManager.getInstance(ctx))
                .addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(ctx, provider) })
            provider.getDeclaredConstructor().newInstance().onReceive(ctx, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(ctx, provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            return id
        }

        /**
         * Taps [view] of widget [id], or of its list's [row]: the rows are laid out in the widget's
         * list as the launcher lays them, so that a tap fills in the list's template.
         */
        fun tap(id: Int, kind: Kind?, view: Int, row: Int? = null) {
            val ctx = RuntimeEnvironment.getApplication()
            val widget = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id)
            if (row == null) widget.findViewById<View>(view)!!.performClick()
            else {
                val list = widget.findViewById<ListView>(R.id.mo_list)!!
                val f = factory(ctx, id, kind!!)
                val rows = (0 until f.count).map {
                    f.getViewAt(it)!!.apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(ctx, list)
                }
                list.adapter = object : BaseAdapter() {
                    override fun getCount() = rows.size
                    override fun getItem(p: Int) = rows[p]
                    override fun getItemId(p: Int) = p.toLong()
                    override fun getView(p: Int, old: View?, parent: ViewGroup) = rows[p]
                }
                list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1000, 20000)
                rows[row].findViewById<View>(view)!!.performClick()
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun factory(ctx: Context, id: Int, kind: Kind) = Robolectric.setupService(ListService::class.java).onGetViewFactory(Intent()
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(ListService.EXTRA_KIND, kind.name))
            .apply { onCreate(); onDataSetChanged() }

        /** The visible texts of a view tree, in order; a list's empty view only with [empty]. */
        fun texts(v: View?, empty: Boolean = false): String {
            val out = ArrayList<String>()
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE || (v.id == R.id.mo_empty && !empty)) return
                if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
                // A list's rows come from its factory, not from the view.
                if (v is ViewGroup && v !is AdapterView<*>) for (i in 0 until v.childCount) walk(v.getChildAt(i))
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
