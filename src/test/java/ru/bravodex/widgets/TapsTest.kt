/*
 * Sends taps to placed widgets through HostExample.tap, which delivers them as the launcher would.
 * It then checks the action inbox, the queued JS jobs, the saved settings, what the widget shows
 * and any activity that was started. inbox lists the stored actions, jobs lists the reasons of the
 * pending JS jobs, and started takes the next started activity. placed places a widget of a kind
 * and writes the example snapshot, so the widget has data to draw.
 */
package ru.bravodex.widgets

import android.app.job.JobScheduler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Taps on the widgets, delivered as the launcher delivers them. */
@RunWith(RobolectricTestRunner::class)
class TapsTest {
    @Before
    fun setUp() = Host.reset()

    private fun inbox() = Store.inbox(Host.ctx).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun jobs() = Host.ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.extras.getString("reason") }
    private fun started() = shadowOf(Host.ctx as android.app.Application).nextStartedActivity

    /** The food widget's water button: the button of its second part. */
    private fun addWater(id: Int) {
        val parts = Host.view(id).findViewById<android.view.ViewGroup>(R.id.mo_panel)!!
        // Child 1 of the food widget's panel is the water part, and its row button adds water.
        // Idling lets the work posted by the click finish.
        parts.getChildAt(1).findViewById<android.view.View>(R.id.mo_row_btn)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun placed(kind: Kind) = Host.place(kind.provider).also { Host.write() }

    @Test
    fun taskCheckQueuesTheActionShowsItAndWakesJs() {
        val id = placed(Kind.CHECKLIST)
        HostExample.tap(id, Kind.CHECKLIST, R.id.mo_row_check, 0)
        // A checked row queues one task action with value 1 and key task:<id>. The id and at
        // fields change from run to run, so they are dropped before comparing.
        assertEquals("""{"act":"task","target":"s1","value":"1","key":"task:s1"}""",
            inbox().single().apply { remove("id"); remove("at") }.toString())
        // The widget redraws with the waiting action taken into account before JS applies it, and
        // a JS job with reason action is queued.
        assertEquals("🛒 Shopping | 1", Host.shown(id))
        assertTrue("action" in jobs())
    }

    @Test
    fun aNewerTapReplacesAnOlderOneOfTheSameThing() {
        val habits = placed(Kind.HABITS)
        val food = placed(Kind.FOOD)
        val mood = placed(Kind.MOOD)
        HostExample.tap(habits, Kind.HABITS, R.id.mo_row_check, 1)
        HostExample.tap(habits, Kind.HABITS, R.id.mo_row_check, 1)
        repeat(2) { addWater(food) }
        // Two mood taps leave one action, holding the later face. Two water taps stay as two
        // actions of 250 ml each.
        HostExample.tap(mood, Kind.MOOD, R.id.mo_face1)
        HostExample.tap(mood, Kind.MOOD, R.id.mo_face4)
        // The habit's second +1 step counts from the first one, still waiting.
        assertEquals(listOf("habit:5", "water:250", "water:250", "mood:5"), inbox().map { it.getString("act") + ":" + it.getString("value") })
        // The two waiting 250 ml additions are already counted in the shown amount.
        assertTrue(Host.shown(food).contains("1.3 / 2.0 L"))
        assertTrue(Host.shown(mood).startsWith("Mood saved"))
    }

    @Test
    fun pomodoroAndNoiseControlsQueueTheirActions() {
        val pomo = Host.place(PomodoroWidget::class.java)
        val noise = Host.place(NoiseWidget::class.java)
        Host.write(Host.snapshot { getJSONObject("pomodoro").put("state", "run").put("deadline", System.currentTimeMillis() + 600_000) })
        HostExample.tap(pomo, Kind.POMODORO, R.id.mo_btn_a)
        HostExample.tap(pomo, Kind.POMODORO, R.id.mo_btn_b)
        HostExample.tap(noise, null, R.id.mo_btn_c)
        // Only two actions end up in the inbox: one pomo action, stop, and the noise action.
        assertEquals(listOf("pomo:stop", "noise:next"), inbox().map { it.getString("act") + ":" + it.getString("value") })
        // The noise action carries target rain.
        assertEquals("rain", inbox()[1].getString("target"))
    }

    @Test
    fun weekAndMonthPageAndComeBackToToday() {
        val week = placed(Kind.WEEK)
        val month = placed(Kind.MONTH)
        HostExample.tap(week, Kind.WEEK, R.id.mo_btn_b)
        // Button b pages the week 7 days ahead and records today in selAt.
        assertEquals(Host.day(7), Store.settings(Host.ctx, week, Kind.WEEK).selDay)
        assertEquals(Days.today(), Store.settings(Host.ctx, week, Kind.WEEK).selAt)
        // A tap on the title box brings the week back to today.
        HostExample.tap(week, Kind.WEEK, R.id.mo_title_box)
        assertEquals(Days.today(), Store.settings(Host.ctx, week, Kind.WEEK).selDay)

        HostExample.tap(month, Kind.MONTH, R.id.mo_btn_a)
        HostExample.tap(month, Kind.MONTH, R.id.mo_btn_a)
        // Two taps on button a go back two months from the first of the current month.
        val back = Days.of(Days.cal(Days.today().substring(0, 8) + "01").apply { add(java.util.Calendar.MONTH, -2) })
        assertEquals(back, Store.settings(Host.ctx, month, Kind.MONTH).selDay)
        assertTrue(Host.shown(month).startsWith(Fmt.monthTitle(Snap(Host.snapshot()), back, Days.today())))
        // A tap on the month title brings it back to today.
        HostExample.tap(month, Kind.MONTH, R.id.mo_title)
        assertEquals(Days.today(), Store.settings(Host.ctx, month, Kind.MONTH).selDay)
    }

    @Test
    fun quotesPageWithinTheirPeriod() {
        val id = placed(Kind.NOTE)
        HostExample.tap(id, Kind.NOTE, R.id.mo_btn_b)
        // Button b pages one quote forward within the current period.
        assertEquals("Well begun is half done. | — Aristotle", Host.shown(id))
        HostExample.tap(id, Kind.NOTE, R.id.mo_btn_b)
        assertEquals(2, Store.settings(Host.ctx, id, Kind.NOTE).qOff)
        // An offset from an earlier period starts over.
        Store.saveSettings(Host.ctx, id, WSettings(qOff = 2, qAt = Host.day(-1)))
        HostExample.tap(id, Kind.NOTE, R.id.mo_btn_a)
        // The stale offset 2 is dropped first, so button a gives -1 and not 1.
        assertEquals(-1, Store.settings(Host.ctx, id, Kind.NOTE).qOff)
        assertEquals("Small steps every day.", Host.shown(id))
    }

    @Test
    fun linksOpenTheAppAndRecordOpensTheHostsScreen() {
        val tasks = placed(Kind.TASKS)
        // The body of row 1 opens the app with the task's deep link in the uri extra.
        HostExample.tap(tasks, Kind.TASKS, R.id.mo_row_body, 1)
        assertEquals("bravodex://task/t2", started().getStringExtra("uri"))
        val hub = placed(Kind.HUB)
        // The hub's quick buttons sit on its last row.
        HostExample.tap(hub, Kind.HUB, R.id.mo_q0, Host.rows(hub, Kind.HUB).lastIndex)
        assertEquals("ru.bravodex.app.quick.QuickRecordActivity", started().component!!.className)
        HostExample.tap(hub, Kind.HUB, R.id.mo_q1, Host.rows(hub, Kind.HUB).lastIndex)
        assertEquals("bravodex://task/new?list=&due=", started().getStringExtra("uri"))
        // Each tap started exactly one activity, so none is left.
        assertNull(started())
    }

    @Test
    fun placingRefreshingAndRemovingWidgets() {
        val id = placed(Kind.STEPS)
        assertTrue(Store.hasSettings(Host.ctx, id))
        // Placing the widget queues an added job and then a refresh job.
        assertEquals(listOf("added", "refresh"), jobs())
        // A later update within 20 minutes wakes JS no more.
        StepsWidget().onUpdate(Host.ctx, Host.mgr, intArrayOf(id))
        assertEquals(listOf("added", "refresh"), jobs())
        // Moving last_refresh back 21 minutes puts the next update outside the 20-minute window.
        Store.putLong(Host.ctx, "last_refresh", System.currentTimeMillis() - 21 * 60 * 1000)
        StepsWidget().onUpdate(Host.ctx, Host.mgr, intArrayOf(id))
        assertEquals(listOf("added", "refresh", "refresh"), jobs())
        // Removing the widget drops its settings.
        StepsWidget().onDeleted(Host.ctx, intArrayOf(id))
        assertTrue(!Store.hasSettings(Host.ctx, id))
    }
}
