package ru.bravodex.widgets

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Форматы чисел, времени и дат для виджетов. */
object Fmt {
    /** 12345 → "12,345" in English, "12 345" in Russian. */
    fun number(n: Long, lang: String): String = String.format(Locale(lang), "%,d", n)

    /** "HH:mm" as the snapshot's clock shows it; "" for none, "2:05 PM" on a 12-hour clock. */
    fun time(snap: Snap, hhmm: String?): String {
        if (hhmm.isNullOrEmpty()) return ""
        if (snap.clock24) return hhmm
        val parts = hhmm.split(":")
        val h = parts[0].toIntOrNull() ?: return hhmm
        val m = parts.getOrNull(1) ?: "00"
        val h12 = if (h % 12 == 0) 12 else h % 12
        return "$h12:$m ${if (h < 12) "AM" else "PM"}"
    }

    private fun dayMonth(snap: Snap, day: String): String =
        "${Days.dayOfMonth(day)} ${snap.months().getOrNull(Days.month0(day)) ?: ""}".trim()

    /** "Mon, 5 March". */
    fun dayFull(snap: Snap, day: String): String {
        val wd = snap.weekdays().getOrNull(Days.weekdayMon0(day))
        return if (wd.isNullOrEmpty()) dayMonth(snap, day) else "$wd, ${dayMonth(snap, day)}"
    }

    /** The month's name, with its year only when that is not today's year. */
    fun monthTitle(snap: Snap, day: String, today: String): String {
        val name = snap.months().getOrNull(Days.month0(day)) ?: day.substring(0, 7)
        return if (day.substring(0, 4) == today.substring(0, 4)) name else "$name ${day.substring(0, 4)}"
    }

    /** "5–11 March", or "28 February – 6 March" across two months. */
    fun range(snap: Snap, from: String, to: String): String =
        if (Days.month0(from) == Days.month0(to)) "${Days.dayOfMonth(from)}–${dayMonth(snap, to)}"
        else "${dayMonth(snap, from)} – ${dayMonth(snap, to)}"

    /**
     * A task's due label (today, tomorrow, yesterday or the date, with its time) and whether it
     * is overdue: still open and due before today.
     */
    fun due(snap: Snap, tx: Tx, t: TaskItem, done: Boolean, today: String): Pair<String, Boolean> {
        val due = t.due ?: return time(snap, t.time) to false
        val word = when (due) {
            today -> tx.get("today")
            Days.plus(today, 1) -> tx.get("tomorrow")
            Days.plus(today, -1) -> tx.get("yesterday")
            else -> dayMonth(snap, due)
        }
        val time = time(snap, t.time)
        return (if (time.isEmpty()) word else "$word, $time") to (!done && due < today)
    }

    /** The current local hour as the weather hours' "at": "2026-03-05T14:00". */
    fun nowIsoHour(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:00", Locale.US).format(Date())

    /** "2026-03-05T14:00" → "14:00". */
    fun hourOf(at: String): String = if (at.length >= 13) at.substring(11, 13) + ":00" else at
}
