package ru.bravodex.widgets

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Дни — строки yyyy-MM-dd в часовом поясе устройства. */
object Days {
    private fun format() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun today(): String = of(Calendar.getInstance())

    fun of(cal: Calendar): String = format().format(cal.time)

    /** Calendar at local midnight of [day]. */
    fun cal(day: String): Calendar = Calendar.getInstance().apply {
        time = format().parse(day)!!
    }

    fun plus(day: String, n: Int): String = of(cal(day).apply { add(Calendar.DAY_OF_MONTH, n) })

    /**
     * The first day of [day]'s week. [weekStart] counts as JS's getDay: 0 Sunday, 1 Monday,
     * 6 Saturday.
     */
    fun weekStart(day: String, weekStart: Int): String {
        val js = cal(day).get(Calendar.DAY_OF_WEEK) - 1
        return plus(day, -Math.floorMod(js - weekStart, 7))
    }

    /** 0 = Monday … 6 = Sunday: the index into snap.weekdays(). */
    fun weekdayMon0(day: String): Int = (cal(day).get(Calendar.DAY_OF_WEEK) + 5) % 7

    fun month0(day: String): Int = cal(day).get(Calendar.MONTH)

    fun dayOfMonth(day: String): Int = cal(day).get(Calendar.DAY_OF_MONTH)
}
