/*
 * Builds the RemoteViews list items for the collection widgets from the stored snapshot. build
 * loads the snapshot and this widget's settings, then bundles them with palette, text, pending
 * changes and today's day into one RowKit. It then picks a row builder by widget kind, and every
 * builder reads through that kit, so all rows from one call share the same day and pending state.
 * TASKS and CHECKLIST share one task builder with different filters. WEEK interleaves day rows
 * with events and tasks, and HUB emits one header-led section per configured block, in the order
 * the settings list them.
 */
package ru.bravodex.widgets

import android.content.Context
import android.widget.RemoteViews

/**
 * Row builders for the collection widgets. Each builder turns the current
 * snapshot into the list item views for one widget kind.
 */
object Rows {

    /**
     * Builds the rows for widget [id] of the given [kind]. Returns an empty list
     * when there is no snapshot or the user is signed out.
     */
    fun build(ctx: Context, id: Int, kind: Kind): List<RemoteViews> {
        // A missing snapshot and a signed-out one both yield no rows, and settings are read only
        // after both checks pass.
        val snap = Snap.load(ctx) ?: return emptyList()
        if (!snap.signedIn) return emptyList()
        val s = Store.settings(ctx, id, kind)
        // Today is fixed once here and carried in the kit, so every row built in this call is
        // judged against the same day.
        val k = RowKit(ctx, snap, s, Palette(ctx, snap, s), Tx(ctx, snap),
            Pending(ctx, snap), Days.today())
        return when (kind) {
            Kind.TASKS -> tasks(k, s.filter, hideDone = true)
            // The checklist filters on the configured list and falls back to shopping. Due dates
            // are hidden, and because hideDone stays false, finished items go through the pending
            // and showDone rule instead.
            Kind.CHECKLIST -> tasks(k, "list:${s.list ?: "shopping"}", showDue = false)
            Kind.WEEK -> week(k)
            Kind.HABITS -> habits(k)
            Kind.HUB -> hub(k)
            else -> emptyList()
        }
    }

    // --- TASKS / CHECKLIST ------------------------------------------------------

    private fun tasks(
        k: RowKit,
        filter: String,
        showDue: Boolean = true,
        hideDone: Boolean = false,
    ): List<RemoteViews> {
        val today = k.today
        // At most 160 rows are kept after filtering, in snapshot order.
        return k.snap.tasks()
            .filter { t ->
                TaskLogic.matches(t, filter, today) && !when {
                    // With hideDone, any done task is dropped. Otherwise a task is dropped only
                    // when pend.taskDone reports it finished and either showDone is off or the
                    // task is done with a doneDay other than today. For example, with showDone on,
                    // a done task whose doneDay is yesterday is dropped, while one whose doneDay
                    // is today stays.
                    hideDone -> t.done
                    // Finished tasks stay only when showing them is enabled and
                    // they were finished today.
                    else -> k.pend.taskDone(t) && (!k.settings.showDone || (t.doneDay != today && t.done))
                }
            }
            .take(160)
            .map { k.task(it, showDue) }
    }

    // --- selected day -----------------------------------------------------------
    //
    // A picked day holds only on the day it was picked; otherwise today is used.
    fun selectedDay(s: WSettings, today: String): String {
        val d = s.selDay
        // A selection made on an earlier day is ignored once selAt no longer equals today, so the
        // widget falls back to today without clearing the stored value.
        return if (d != null && s.selAt == today) d else today
    }

    // --- WEEK -------------------------------------------------------------------
    //
    // Events first, tasks after.
    private fun week(k: RowKit): List<RemoteViews> {
        val selected = selectedDay(k.settings, k.today)
        // The week is the one containing the selected day, aligned to the snapshot's weekStart,
        // and it spans seven consecutive days.
        val start = Days.weekStart(selected, k.snap.weekStart)
        val days = (0 until 7).map { Days.plus(start, it) }
        // hasToday decides whether overdue tasks are gathered under today.
        val hasToday = days.contains(k.today)

        // Only open tasks that have a due day are candidates, so tasks without one never appear in
        // this view.
        val openDue = k.snap.tasks().filter { !it.done && it.due != null }
        val out = ArrayList<RemoteViews>()
        for (d in days) {
            out.add(k.day(d))
            val events = k.snap.events(d)
            // When this week contains today, overdue tasks are listed under today
            // instead of their own past dates.
            val due = openDue.filter { t ->
                when {
                    // If the week holds today, a task due on d shows there only when d is today or
                    // later, and earlier-due tasks reach today through the else branch. If the
                    // week lacks today, every task shows on its own due day. Days are compared as
                    // strings here.
                    t.due == d -> !hasToday || d >= k.today
                    else -> hasToday && d == k.today && t.due!! < k.today
                }
            }
            events.forEach { out.add(k.event(it, d)) }
            // showDue is true only for a task listed away from its due day, which is an overdue
            // task placed under today.
            due.forEach { out.add(k.task(it, it.due != d)) }
            if (events.isEmpty() && due.isEmpty())
                // A day with no events or tasks still gets a row linking to a new task due that
                // day, so every day row is followed by at least one item.
                out.add(k.text(k.tx.get("empty_day"), Links.get(k.snap, "newTask", "due" to d)))
        }
        return out
    }

