package ru.bravodex.widgets

import org.json.JSONObject
import java.util.Calendar

/** Цитата для виджета-заметки: цитата дня или ротация списка с листанием. */
object Quotes {
    /**
     * The period that [every] (day, 3h, 1h) puts [now] in: "2026-03-05" for a day,
     * "2026-03-05T12" for the 3-hour period from 12:00.
     */
    fun period(every: String, now: Calendar = Calendar.getInstance()): String {
        val day = Days.of(now)
        val hour = now.get(Calendar.HOUR_OF_DAY)
        return when (every) {
            "3h" -> "%sT%02d".format(day, hour / 3 * 3)
            "1h" -> "%sT%02d".format(day, hour)
            else -> day
        }
    }

    /** The paging offset, which holds only for the period that qAt marks. */
    fun offset(s: WSettings, now: Calendar = Calendar.getInstance()): Int =
        if (s.qAt == period(s.qEvery, now)) s.qOff else 0

    /**
     * Today's quote while the daily rotation is not paged; otherwise one of the snapshot's list,
     * moving on every period (paging a day starts from today's quote) and moved by the offset.
     */
    fun pick(snap: Snap, s: WSettings, today: String, now: Calendar = Calendar.getInstance()): JSONObject? {
        val list = snap.quoteList()
        val off = offset(s, now)
        val quote = snap.quote(today)
        if (list.isEmpty() || (s.qEvery == "day" && off == 0 && quote != null)) return quote
        val midnight = Days.cal(today)
        val epochDay = (midnight.timeInMillis + midnight.get(Calendar.ZONE_OFFSET) + midnight.get(Calendar.DST_OFFSET)) / 86_400_000L
        val hours = epochDay * 24 + now.get(Calendar.HOUR_OF_DAY)
        val index = when (s.qEvery) {
            "3h" -> hours / 3
            "1h" -> hours
            else -> list.indexOfFirst { it.optString("text") == quote?.optString("text") }.takeIf { it >= 0 }?.toLong() ?: epochDay
        }
        return list[Math.floorMod(index + off, list.size.toLong()).toInt()]
    }
}
