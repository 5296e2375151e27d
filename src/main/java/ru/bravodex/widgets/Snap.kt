/*
 * Wraps the JSON widget snapshot in typed accessors. Scalar fields are read once at construction,
 * with fallbacks. Lists, per-day events, habits and quotes are parsed again from the JSON on every
 * call, so a caller that needs a result more than once should keep it. Per-day data is looked up
 * in objects keyed by the day string. The objects and strings helpers turn an absent array into an
 * empty list, so readers never have to branch on null.
 */
package ru.bravodex.widgets

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed reads over the widget snapshot kept by [Store]. Missing keys fall back
 * to defaults or empty results instead of throwing.
 */
class Snap(val o: JSONObject) {

    /**
     * Missing keys fall back to version 1, lang ru, signed out, weekStart 1 and a 24-hour clock.
     */
    val v: Int = o.optInt("v", 1)
    val day: String = o.optString("day")
    val lang: String = o.optString("lang", "ru")
    val signedIn: Boolean = o.optBoolean("signedIn", false)
    val userId: String = o.optString("userId", "")
    val weekStart: Int = o.optInt("weekStart", 1)
    val clock24: Boolean = o.optBoolean("clock24", true)

    private val text = o.optJSONObject("text")
    /**
     * Returns null when the text map or the key is absent or the value is empty, so callers can
     * supply their own fallback.
     */
    fun t(key: String): String? = text?.optString(key)?.takeIf { it.isNotEmpty() }

    fun months(): List<String> = o.optJSONArray("months").strings()
    fun weekdays(): List<String> = o.optJSONArray("weekdays").strings()

    fun lists(): List<TaskList> = o.optJSONArray("lists").objects().map {
        TaskList(
            key = it.optString("key"),
            name = it.optString("name"),
            emoji = it.optString("emoji"),
        )
    }

    /**
     * Absent task fields fall back to list personal, prio medium and false flags. due, time,
     * doneDay and sub become null when they are missing or empty.
     */
    fun tasks(): List<TaskItem> = o.optJSONArray("tasks").objects().map {
        TaskItem(
            id = it.optString("id"),
            title = it.optString("title"),
            due = it.optStringOrNull("due"),
            time = it.optStringOrNull("time"),
            done = it.optBoolean("done"),
            doneDay = it.optStringOrNull("doneDay"),
            list = it.optString("list", "personal"),
            star = it.optBoolean("star"),
            prio = it.optString("prio", "medium"),
            repeat = it.optBoolean("repeat"),
            sub = it.optStringOrNull("sub"),
            bday = it.optBoolean("bday"),
        )
    }

    /**
     * A day with no entry in the events object gives an empty list.
     */
    fun events(day: String): List<EventItem> {
        val a = o.optJSONObject("events")?.optJSONArray(day)
        return a.objects().map {
            EventItem(
                id = it.optString("id"),
                title = it.optString("title"),
                start = it.optStringOrNull("start"),
                end = it.optStringOrNull("end"),
                allDay = it.optBoolean("allDay"),
                color = it.optStringOrNull("color"),
                bday = it.optBoolean("bday"),
            )
        }
    }

    /**
     * Reads the array length directly, without building any items.
     */
    fun hasEvents(day: String): Boolean =
        (o.optJSONObject("events")?.optJSONArray(day)?.length() ?: 0) > 0

    /**
     * Unlike events, a missing day returns null rather than an empty list, so callers can tell
     * missing data from no habits. Rows treats both cases as nothing to show.
     */
    fun habits(day: String): List<HabitItem>? {
        val a = o.optJSONObject("habits")?.optJSONArray(day) ?: return null
        return a.objects().map {
            // target and step are raised to 1.0 when they are zero or negative. For example,
            // target 0 becomes 1.0, so a quantity habit needs a value of at least 1 to count as
            // done.
            HabitItem(
                id = it.optString("id"),
                emoji = it.optString("emoji"),
                name = it.optString("name"),
                quantity = it.optString("kind") == "quantity",
                value = it.optDouble("value", 0.0),
                target = it.optDouble("target", 1.0).let { t -> if (t <= 0.0) 1.0 else t },
                unit = it.optString("unit"),
                step = it.optDouble("step", 1.0).let { s -> if (s <= 0.0) 1.0 else s },
                streak = it.optInt("streak", 0),
            )
        }
    }

    /** The quote for [day], or null. */
    fun quote(day: String): JSONObject? = o.optJSONObject("quotes")?.optJSONObject(day)

    /** All quotes listed in the snapshot. */
    fun quoteList(): List<JSONObject> = o.optJSONArray("quoteList").objects()

    /**
     * Gives raw access to sections that have no typed reader.
     */
    fun obj(key: String): JSONObject? = o.optJSONObject(key)

    /** The "light" or "dark" colour set from the snapshot, if any. */
    fun colors(dark: Boolean): Colors =
        Colors(o.optJSONObject("colors")?.optJSONObject(if (dark) "dark" else "light"), dark)

    companion object {
        // Returns null when Store holds no snapshot.
        fun load(ctx: Context): Snap? = Store.snapshot(ctx)?.let { Snap(it) }

        fun JSONArray?.objects(): List<JSONObject> {
            if (this == null) return emptyList()
            val out = ArrayList<JSONObject>(length())
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            for (i in 0 until length()) optJSONObject(i)?.let(out::add)
            return out
        }

        private fun JSONArray?.strings(): List<String> {
            if (this == null) return emptyList()
            val out = ArrayList<String>(length())
            // Adds one string per index, so positions stay aligned with the source array.
            for (i in 0 until length()) out.add(optString(i))
            return out
        }
    }
}

/**
 * Строка по ключу; null, если ключа нет, значение JSON null или пустая строка.
 * Treats a missing key, a JSON null and an empty string alike as null.
 */
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
