package ru.bravodex.widgets

import android.content.Context

/**
 * The taps still waiting in the inbox, laid over the snapshot, so that a widget shows a tap at
 * once, before JS has applied it. Later actions of the inbox override earlier ones.
 */
class Pending(ctx: Context, snap: Snap) {
    private val tasks = HashMap<String, Boolean>()
    private val habits = HashMap<String, Double>()
    /** Day → millilitres added by water taps. */
    val water = HashMap<String, Int>()
    /** Day → mood 1..5. */
    val mood = HashMap<String, Int>()

    init {
        val inbox = Store.inbox(ctx)
        for (i in 0 until inbox.length()) {
            val a = inbox.optJSONObject(i) ?: continue
            val target = a.optString("target")
            val value = a.optString("value")
            val day = a.optString("day")
            when (a.optString("act")) {
                "task" -> tasks[target] = value == "1"
                "habit" -> value.toDoubleOrNull()?.let { habits["$target@$day"] = it }
                "water" -> value.toIntOrNull()?.let { water[day] = (water[day] ?: 0) + it }
                "mood" -> value.toIntOrNull()?.takeIf { it in 1..5 }?.let { mood[day] = it }
            }
        }
    }

    fun taskDone(t: TaskItem): Boolean = tasks[t.id] ?: t.done

    fun habitValue(h: HabitItem, day: String): Double = habits["${h.id}@$day"] ?: h.value
}