    // --- HABITS -----------------------------------------------------------------
    private fun habits(k: RowKit): List<RemoteViews> {
        val habits = k.snap.habits(k.today) ?: return emptyList()
        return habits.map { k.habit(it, k.today) }
    }

    // --- HUB --------------------------------------------------------------------
    private fun hub(k: RowKit): List<RemoteViews> {
        val out = ArrayList<RemoteViews>()
        val s = k.snap
        val t = k.tx
        // Sections follow the settings order. A name that matches no branch adds nothing, and a
        // repeated name emits its section again.
        for (b in k.settings.blocks) when (b) {
            "tasks" -> {
                val open = TaskLogic.open(s, k.pend, "today", k.today)
                out.add(k.header(t.get("hub_tasks"), if (open.isNotEmpty()) "${open.size}" else "",
                    Links.get(s, "tasks")))
                if (open.isEmpty()) out.add(k.text(t.get("empty_today"),
                    Links.get(s, "newTask", "due" to k.today)))
                // At most five tasks are listed. For example, 8 open tasks give five task rows
                // plus a more row carrying 3.
                open.take(5).forEach { out.add(k.task(it)) }
                if (open.size > 5) out.add(k.text(t.fmt("more", open.size - 5),
                    Links.get(s, "tasks"), true))
            }
            "events" -> {
                val ev = s.events(k.today)
                out.add(k.header(t.get("hub_events"), if (ev.isNotEmpty()) "${ev.size}" else "",
                    Links.get(s, "calendar", "day" to k.today)))
                if (ev.isEmpty()) out.add(k.text(t.get("empty_events"),
                    Links.get(s, "newEvent", "day" to k.today)))
                ev.take(4).forEach { out.add(k.event(it, k.today)) }
            }
            "habits" -> {
                val h = s.habits(k.today) ?: emptyList()
                val done = h.count {
                    // A quantity habit counts as done when its value reaches the target, and any
                    // other habit counts at a value of 1 or more. For example, two of three done
                    // gives the header 2/3.
                    if (it.quantity) k.pend.habitValue(it, k.today) >= it.target
                    else k.pend.habitValue(it, k.today) >= 1
                }
                out.add(k.header(t.get("hub_habits"),
                    if (h.isNotEmpty()) "$done/${h.size}" else "", Links.get(s, "habits")))
                if (h.isEmpty()) out.add(k.text(t.get("empty_habits"), Links.get(s, "newHabit")))
                h.take(6).forEach { out.add(k.habit(it, k.today)) }
            }
            "quote" -> {
                // Only today's quote is shown.
                val q = s.quote(k.today) ?: continue
                // Reached only when today's quote exists; otherwise the continue above skips the
                // whole block, header included.
                out.add(k.header(t.get("hub_quote"), "", null))
                out.add(k.quote(q.optString("text"), q.optString("author"),
                    Links.get(s, "quotes")))
            }
            "mood" -> {
                val m = Blocks.mood(s, k.pend, k.today)
                out.add(k.header(t.get("hub_mood"), "", Links.get(s, "journal")))
                // When mood is locked, a text row linking to the journal replaces the mood row.
                if (m.locked) out.add(k.text(t.get("locked"), Links.get(s, "journal")))
                else out.add(k.mood(m.value, k.today, m.faces))
            }
            "water" -> Blocks.water(s, t, k.pend, k.today)?.also { w ->
                out.add(k.meter(R.drawable.mo_ic_droplet, t.get("hub_water"), w.label, w.share,
                    Links.get(s, "nutrition"), w.button, w.fill))
            }
            "steps" -> Blocks.steps(s, t, k.today).also { w ->
                out.add(k.meter(R.drawable.mo_ic_activity, t.get("hub_steps"), w.label, w.share,
                    Links.get(s, "activity")))
            }
            "food" -> Blocks.food(s, t, k.today).also { w ->
                out.add(k.meter(R.drawable.mo_ic_utensils, t.get("hub_food"), w.label, w.share,
                    Links.get(s, "nutrition")))
            }
            "weather" -> Blocks.weather(s, t)?.let { w ->
                out.add(k.meter(0, w.title, w.value, null, Links.get(s, "weather")))
            }
            "money" -> Blocks.money(s, t).also { w ->
                out.add(k.meter(if (w.locked) R.drawable.mo_ic_lock else R.drawable.mo_ic_wallet,
                    t.get("hub_money"), w.label, null, Links.get(s, "finances"),
                    t.get("money_expense"), Launch.fill("act" to "open",
                        "uri" to Links.get(s, "newExpense"))))
            }
            "pomodoro" -> Blocks.pomodoro(s, t).also { w ->
                out.add(k.meter(R.drawable.mo_ic_timer, w.title, w.value, null,
                    Links.get(s, "pomodoro"), w.button, w.fill))
            }
            "buttons" -> out.add(k.buttons())
        }
        // The water and weather blocks add nothing when their Blocks call returns null, while
        // steps, food, money and pomodoro each add exactly one meter row.
        return out
    }

}
