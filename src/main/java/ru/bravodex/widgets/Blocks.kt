package ru.bravodex.widgets

import android.content.Intent
import java.util.Calendar
import java.util.Locale

// Derived read-models over one Snap, used by the widget renderers.
// Presentation-free values: formatted strings + 0..1 progress fractions + tap intents.
object Blocks {

    // A metric band: text + progress fill, optionally one tap button.
    data class Meter(
        val label: String,
        val share: Double?,
        val button: String? = null,
        val fill: Intent? = null,
    )

    private fun decimal(v: Double, lang: String): String {
        val s = "%.1f".format(Locale.US, v)
        // Formats with Locale.US so the separator is always a dot, then swaps it for a comma
        // outside "en" (1.5 becomes "1,5").
        return if (lang == "en") s else s.replace('.', ',')
    }

    // Water: today's total (plus pending taps) vs goal; the button adds one portion.
    fun water(snap: Snap, tx: Tx, pend: Pending, today: String): Meter? {
        val d = snap.obj("water") ?: return null
        // Stored millilitres count only if they belong to today; pending taps for today are added
        // on top, so yesterday's 500 ml plus a pending 250 shows 250.
        val total = (if (d.optString("day") == today) d.optInt("ml", 0) else 0) +
            (pend.water[today] ?: 0)
        // Goal and portion are floored at 1 so the share division never divides by zero; the share
        // is not clamped, so 2500 of 2000 gives 1.25.
        val goal = d.optInt("goal", 2000).coerceAtLeast(1)
        val portion = d.optInt("portion", 250).coerceAtLeast(1)
        val consent = d.optBoolean("consent", true)
        val label = decimal(total / 1000.0, snap.lang) + " / " + decimal(goal / 1000.0, snap.lang) + " " + tx.get("liters")
        // Without consent the meter shows only the consent text, with no progress and no button.
        if (!consent) return Meter(tx.get("consent"), null)
        return Meter(label, total.toDouble() / goal,
            tx.fmt("water_add", portion),
            Launch.fill("act" to "water", "value" to portion.toString(), "day" to today))
    }

    fun steps(snap: Snap, tx: Tx, today: String): Meter {
        val d = snap.obj("steps")
        // Steps from another day read as 0 rather than carrying over.
        val steps = if (d != null && d.optString("day") == today) d.optLong("steps", 0) else 0L
        val goal = (d?.optLong("goal", 10000) ?: 10000L).coerceAtLeast(1)
        return Meter(Fmt.number(steps, snap.lang) + " / " + Fmt.number(goal, snap.lang), steps.toDouble() / goal)
    }

    fun food(snap: Snap, tx: Tx, today: String): Meter {
        val d = snap.obj("food")
        val kcal = if (d != null && d.optString("day") == today) d.optLong("kcal", 0) else 0L
        val goal = (d?.optLong("goal", 2200) ?: 2200L).coerceAtLeast(1)
        return Meter(
            Fmt.number(kcal, snap.lang) + " / " + Fmt.number(goal, snap.lang) + " " + tx.get("kcal"),
            kcal.toDouble() / goal,
        )
    }

    // Money: never surfaces a balance when locked (masked).
    data class Money(val locked: Boolean, val label: String, val today: String)
    fun money(snap: Snap, tx: Tx): Money {
        val d = snap.obj("money")
        val locked = d?.optBoolean("locked", false) ?: false
        // A locked balance is masked and today's figure left blank.
        if (locked) return Money(true, "●●●", "")
        val balance = d?.optString("balance", "—") ?: "—"
        val t = d?.optString("today", "") ?: ""
        return Money(false, balance, t)
    }

