package ru.bravodex.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The launcher's and the app's part in the tests, as the host example plays them. */
object Host {
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    val mgr: AppWidgetManager get() = AppWidgetManager.getInstance(ctx)

    lateinit var js: ModuleDefinitionData

    /** A fresh module over an empty store (the store keeps the snapshot in memory too). */
    fun reset() {
        Store::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(Store, null)
        js = BravodexWidgetsModule().apply { appContext = AppContext(ctx) }.definition()
    }

    /** The example snapshot, current, with [change] applied. */
    fun snapshot(change: JSONObject.() -> Unit = {}): JSONObject =
        JSONObject(HostExample.current(File("examples/snapshot.json").readText())).apply(change)

    fun place(provider: Class<out AppWidgetProvider>): Int = HostExample.place(provider)

    fun write(snap: JSONObject = snapshot()) {
        js.call("writeSnapshot", snap.toString())
    }

    fun view(id: Int): View = shadowOf(mgr).getViewFor(id)

    /** What widget [id] shows, its list's empty view aside. */
    fun shown(id: Int): String = HostExample.texts(view(id))

    /** The rows of list widget [id], through ListService as the launcher asks for them. */
    fun rowViews(id: Int, kind: Kind): List<View> {
        val factory = HostExample.factory(ctx, id, kind)
        return (0 until factory.count).map { factory.getViewAt(it)!!.apply(ctx, FrameLayout(ctx)) }
    }

    fun rows(id: Int, kind: Kind): List<String> = rowViews(id, kind).map { HostExample.texts(it) }

    fun day(n: Int) = Days.plus(Days.today(), n)

    /** How the English example snapshot names day [n] from today: "Thu, 17 December". */
    fun shownDay(n: Int): String { val s = Snap(snapshot()); return Fmt.dayFull(s, day(n)) }
}
