/*
 * Opens ConfigActivity and PickerActivity with a widget id extra, as a widget button would, and
 * drives them by finding views by their text. views walks the whole window tree from the decor
 * view, texts collects every TextView's text in that order, and tap clicks the first TextView
 * whose text matches exactly. Tests check the saved settings, the redrawn widget, the queued JS
 * job and the activity's result.
 */
package ru.bravodex.widgets

import android.app.Activity
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The widget settings screen and the picker, opened as the widgets' buttons open them. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before
    fun setUp() = Host.reset()

    private fun <T : Activity> open(screen: Class<T>, id: Int): T =
        Robolectric.buildActivity(screen, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()

    private fun views(a: Activity): List<View> {
        val out = ArrayList<View>()
        // The walk is depth-first with each parent before its children, so the texts come in
        // on-screen order for a vertical layout.
        fun walk(v: View) { out.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(a.window.decorView)
        return out
    }

    private fun texts(a: Activity) = views(a).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * first() throws when no view shows that exact text, which fails the test.
     */
    private fun tap(a: Activity, text: String) = views(a).first { it is TextView && it.text == text }.performClick()

    @Test
    fun settingsAreSavedRedrawnAndHandedToJs() {
        val id = Host.place(TasksWidget::class.java).also { Host.write() }
        val screen = open(ConfigActivity::class.java, id)
        tap(screen, "Dark")
        // After the progress is set, the screen's label must read 50%, and opacity must be saved
        // as 0.5.
        views(screen).filterIsInstance<SeekBar>().single().progress = 50
        assertTrue("50%" in texts(screen))
        tap(screen, "💼 Work")
        tap(screen, "Done")
        val s = Store.settings(Host.ctx, id, Kind.TASKS)
        // Done saves all three choices made on one screen: the dark theme, opacity 0.5 and the
        // list:work filter.
        assertEquals(listOf("dark", "0.5", "list:work"), listOf(s.theme, s.opacity.toString(), s.filter))
        assertTrue(Host.shown(id).startsWith("💼 Work | 2"))
        val jobs = Host.ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        assertTrue(jobs.any { it.extras.getString("reason") == "settings" })
        // A widget configure screen has to return RESULT_OK with the widget id for the launcher to
        // keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(id, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun eachKindShowsItsOwnSettings() {
        Host.write()
        val steps = open(ConfigActivity::class.java, Host.place(StepsWidget::class.java))
        assertTrue("Theme" in texts(steps) && "Open settings" in texts(steps))
        // A steps widget shows theme and settings choices, but no filter or block choices.
        assertTrue("Filter" !in texts(steps) && "Blocks" !in texts(steps))

        val checklist = Host.place(ChecklistWidget::class.java)
        open(ConfigActivity::class.java, checklist).apply {
            tap(this, "🏠 Personal")
            // The checklist screen has a single check box, the one that sets showDone.
            views(this).filterIsInstance<CheckBox>().single().isChecked = false
            tap(this, "Done")
        }
        assertEquals("personal" to false, Store.settings(Host.ctx, checklist, Kind.CHECKLIST).let { it.list to it.showDone })

        val hub = Host.place(HubWidget::class.java)
        open(ConfigActivity::class.java, hub).apply {
            // Unchecking and then rechecking Tasks moves it to the end of the block order, after
            // the newly added Water.
            views(this).filterIsInstance<CheckBox>().first { it.text == "Tasks" }.isChecked = false
            views(this).filterIsInstance<CheckBox>().first { it.text == "Water" }.isChecked = true
            views(this).filterIsInstance<CheckBox>().first { it.text == "Tasks" }.isChecked = true
            tap(this, "Done")
        }
        assertEquals(listOf("habits", "events", "buttons", "water", "tasks"), Store.settings(Host.ctx, hub, Kind.HUB).blocks)

        val note = Host.place(NoteWidget::class.java)
        // Picking the note source and the 3-hour rotation saves source "note" and qEvery "3h".
        open(ConfigActivity::class.java, note).apply { tap(this, "Note"); tap(this, "Every 3 hours"); tap(this, "Done") }
        assertEquals("note" to "3h", Store.settings(Host.ctx, note, Kind.NOTE).let { it.source to it.qEvery })

        // Without lists in the snapshot, the checklist screen shows the empty notice.
        Host.write(Host.snapshot { remove("lists") })
        assertTrue("No lists yet" in texts(open(ConfigActivity::class.java, checklist)))
    }

    @Test
    fun thePickerSetsTheFilterOrTheList() {
        Host.write()
        val tasks = Host.place(TasksWidget::class.java)
        val picker = open(PickerActivity::class.java, tasks)
        // The title comes first, then the base filters with the current All tasks marked, then one
        // row per list.
        assertEquals(listOf("Show", "✓ All tasks", "Today", "Tomorrow", "Week", "Inbox", "🏠 Personal", "💼 Work", "🛒 Shopping"), texts(picker))
        tap(picker, "Today")
        assertEquals("today", Store.settings(Host.ctx, tasks, Kind.TASKS).filter)
        assertTrue(Host.shown(tasks).startsWith("Today | 3"))
        assertTrue(picker.isFinishing)

        val checklist = Host.place(ChecklistWidget::class.java)
        open(PickerActivity::class.java, checklist).apply {
            // A checklist with no saved list marks Shopping, the default key.
            assertEquals(listOf("Show", "🏠 Personal", "💼 Work", "✓ 🛒 Shopping"), texts(this))
            tap(this, "💼 Work")
        }
        assertEquals("work", Store.settings(Host.ctx, checklist, Kind.CHECKLIST).list)
        // The redrawn widget now starts with the picked list's name.
        assertTrue(Host.shown(checklist).startsWith("💼 Work | 2"))
    }
}
