/*
 * Unit-checks the helpers the widgets rest on: day arithmetic in Days, number, time, date and
 * due-label formatting in Fmt, text lookup in Tx, waiting actions in Pending, quote rotation in
 * Quotes, colour parsing in Colors and bar drawing in Draw. Most tests share a small English
 * snapshot with a 12-hour clock and month and weekday names. Host.reset runs first because Tx,
 * Pending and the store need the test application.
 */
package ru.bravodex.widgets

import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

/** The rules that the widgets rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The weekday names run from Monday, and clock24 false asks for AM/PM times.
     */
    private val snap = Snap(JSONObject("""{"lang":"en","clock24":false,
        "months":["January","February","March","April","May","June","July","August","September","October","November","December"],
        "weekdays":["Mon","Tue","Wed","Thu","Fri","Sat","Sun"]}"""))

    @Before
    fun setUp() = Host.reset()

    @Test
    fun weeksStartOnTheSnapshotsWeekStart() {
        // 2026-03-05 is a Thursday.
        assertEquals("2026-03-02", Days.weekStart("2026-03-05", 1))
        // The second argument chooses the first day of the week. With 1 the week starts Monday 2
        // March, with 0 Sunday 1 March, and with 6 Saturday 28 February. A date that falls on the
        // start day is its own start.
        assertEquals("2026-03-01", Days.weekStart("2026-03-05", 0))
        assertEquals("2026-02-28", Days.weekStart("2026-03-05", 6))
        assertEquals("2026-03-01", Days.weekStart("2026-03-01", 0))
        // weekdayMon0 counts Monday as 0, so Thursday is 3 and Sunday 8 March is 6. plus crosses
        // the end of a month.
        assertEquals(3, Days.weekdayMon0("2026-03-05"))
        assertEquals(6, Days.weekdayMon0("2026-03-08"))
        assertEquals("2026-03-01", Days.plus("2026-02-28", 1))
    }

    @Test
    fun numbersAndTimesFollowTheSnapshot() {
        assertEquals("12,345", Fmt.number(12345, "en"))
        assertFalse(Fmt.number(12345, "ru").contains(","))
        // 00:05 becomes 12:05 AM and null gives an empty string. A snapshot without clock24 keeps
        // the 24-hour text.
        assertEquals("12:05 AM", Fmt.time(snap, "00:05"))
        assertEquals("1:30 PM", Fmt.time(snap, "13:30"))
        assertEquals("", Fmt.time(snap, null))
        assertEquals("13:30", Fmt.time(Snap(JSONObject()), "13:30"))
        assertEquals("14:00", Fmt.hourOf("2026-03-05T14:00"))
    }

    @Test
    fun datesAndTitlesName() {
        assertEquals("Thu, 5 March", Fmt.dayFull(snap, "2026-03-05"))
        // March 2027 gets its year and March 2026 does not, when the reference day is in July
        // 2026.
        assertEquals("March", Fmt.monthTitle(snap, "2026-03-01", "2026-07-10"))
        assertEquals("March 2027", Fmt.monthTitle(snap, "2027-03-01", "2026-07-10"))
        // A range within one month names the month once, and a range across two months names each
        // end's month.
        assertEquals("2–8 March", Fmt.range(snap, "2026-03-02", "2026-03-08"))
        assertEquals("23 February – 1 March", Fmt.range(snap, "2026-02-23", "2026-03-01"))
    }

    @Test
    fun dueLabelsAndOverdue() {
        val tx = Tx(Host.ctx, snap)
        fun task(due: String?, time: String? = null) = TaskItem("t", "T", due, time, false, null, "p", false, "medium", false, null)
        val today = "2026-03-05"
        // due returns the label together with whether the task is overdue.
        assertEquals("Today, 9:00 AM" to false, Fmt.due(snap, tx, task(today, "09:00"), false, today))
        assertEquals("Tomorrow" to false, Fmt.due(snap, tx, task("2026-03-06"), false, today))
        assertEquals("Yesterday" to true, Fmt.due(snap, tx, task("2026-03-04"), false, today))
        // A past date with the fourth argument true gives the plain date, 1 March, and is not
        // marked overdue.
        assertEquals("1 March" to false, Fmt.due(snap, tx, task("2026-03-01"), true, today))
        assertEquals("" to false, Fmt.due(snap, tx, task(null), false, today))
        // A JSON null, an empty string and a missing key in the snapshot all read as no due date.
        val read = Snap(JSONObject("""{"tasks":[{"due":null,"time":"09:00"},{"due":""},{}]}""")).tasks()
        // A time with no date still shows, formatted on its own.
        assertEquals(listOf("9:00 AM", "", ""), read.map { Fmt.due(snap, tx, it, false, today).first })
    }

    @Test
    fun textsComeFromTheSnapshotThenTheLanguageThenTheKey() {
        val ru = Snap(JSONObject().put("lang", "ru").put("text", JSONObject().put("open", "Вперёд")))
        assertEquals("Вперёд", Tx(Host.ctx, ru).get("open"))
        assertEquals("Сегодня", Tx(Host.ctx, ru).get("today"))
        assertEquals("Today", Tx(Host.ctx, snap).get("today"))
        assertEquals("no_such_key", Tx(Host.ctx, snap).get("no_such_key"))
        // fmt fills the looked-up string with its arguments, so water_add with 250 gives "+250
        // ml".
        assertEquals("+250 ml", Tx(Host.ctx, snap).fmt("water_add", 250))
    }

    @Test
    fun waitingActionsOverrideTheSnapshot() {
        fun act(act: String, target: String, value: String, day: String = "2026-03-05") =
            Store.addAction(Host.ctx, JSONObject().put("act", act).put("target", target).put("value", value).put("day", day), null)
        act("task", "a", "1"); act("task", "a", "0"); act("task", "b", "1")
        act("habit", "h", "3"); act("water", "", "250"); act("water", "", "500"); act("mood", "", "4"); act("mood", "", "9")
        // Traced here: task a is done in the snapshot, but its later action 0 makes it not done.
        // Task b becomes done, and task c has no action, so the snapshot's value stands. Habit h
        // reads 3 on 5 March and falls back to 1.0 on the 6th. Water adds up to 750, and the day's
        // mood reads 4 even though a later 9 was queued.
        val p = Pending(Host.ctx, snap)
        fun task(id: String, done: Boolean) = TaskItem(id, "", null, null, done, null, "", false, "", false, null)
        assertFalse(p.taskDone(task("a", true)))
        assertTrue(p.taskDone(task("b", false)))
        assertTrue(p.taskDone(task("c", true)))
        val habit = HabitItem("h", "", "", true, 1.0, 8.0, "", 1.0, 0)
        assertEquals(3.0, p.habitValue(habit, "2026-03-05"), 0.0)
        assertEquals(1.0, p.habitValue(habit, "2026-03-06"), 0.0)
        assertEquals(750, p.water["2026-03-05"])
        assertEquals(4, p.mood["2026-03-05"])
    }

    @Test
    fun quotesRotateByPeriodAndPageWithinIt() {
        val list = Snap(JSONObject("""{"quoteList":[{"text":"a"},{"text":"b"},{"text":"c"}],"quotes":{"2026-03-05":{"text":"today"}}}"""))
        val now = Calendar.getInstance().apply { time = Days.cal("2026-03-05").time; set(Calendar.HOUR_OF_DAY, 10) }
        // now is fixed at 10:00 on 5 March, so the periods in these checks are known.
        fun pick(s: WSettings) = Quotes.pick(list, s, "2026-03-05", now)!!.getString("text")
        // With daily rotation, no offset and a quote for today, today's quote wins over the list.
        assertEquals("today", pick(WSettings()))
        val day = pick(WSettings(qOff = 1, qAt = "2026-03-05"))
        // Today's quote is not in the list, so paging starts from the epoch day. With 3 items,
        // offsets 1 and 4 land on the same item.
        assertEquals(day, pick(WSettings(qOff = 4, qAt = "2026-03-05")))
        // An offset from another period no longer holds.
        assertEquals("today", pick(WSettings(qOff = 1, qAt = "2026-03-04")))
        // Hour 10 falls in the period from 09:00, because 10 / 3 * 3 = 9.
        assertEquals("2026-03-05T09", Quotes.period("3h", now))
        val three = pick(WSettings(qEvery = "3h"))
        val next = pick(WSettings(qEvery = "3h", qOff = 1, qAt = "2026-03-05T09"))
        // Paging by one within the period moves to the next of the 3 items, so the two picks
        // differ.
        assertFalse(three == next)
        // A snapshot with no list and no quote of the day gives null.
        assertNull(Quotes.pick(Snap(JSONObject()), WSettings(), "2026-03-05", now))
    }

    @Test
    fun coloursComeFromTheSnapshotOverTheDefaults() {
        // An unparsable colour falls back to the theme's default, and the dark and light defaults
        // differ.
        val c = Colors(JSONObject().put("accent", "#112233").put("bg", "nonsense"), dark = true)
        assertEquals(Color.parseColor("#112233"), c.accent)
        assertEquals(Colors(null, true).bg, c.bg)
        assertFalse(Colors(null, true).bg == Colors(null, false).bg)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun barsClampTheirShare() {
        // right samples a pixel 4 px from the right end, at mid-height, of a bar 100 wide. A share
        // of 2.0 reaches that pixel in the second colour, while -1.0 and 0.5 leave it in the
        // first.
        fun right(share: Double) = Draw.bar(Host.ctx, 100f, 6f, share, Color.BLUE, Color.RED).let { it.getPixel(it.width - 4, it.height / 2) }
        assertEquals(Color.RED, right(2.0))
        assertEquals(Color.BLUE, right(-1.0))
        assertEquals(Color.BLUE, right(0.5))
        // An alpha of 50 is 0x32 in the top byte, over blue's RGB.
        assertEquals(0x320000FF, Draw.withAlpha(Color.BLUE, 50))
    }
}