    // Mood: faces from the snapshot's `faces` (or a default set); a pending tap overrides today's value.
    data class Mood(val value: Int?, val locked: Boolean, val faces: List<String>)
    fun mood(snap: Snap, pend: Pending, today: String): Mood {
        val d = snap.obj("mood")
        val locked = d?.optBoolean("locked", false) ?: false
        val faces = d?.optJSONArray("faces")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            ?: listOf("😫", "😔", "😐", "🙂", "😄")
        // Reads a value only for today and only when present and non-null, so a missing or
        // JSON-null value stays null instead of becoming 0.
        val current = if (d != null && d.optString("day") == today && d.has("value") && !d.isNull("value"))
            d.optInt("value") else null
        // A pending tap for today wins over the stored value.
        return Mood(pend.mood[today] ?: current, locked, faces)
    }

    // Pomodoro: the widget does not tick; it shows the phase, the end time or remaining time,
    // and a single action button (pause while running, otherwise open the app to start/resume).
    data class Pomo(
        val title: String,
        val value: String,
        val button: String?,
        val fill: Intent?,
        val state: String,      // idle | run | pause | done
        val deadline: Long,     // absolute wall-clock ms when running or done, else 0
        val left: Long,         // seconds left
        val total: Long,        // total length in seconds
    )

    private fun clock(snap: Snap, ms: Long): String {
        // Uses the device's default time zone for the displayed end time.
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        return Fmt.time(snap, "%02d:%02d".format(Locale.US, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)))
    }
    fun mmss(sec: Long): String {
        // Negative seconds clamp to "00:00"; 1500 gives "25:00".
        val t = sec.coerceAtLeast(0); return "%02d:%02d".format(Locale.US, t / 60, t % 60)
    }
    fun pomodoro(snap: Snap, tx: Tx): Pomo {
        val d = snap.obj("pomodoro")
        val state = d?.optString("state", "idle") ?: "idle"
        val phase = d?.optString("phase", "focus") ?: "focus"
        val deadline = d?.optLong("deadline", 0) ?: 0L
        val left = d?.optLong("left", 0) ?: 0L
        val total = d?.optLong("total", 0) ?: 0L
        val focusMin = d?.optInt("focusMin", 25) ?: 25
        val now = System.currentTimeMillis()
        // A "run" state whose deadline has passed is not running and falls through to the done
        // branch.
        val running = state == "run" && deadline > now

        val title = when {
            state == "idle" -> tx.get("pomo_title")
            phase == "break" -> tx.get("pomo_break")
            else -> tx.get("pomo_focus")
        }
        if (running) {
            // The widget never ticks, so the value carries the absolute end time ("until HH:MM").
            return Pomo(title, tx.fmt("pomo_until", clock(snap, deadline)), "⏸",
                Launch.fill("act" to "pomo", "value" to "pause"), "run", deadline, left, total)
        }
        if (state == "run") { // deadline already passed
            return Pomo(tx.get("pomo_done"), "00:00", "▶", Launch.fill("act" to "open", "uri" to Links.get(snap, "pomodoroStart")),
                "done", deadline, 0, total)
        }
        if (state == "pause") { // shows the remaining time; the button opens the app
            return Pomo(title, mmss(left) + " · " + tx.get("pomo_paused"), "▶", Launch.fill("act" to "open", "uri" to Links.get(snap, "pomodoroStart")),
                "pause", 0, left, total)
        }
        // idle: full focus length; the button opens the app to start
        val full = focusMin * 60L
        return Pomo(title, mmss(full), "▶", Launch.fill("act" to "open", "uri" to Links.get(snap, "pomodoroStart")),
            "idle", 0, full, full)
    }

    // Weather: city title + current emoji and temperature.
    data class Weather(val title: String, val value: String)
    fun weather(snap: Snap, tx: Tx): Weather? {
        val d = snap.obj("weather") ?: return null
        val now = d.optJSONObject("now") ?: return null
        // An empty city falls back to the generic weather title.
        val city = d.optString("city").ifEmpty { tx.get("hub_weather") }
        return Weather(city, now.optString("emoji") + " " + now.optString("t"))
    }
}
