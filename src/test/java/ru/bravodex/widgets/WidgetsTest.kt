/*
 * Robolectric tests that place each widget kind, give it a snapshot and compare what it draws with
 * fixed strings, where each expected string joins the drawn texts in order with " | ". Each test
 * starts by placing a widget to get its id, then writes a snapshot, sometimes an edited copy of
 * the example one, and reads the result through Host.shown, Host.rows or the views themselves.
 * Saved settings and inbox actions only show after a call to "refresh". Size-dependent widgets get
 * their height option before the write, so the first draw already uses it.
 */
package ru.bravodex.widgets

import android.appwidget.AppWidgetManager
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every widget kind drawn from the example snapshot, and the message screens. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * Host.reset runs before every test, so no test depends on what an earlier one left behind.
     */
    @Before
    fun setUp() = Host.reset()

    /**
     * The widget is placed before the snapshot is written, so it is already there when the data
     * arrives; also returns the id from place, not the result of write.
     */
    private fun draw(kind: Kind, snap: JSONObject = Host.snapshot()): Int =
        Host.place(kind.provider).also { Host.write(snap) }

    @Test
    fun tasksShowOpenTasksWithTheirDueAndOverdueInDanger() {
        val id = draw(Kind.TASKS)
        assertEquals("All tasks | 8", Host.shown(id))
        val rows = Host.rows(id, Kind.TASKS)
        assertEquals("Send the quarterly report | Yesterday, 5:00 PM", rows[0])
        assertEquals("Water the plants | ↻ Today", rows[2])
        assertFalse(rows.any { "Morning run" in it })
        // Reads the text colour of each row's meta line, in row order.
        val meta = Host.rowViews(id, Kind.TASKS).map { it.findViewById<TextView>(R.id.mo_row_meta)!!.currentTextColor }
        // Only the first two rows are checked: the first (due yesterday, so overdue) must use the
        // danger colour, and the second must not.
        assertEquals(listOf(true, false), meta.take(2).map { it == Colors(null, false).danger })
    }

    @Test
    fun checklistShowsItsListWithItemsDoneToday() {
        val id = draw(Kind.CHECKLIST)
        assertEquals("🛒 Shopping | 2", Host.shown(id))
        assertEquals(listOf("Milk", "Bread", "Coffee beans"), Host.rows(id, Kind.CHECKLIST))
    }

    @Test
    fun weekShowsDaysWithEventsAndTasks() {
        val id = draw(Kind.WEEK)
        val rows = Host.rows(id, Kind.WEEK)
        // Today's header is found by its day label followed by " | Today"; the rows under it
        // belong to today.
        val today = rows.indexOf(Host.shownDay(0) + " | Today")
        assertEquals("Stand-up | 10:00 AM–10:15 AM", rows[today + 1])
        // The overdue task moves under today.
        assertTrue(rows.subList(today, today + 6).contains("Send the quarterly report | Yesterday, 5:00 PM"))
        // Counts day headers: a three-letter weekday, a comma, a day number and a month word, with
        // " | Today" allowed only at the end; a week gives seven.
        assertEquals(7, rows.count { Regex("^\\w{3}, \\d+ \\w+( \\| Today)?$").matches(it) })
    }

    @Test
    fun monthShowsTheGridWithEventBarsWhereTheyFit() {
        val id = Host.place(MonthWidget::class.java)
        // A max height of 700 is set before the write, so the first draw has room for the grid and
        // the event bars.
        Host.mgr.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 700) })
        Host.write()
        val shown = Host.shown(id)
        // The title must begin with the month name from the snapshot's "months" array, at the
        // index Days.month0 gives for today.
        assertTrue(shown.startsWith(Host.snapshot().getJSONArray("months").getString(Days.month0(Days.today()))))
        assertTrue(shown.contains("Mon | Tue | Wed | Thu | Fri | Sat | Sun"))
        assertTrue(shown.contains("Stand-up | Lunch with Sam"))
    }

    @Test
    fun habitsShowProgressAndAStepForQuantityHabits() {
        val id = draw(Kind.HABITS)
        assertEquals("${Host.shownDay(0)} | 1/3", Host.shown(id))
        // The second row is a quantity habit: its emoji, name, progress, streak and a "+1" step
        // button.
        assertEquals("💧 | Drink water | 3/8 glasses  ·  🔥 2 | +1", Host.rows(id, Kind.HABITS)[1])
    }

    @Test
    fun quickBarShowsItsFourButtons() {
        assertEquals("Record | Task | Note | Ask", Host.shown(draw(Kind.QUICK)))
    }

    @Test
    fun hubShowsItsBlocksInOrder() {
        val id = draw(Kind.HUB)
        assertEquals("${Host.shownDay(0)} | ⛅ 18°", Host.shown(id))
        val rows = Host.rows(id, Kind.HUB)
        assertEquals(listOf("Tasks | 3", "Habits | 1/3", "Events | 2"), rows.filter { Regex("^\\w+ \\| [\\d/]+$").matches(it) })
        assertEquals("Record | Task | Note | Ask", rows.last())
    }

    @Test
    fun noteShowsTheQuoteOrTheNote() {
        val id = draw(Kind.NOTE)
        assertEquals("Simplicity is the soul of efficiency. | — Austin Freeman", Host.shown(id))
        // Switching the source to "note" shows the note instead of the quote, but only after the
        // refresh below.
        Store.saveSettings(Host.ctx, id, WSettings(source = "note"))
        Host.js.call("refresh")
        assertEquals("Note | Try the new bakery on Fifth street. | Groceries idea", Host.shown(id))
    }

    @Test
    fun pomodoroShowsItsState() {
        assertEquals("Pomodoro | 25:00 | Ready to start", Host.shown(draw(Kind.POMODORO)))
        // A paused timer with 600 seconds left shows as 10:00, because 600 / 60 is 10 minutes.
        val id = draw(Kind.POMODORO, Host.snapshot { getJSONObject("pomodoro").put("state", "pause").put("left", 600) })
        assertEquals("Focus | 10:00 | Paused", Host.shown(id))
    }

    @Test
    fun foodShowsCaloriesAndWater() {
        assertEquals("Food | Calories | 1,380 / 2,200 kcal | Water | 0.8 / 2.0 L | +250 ml", Host.shown(draw(Kind.FOOD)))
    }

    @Test
    fun weatherShowsNowTheHoursAndTheDaysThatFit() {
        val id = Host.place(WeatherWidget::class.java)
        Host.mgr.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200) })
        Host.write()
        val shown = Host.shown(id)
        assertTrue(shown.startsWith("Lisbon | Partly cloudy · feels like 17° | ⛅ | 18° | "))
        // Three hourly labels of the form "H:00 AM" or "H:00 PM" must appear.
        assertEquals(3, Regex("\\d{1,2}:00 [AP]M").findAll(shown).count())
        // 200 high fits one day's row.
        assertTrue(shown.endsWith("Today | ⛅ | 14°  20°"))
    }

    @Test
    fun stepsMoodAndMoneyShowTheirValues() {
        assertEquals("Steps | 6,420 | of 10,000 · 4.6 km", Host.shown(draw(Kind.STEPS)))
        assertEquals("How do you feel? | 😫 | 😔 | 😐 | 🙂 | 😄", Host.shown(draw(Kind.MOOD)))
        assertEquals("Money | $1,240.50 | Today: -$32.10 | Expense", Host.shown(draw(Kind.MONEY)))
    }

    @Test
    fun noiseShowsTheSoundAndItsState() {
        val id = Host.place(NoiseWidget::class.java)
        Host.write()
        assertEquals("Noise | Rain | Playing", Host.shown(id))
    }

    @Test
    fun messageScreensForNoSnapshotSignedOutAndErrors() {
        val id = Host.place(TasksWidget::class.java)
        // Before any snapshot is written, the widget shows the open-the-app message.
        assertEquals("Open the app to bring the widget to life | Open", Host.shown(id))
        Host.write(Host.snapshot { put("signedIn", false) })
        assertEquals("Sign in to the app to see your data | Open", Host.shown(id))
        // Signed out, the list has no rows at all.
        assertEquals(emptyList<String>(), Host.rows(id, Kind.TASKS))

        val weather = Host.place(WeatherWidget::class.java)
        Host.mgr.updateAppWidgetOptions(weather, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300) })
        // A day entry with only an unusable "day" value makes the widget show its error screen
        // instead.
        Host.write(Host.snapshot { getJSONObject("weather").put("days", JSONArray().put(JSONObject().put("day", "soon"))) })
        assertEquals("Could not show the widget | Open", Host.shown(weather))
    }

    @Test
    fun aTapWaitingInTheInboxShowsAtOnce() {
        val id = draw(Kind.CHECKLIST)
        // A tap that ticks item s1 waits in the inbox; after a refresh the count drops from 2 to 1
        // without any new snapshot.
        Store.addAction(Host.ctx, JSONObject().put("act", "task").put("target", "s1").put("value", "1"), "task:s1")
        Host.js.call("refresh")
        assertEquals("🛒 Shopping | 1", Host.shown(id))
    }

    @Test
    fun themeAndOpacityColourTheBackground() {
        val id = draw(Kind.STEPS, Host.snapshot { put("colors", JSONObject().put("dark", JSONObject().put("bg", "#102030"))) })
        Store.saveSettings(Host.ctx, id, WSettings(theme = "dark", opacity = 0.5f))
        Host.js.call("refresh")
        val bg = Host.view(id).findViewById<ImageView>(R.id.mo_bg)!!
        // The theme colour reaches the background as a fully opaque colour filter, while opacity
        // goes into imageAlpha instead.
        assertEquals(0xFF102030.toInt(), (bg.colorFilter as PorterDuffColorFilter).color)
        // An opacity of 0.5 of 255 is 127.5, which shows as 128.
        assertEquals(128, bg.imageAlpha)
        Store.saveSettings(Host.ctx, id, WSettings(theme = "light"))
        Host.js.call("refresh")
        val text = Host.view(id).findViewById<TextView>(R.id.mo_title)!!.currentTextColor
        // With the light theme, the title uses the same text colour as Colors(null, false).
        assertEquals(Colors(null, false).text, text)
    }
}
