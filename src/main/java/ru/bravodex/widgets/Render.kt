/*
 * Builds the RemoteViews for every home-screen widget kind from the app's data snapshot and hands
 * them to AppWidgetManager. all walks the ids of each Kind's provider and calls one, which loads
 * the Snap, the widget's settings, a Palette and the Tx strings before build picks a renderer for
 * the kind. message replaces the whole widget when there is no snapshot, the user is signed out,
 * or building throws. Every renderer colours its views through the Palette and wires taps through
 * Launch, either to an app link or to a Launch.click intent carrying act/value extras. Each
 * tappable view in one widget gets its own slot number, so its PendingIntent stays apart from the
 * others. List kinds get their rows from ListService through a remote adapter, while the month,
 * weather, quick and panel screens add child RemoteViews directly.
 */
package ru.bravodex.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import ru.bravodex.widgets.Snap.Companion.objects
import java.util.Calendar
import java.util.Locale

/** Рендерит RemoteViews для виджетов данных. */
object Render {

    private const val TAG = "BravodexWidgets"

    /**
     * These are the kinds whose layout holds the R.id.mo_list collection. one uses this set to
     * decide whether to tell the launcher that the collection data changed.
     */
    private val LIST_KINDS = setOf(Kind.TASKS, Kind.CHECKLIST, Kind.WEEK, Kind.HABITS, Kind.HUB)

    /** Перерисовать все наши виджеты. */
    fun all(ctx: Context) {
        // For each kind, a failure while asking for its ids is treated as that kind having no
        // widgets. The other kinds are still redrawn.
        val mgr = AppWidgetManager.getInstance(ctx)
        Kind.values().forEach { kind ->
            val ids = try {
                mgr.getAppWidgetIds(ComponentName(ctx, kind.provider))
            } catch (e: Exception) {
                IntArray(0)
            }
            // one loads the snapshot again for every widget id, so each widget is drawn from
            // whatever Snap.load returns at that moment.
            ids.forEach { id -> one(ctx, mgr, id, kind) }
        }
        // Noise and Clock run after all data widgets are redrawn, even when no data widgets exist.
        Noise.renderAll(ctx)
        Clock.ensure(ctx)
    }

    /** Один виджет. Упавшая сборка заменяется экраном-сообщением,
     *  отказ лаунчера только пишется в лог. */
    fun one(ctx: Context, mgr: AppWidgetManager, id: Int, kind: Kind) {
        // snap may be null. build turns that case into the first-open message instead of throwing.
        val snap = Snap.load(ctx)
        val s = Store.settings(ctx, id, kind)
        val pal = Palette(ctx, snap, s)
        val tx = Tx(ctx, snap)

        // Any exception from a renderer is caught here. The widget then shows a generic error
        // screen whose tap opens the app root, so a broken kind never leaves the widget blank.
        val views = try {
            build(ctx, mgr, id, kind, snap, s, pal, tx)
        } catch (e: Exception) {
            Log.w(TAG, "не нарисовался виджет $kind #$id", e)
            message(ctx, id, pal, tx, tx.get("error"), tx.get("open"), "bravodex://", R.drawable.mo_ic_sparkles)
        }

        // This try guards only the hand-off to the launcher. A rejected update is logged and
        // nothing is retried.
        try {
            mgr.updateAppWidget(id, views)

            // The layoutId check matters because a list kind can fall back to the message layout,
            // which has no mo_list. In that case no data-changed notice is sent.
            if (kind in LIST_KINDS && views.layoutId == R.layout.mo_w_list)
                mgr.notifyAppWidgetViewDataChanged(id, R.id.mo_list)
        } catch (e: Exception) {
            Log.w(TAG, "лаунчер не принял виджет $kind #$id", e)
        }
    }

    /**
     * build chooses what to draw: no snapshot leads to the first-open message, a signed-out user
     * leads to a sign-in message, and otherwise the per-kind renderer runs. Only weather and month
     * use the height, and only quick uses the width.
     */
    private fun build(
        ctx: Context, mgr: AppWidgetManager, id: Int, kind: Kind, snap: Snap?,
        s: WSettings, pal: Palette, tx: Tx,
    ): RemoteViews {
        if (snap == null)
            return message(ctx, id, pal, tx, tx.get("first_open"), tx.get("open"), "bravodex://", R.drawable.mo_ic_sparkles)
        if (!snap.signedIn)
            return message(ctx, id, pal, tx, tx.get("signin"), tx.get("open"), Links.get(snap, "app"), R.drawable.mo_ic_lock)

        val today = Days.today()
        val pend = Pending(ctx, snap)
        val opts = mgr.getAppWidgetOptions(id)
        // If the launcher gives no options or leaves the key unset, the width falls back to 250
        // and the height to 180. With a height of 180, month gets no room for bars and weather
        // shows no daily forecast.
        val minW = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) ?: 250
        val maxH = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180) ?: 180

        // The when lists every Kind. The five list kinds share one renderer and the rest each have
        // their own.
        return when (kind) {
            Kind.TASKS, Kind.CHECKLIST, Kind.WEEK, Kind.HABITS, Kind.HUB ->
                list(ctx, id, kind, snap, s, pal, tx, pend, today)

            Kind.QUICK -> quick(ctx, id, snap, pal, tx, minW)
            Kind.NOTE -> note(ctx, id, snap, s, pal, tx, today)
            Kind.POMODORO -> pomodoro(ctx, id, snap, pal, tx)
            Kind.FOOD -> food(ctx, id, kind, snap, pal, tx, pend, today)
            Kind.WEATHER -> weather(ctx, id, snap, pal, tx, maxH)
            Kind.STEPS -> steps(ctx, id, snap, pal, tx, today)
            Kind.MOOD -> mood(ctx, id, kind, snap, pal, tx, pend, today)
            Kind.MONEY -> money(ctx, id, snap, pal, tx)
            Kind.MONTH -> month(ctx, id, kind, snap, s, pal, tx, pend, today, maxH)
        }
    }

    // ——— экран-сообщение: текст + необязательная кнопка ———

    fun message(
        ctx: Context, id: Int, pal: Palette, tx: Tx, text: String,
        btn: String?, uri: String, icon: Int,
    ): RemoteViews {
        // The message screen holds an icon tinted with the accent colour, a text and one optional
        // button. The whole root is tappable even when the button is hidden, so a null btn still
        // opens uri.
        val v = RemoteViews(ctx.packageName, R.layout.mo_w_message)
        pal.background(v, R.id.mo_bg)
        v.setImageViewResource(R.id.mo_icon, icon)
        pal.tint(v, R.id.mo_icon) { it.accent }
        v.setTextViewText(R.id.mo_text, text)
        pal.text(v, R.id.mo_text) { it.text }

        // When btn is null the button is set to GONE rather than left empty, so the text alone
        // fills the layout.
        if (btn != null) {
            v.setViewVisibility(R.id.mo_btn_a, View.VISIBLE)
            v.setTextViewText(R.id.mo_btn_a_text, btn)
            pal.tint(v, R.id.mo_btn_a_bg) { it.accent }
            pal.text(v, R.id.mo_btn_a_text) { it.onAccent }
        } else
            v.setViewVisibility(R.id.mo_btn_a, View.GONE)

        // The message screen always uses SLOT_MESSAGE, so its root intent does not collide with
        // the slots of a normal layout for the same widget.
        v.setOnClickPendingIntent(R.id.mo_root, Launch.open(ctx, id, Launch.SLOT_MESSAGE, uri))
        return v
    }

    // ——— кнопка-иконка в шапке ———

    private fun iconButton(
        ctx: Context, v: RemoteViews, where: Int, icon: Int, pal: Palette, pi: PendingIntent, a11y: String,
    ) {
        // Header icons start hidden in the layouts and are shown only when a renderer wires them.
        // They are tinted with the muted colour and get the given accessibility text.
        v.setViewVisibility(where, View.VISIBLE)
        v.setImageViewResource(where, icon)
        pal.tint(v, where) { it.muted }
        v.setOnClickPendingIntent(where, pi)
        v.setContentDescription(where, a11y)
    }

    // ——— название фильтра ———

    private fun filterName(snap: Snap, tx: Tx, filter: String): String {
        // A "list:" filter shows the list's emoji and name. trim removes the leading space when
        // the emoji is empty. If no list with that key exists, the raw key is shown; for example
        // "list:shopping" with no such list shows "shopping".
        if (filter.startsWith("list:")) {
            val key = filter.removePrefix("list:")
            val lst = snap.lists().firstOrNull { it.key == key }
            return if (lst != null) "${lst.emoji} ${lst.name}".trim() else key
        }
        // Any other filter is looked up as a string key with the "f_" prefix, so "today" becomes
        // tx.get("f_today").
        return tx.get("f_$filter")
    }

    // ——— список: дела / чек-лист / неделя / привычки / хаб ———

    private fun list(
        ctx: Context, id: Int, kind: Kind, snap: Snap, s: WSettings,
        pal: Palette, tx: Tx, pend: Pending, today: String,
    ): RemoteViews {
        // One list layout serves five kinds. The when below fills only the header, the buttons and
        // the empty text, while the rows come from ListService.
        val v = RemoteViews(ctx.packageName, R.layout.mo_w_list)
        pal.background(v, R.id.mo_bg)

        pal.text(v, R.id.mo_title) { it.text }
        pal.text(v, R.id.mo_subtitle) { it.muted }
        pal.text(v, R.id.mo_empty) { it.muted }
        pal.tint(v, R.id.mo_title_chevron) { it.muted }

        // This settings intent uses SLOT_C and is reused as the "more" button by tasks, checklist,
        // habits and hub. Week builds its own with SLOT_D because its add button already takes
        // SLOT_C.
        val pref = Launch.configure(ctx, id, Launch.SLOT_C)

        // Куда ведёт дотик по пустому состоянию
        var fill = Links.get(snap, "app")
        when (kind) {
            Kind.TASKS -> {
                v.setTextViewText(R.id.mo_title, filterName(snap, tx, s.filter))
                v.setViewVisibility(R.id.mo_title_chevron, View.VISIBLE)
                v.setOnClickPendingIntent(R.id.mo_title_box, Launch.picker(ctx, id, Launch.SLOT_TITLE))

                // The subtitle is the number of open tasks for the filter, with pending local
                // changes applied through pend. It is blank when none are open, rather than
                // showing "0".
                val open = TaskLogic.open(snap, pend, s.filter, today)
                v.setTextViewText(R.id.mo_subtitle, if (open.isNotEmpty()) open.size.toString() else "")

                // A new task made from this widget inherits the filter. "today" fills in the due
                // date today, "tomorrow" fills in today plus one day, and a "list:" filter fills
                // in the list key. Other filters pass null for both.
                val due = when (s.filter) { "today" -> today; "tomorrow" -> Days.plus(today, 1); else -> null }
                val list = if (s.filter.startsWith("list:")) s.filter.removePrefix("list:") else null
                fill = Links.get(snap, "newTask", "list" to list, "due" to due)

                iconButton(ctx, v, R.id.mo_btn_b, R.drawable.mo_ic_plus, pal,
                    Launch.open(ctx, id, Launch.SLOT_B, fill), tx.get("a11y_add_task"))
                iconButton(ctx, v, R.id.mo_btn_c, R.drawable.mo_ic_more, pal, pref, tx.get("a11y_settings"))
                // Only the "today" filter gets its own empty text. Every other filter shares the
                // generic one.
                v.setTextViewText(R.id.mo_empty, tx.get(if (s.filter == "today") "empty_today" else "empty_tasks"))
            }

            Kind.CHECKLIST -> {
                // A checklist with no list chosen shows the "shopping" list. The title, the count
                // and the new-task link all use that same key.
                val key = s.list ?: "shopping"
                v.setTextViewText(R.id.mo_title, filterName(snap, tx, "list:$key"))
                v.setViewVisibility(R.id.mo_title_chevron, View.VISIBLE)
                v.setOnClickPendingIntent(R.id.mo_title_box, Launch.picker(ctx, id, Launch.SLOT_TITLE))

                val open = TaskLogic.open(snap, pend, "list:$key", today)
                v.setTextViewText(R.id.mo_subtitle, if (open.isNotEmpty()) open.size.toString() else "")
                fill = Links.get(snap, "newTask", "list" to key)

                iconButton(ctx, v, R.id.mo_btn_b, R.drawable.mo_ic_plus, pal,
                    Launch.open(ctx, id, Launch.SLOT_B, fill), tx.get("a11y_add_task"))
                iconButton(ctx, v, R.id.mo_btn_c, R.drawable.mo_ic_more, pal, pref, tx.get("a11y_settings"))
                v.setTextViewText(R.id.mo_empty, tx.get("empty_list"))
            }

            Kind.WEEK -> {
                // Navigation works by moving the stored selected day, not the week itself. The
                // week shown is the one that contains the selected day, starting on the day given
                // by the user's weekStart setting.
                val selected = Rows.selectedDay(s, today)
                val monday = Days.weekStart(selected, snap.weekStart)
                val sunday = Days.plus(monday, 6)
                // Day strings are compared as text here, which matches calendar order only because
                // they use the sortable year-month-day form that month also relies on.
                val isToday = today in monday..sunday

                v.setTextViewText(R.id.mo_title, Fmt.monthTitle(snap, monday, today))
                v.setTextViewText(R.id.mo_subtitle, Fmt.range(snap, monday, sunday))

                // На текущей неделе заголовок открывает календарь, на другой — возвращает к сегодня
                v.setOnClickPendingIntent(
                    R.id.mo_title_box,
                    if (isToday) Launch.open(ctx, id, Launch.SLOT_TITLE, Links.get(snap, "calendar", "day" to today))
                    else Launch.click(ctx, kind, id, Launch.SLOT_TITLE, Launch.extras("act" to "day", "value" to today)),
                )
                // The arrows store the selected day plus or minus seven days through a
                // Launch.click "day" action, so a redraw then shows the neighbouring week.
                iconButton(ctx, v, R.id.mo_btn_a, R.drawable.mo_ic_chevron_left, pal,
                    Launch.click(ctx, kind, id, Launch.SLOT_A,
                        Launch.extras("act" to "day", "value" to Days.plus(selected, -7))),
                    tx.get("a11y_prev_week"))
                iconButton(ctx, v, R.id.mo_btn_b, R.drawable.mo_ic_chevron_right, pal,
                    Launch.click(ctx, kind, id, Launch.SLOT_B,
                        Launch.extras("act" to "day", "value" to Days.plus(selected, 7))),
                    tx.get("a11y_next_week"))

                // On the current week the new task is due today. On any other week it is due on
                // that week's first day.
                fill = Links.get(snap, "newTask", "due" to if (isToday) today else monday)
                iconButton(ctx, v, R.id.mo_btn_c, R.drawable.mo_ic_plus, pal,
                    Launch.open(ctx, id, Launch.SLOT_C, fill), tx.get("a11y_add_task"))
                iconButton(ctx, v, R.id.mo_btn_d, R.drawable.mo_ic_more, pal,
                    Launch.configure(ctx, id, Launch.SLOT_D), tx.get("a11y_settings"))
                v.setTextViewText(R.id.mo_empty, tx.get("empty_day"))
            }

            Kind.HABITS -> {
                v.setTextViewText(R.id.mo_title, Fmt.dayFull(snap, today))
                val habits = snap.habits(today) ?: emptyList()
                // A quantity habit counts as done once its value reaches the target; any other
                // habit counts once its value is at least 1. For example, a quantity habit with
                // target 8 and value 5 is not done. With two of five habits done the subtitle
                // reads "2/5".
                val done = habits.count { h ->
                    val value = pend.habitValue(h, today)
                    if (h.quantity) value >= h.target else value >= 1.0
                }
                v.setTextViewText(
                    R.id.mo_subtitle, if (habits.isNotEmpty()) "$done/${habits.size}" else "",
                )
                fill = Links.get(snap, "newHabit")

                iconButton(ctx, v, R.id.mo_btn_b, R.drawable.mo_ic_plus, pal,
                    Launch.open(ctx, id, Launch.SLOT_B, fill), tx.get("a11y_add_habit"))
                iconButton(ctx, v, R.id.mo_btn_c, R.drawable.mo_ic_more, pal, pref, tx.get("a11y_settings"))
                v.setOnClickPendingIntent(R.id.mo_title_box, Launch.open(ctx, id, Launch.SLOT_TITLE, Links.get(snap, "habits")))
                v.setTextViewText(R.id.mo_empty, tx.get("empty_habits"))
            }

            Kind.HUB -> {
                v.setTextViewText(R.id.mo_title, Fmt.dayFull(snap, today))
                // The hub subtitle is the weather summary from Blocks, or blank when
                // Blocks.weather returns null.
                v.setTextViewText(R.id.mo_subtitle, Blocks.weather(snap, tx)?.value ?: "")
                v.setOnClickPendingIntent(R.id.mo_title_box, Launch.open(ctx, id, Launch.SLOT_TITLE, Links.get(snap, "app")))

                // Микрофон — запись голосом
                v.setViewVisibility(R.id.mo_btn_a, View.VISIBLE)
                // The microphone is wired by hand instead of through iconButton because it is
                // tinted with the accent colour, not the muted one, and starts Launch.record
                // instead of opening a link.
                v.setImageViewResource(R.id.mo_btn_a, R.drawable.mo_ic_mic)
                pal.tint(v, R.id.mo_btn_a) { it.accent }
                v.setOnClickPendingIntent(R.id.mo_btn_a, Launch.record(ctx, id, Launch.SLOT_A))
                v.setContentDescription(R.id.mo_btn_a, tx.get("btn_record"))

                fill = Links.get(snap, "newTask", "due" to today)
                iconButton(ctx, v, R.id.mo_btn_b, R.drawable.mo_ic_plus, pal,
                    Launch.open(ctx, id, Launch.SLOT_B, fill), tx.get("a11y_add_task"))
                iconButton(ctx, v, R.id.mo_btn_c, R.drawable.mo_ic_more, pal, pref, tx.get("a11y_settings"))
                v.setTextViewText(R.id.mo_empty, tx.get("empty_hub"))
            }

            else -> {}
        }

        // fill begins as the app link and each branch above replaces it with that kind's "create"
        // link. Tapping the empty state therefore starts the same action as the plus button.
        v.setOnClickPendingIntent(R.id.mo_empty, Launch.open(ctx, id, Launch.SLOT_EMPTY, fill))

        // Данные интента берутся из него самого — чтобы у каждого виджета был свой адаптер
        val service = Intent(ctx, ListService::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(ListService.EXTRA_KIND, kind.name)
        // Intent.filterEquals ignores extras. Without data made from the intent itself, the
        // services for different widgets would compare equal and could share one
        // RemoteViewsFactory.
        service.data = Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME))
        v.setRemoteAdapter(R.id.mo_list, service)
        // The launcher shows mo_empty instead of the list whenever the adapter returns no rows.
        v.setEmptyView(R.id.mo_list, R.id.mo_empty)

        // Шаблон дотика для строк списка
        v.setPendingIntentTemplate(R.id.mo_list, Launch.listTemplate(ctx, kind, id))
        return v
    }

    // ——— месяц: сетка дней с полосками событий ———

    private fun month(
        ctx: Context, id: Int, kind: Kind, snap: Snap, s: WSettings, pal: Palette, tx: Tx,
        pend: Pending, today: String, maxH: Int,
    ): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.mo_w_month)
        pal.background(v, R.id.mo_bg)

        // Paging through months changes the stored selected day, the same way week navigation
        // does. The month shown is the one containing that day.
        val point = Rows.selectedDay(s, today)
        // The code treats days as year-month-day strings. Keeping the first eight characters and
        // adding "01" gives the first of the month, so "2024-03-17" becomes "2024-03-01".
        val monthStart = point.substring(0, 8) + "01"
        v.setTextViewText(R.id.mo_title, Fmt.monthTitle(snap, monthStart, today))
        pal.text(v, R.id.mo_title) { it.text }

        val titleClick = if (point == today)
            Launch.open(ctx, id, Launch.SLOT_TITLE, Links.get(snap, "calendar", "day" to today))
        else
            Launch.click(ctx, kind, id, Launch.SLOT_TITLE, Launch.extras("act" to "day", "value" to today))
        v.setOnClickPendingIntent(R.id.mo_title, titleClick)

        // Months are added to the first of the month, so the shift never clamps a day number. From
        // the 31st, moving one month forward could skip a short month.
        val prev = Days.of(Days.cal(monthStart).apply { add(Calendar.MONTH, -1) })
        val next = Days.of(Days.cal(monthStart).apply { add(Calendar.MONTH, 1) })

        pal.tint(v, R.id.mo_btn_a) { it.muted }
        pal.tint(v, R.id.mo_btn_b) { it.muted }
        v.setOnClickPendingIntent(R.id.mo_btn_a, Launch.click(ctx, kind, id, Launch.SLOT_A, Launch.extras("act" to "day", "value" to prev)))
        v.setOnClickPendingIntent(R.id.mo_btn_b, Launch.click(ctx, kind, id, Launch.SLOT_B, Launch.extras("act" to "day", "value" to next)))
        v.setContentDescription(R.id.mo_btn_a, tx.get("a11y_prev_month"))
        v.setContentDescription(R.id.mo_btn_b, tx.get("a11y_next_month"))

        // Новое событие — на сегодня в текущем месяце, иначе на первое число листаемого
        pal.tint(v, R.id.mo_btn_c_bg) { it.accent }
        pal.tint(v, R.id.mo_btn_c_icon) { it.onAccent }
        // The first seven characters are the year and month. Comparing them tells whether the
        // selected day falls in the current month.
        val thisMonth = point.substring(0, 7) == today.substring(0, 7)
        val addDay = if (thisMonth) today else monthStart
        v.setOnClickPendingIntent(
            R.id.mo_btn_c, Launch.open(ctx, id, Launch.SLOT_C, Links.get(snap, "newEvent", "day" to addDay)),
        )
        v.setContentDescription(R.id.mo_btn_c, tx.get("a11y_add_event"))

        v.removeAllViews(R.id.mo_wd)
        val first = Days.weekStart(monthStart, snap.weekStart)
        for (i in 0..6) {
            val t = RemoteViews(ctx.packageName, R.layout.mo_month_wd)
            // Each header label comes from the snapshot's weekday names, indexed by
            // Days.weekdayMon0 of the matching grid day. If the list is too short for that index,
            // the label is left empty.
            t.setTextViewText(R.id.mo_wd_text, snap.weekdays().getOrNull(Days.weekdayMon0(Days.plus(first, i))) ?: "")
            pal.text(t, R.id.mo_wd_text) { it.muted }
            v.addView(R.id.mo_wd, t)
        }

        // Сколько недель нужно, чтобы охватить месяц
        val lastDay = Days.plus(next, -1)
        var last = first; var weeks = 0
        // The loop counts seven-day steps from the first grid day until it passes the last day of
        // the month. For a 31-day month that starts on a Saturday, with weeks starting on Monday,
        // lastDay is 32 days after first, so the loop stops with weeks = 5. If the month starts on
        // a Sunday, the loop gives 6.
        while (last <= lastDay) {
            weeks++; last = Days.plus(last, 7)
        }

        // Сколько полосок (до трёх) влезает в ячейку по высоте строки
        val rowH = ((maxH - 68) / weeks.coerceAtLeast(1))
        // Each cell keeps 26 for its day number and gives 17 to each bar, with at most three bars.
        // For a height of 180 and 5 weeks, rowH = 22, and (22 - 26) / 17 truncates to 0, so no
        // bars fit. For a height of 400, rowH = 66, which gives 2 bars.
        val perCell = ((rowH - 26) / 17).coerceIn(0, 3)

        v.removeAllViews(R.id.mo_grid)
        // Days from the neighbouring months are the cells whose month0 differs from this value.
        // Their numbers and bars are drawn muted or paler.
        val here = Days.month0(monthStart)
        val lanes = intArrayOf(R.id.mo_ev1, R.id.mo_ev2, R.id.mo_ev3)
        val lanesBox = intArrayOf(R.id.mo_ev1_box, R.id.mo_ev2_box, R.id.mo_ev3_box)
        val lanesBg = intArrayOf(R.id.mo_ev1_bg, R.id.mo_ev2_bg, R.id.mo_ev3_bg)
        for (w in 0 until weeks) {
            val row = RemoteViews(ctx.packageName, R.layout.mo_month_row)
            pal.tint(row, R.id.mo_week_line) { it.border }
            for (i in 0..6) {
                val day = Days.plus(first, w * 7 + i)
                val mine = Days.month0(day) == here
                val isToday = day == today
                val c = RemoteViews(ctx.packageName, R.layout.mo_month_cell)
                c.setTextViewText(R.id.mo_cell_num, Days.dayOfMonth(day).toString())
                c.setViewVisibility(R.id.mo_cell_circle, if (isToday) View.VISIBLE else View.INVISIBLE)
                pal.tint(c, R.id.mo_cell_circle) { it.accent }
                // Today's number sits on an accent circle and uses the colour drawn on the accent.
                // Other numbers use the text colour in this month and the muted colour outside it.
                pal.text(c, R.id.mo_cell_num) { if (isToday) it.onAccent else if (mine) it.text else it.muted }

                val bars = mutableListOf<MonthBar>()
                // Events are added before tasks, so they take the visible lanes first. An event
                // colour is used only when it starts with "#" and parses; otherwise the colour is
                // null and the bar falls back to the accent colour.
                snap.events(day).forEach { eventData ->
                    val color = try {
                        eventData.color?.takeIf { it.startsWith("#") }?.let { Color.parseColor(it) }
                    } catch (_: Exception) { null }
                    bars += MonthBar(eventData.title, color, false, eventData.bday)
                }
                // Only tasks due on this exact day and not already marked done, including done
                // marks still pending locally, become bars.
                snap.tasks().filter { it.due == day && !pend.taskDone(it) }
                    .forEach { taskData -> bars += MonthBar(taskData.title, null, true, taskData.bday) }

                // Если всё не влезает, одна строка уходит под счётчик «ещё»
                val show = if (bars.size > perCell && perCell > 0) perCell - 1 else perCell.coerceAtMost(bars.size)
                // All three fixed lanes are visited every time, so lanes beyond show are set to
                // GONE instead of keeping the layout's default visibility.
                for (k in 0..2) {
                    if (k < show) {
                        val bar = bars[k]
                        c.setViewVisibility(lanesBox[k], View.VISIBLE)
                        c.setTextViewText(lanes[k], if (bar.bday) RowKit.CAKE.trim() + bar.title else bar.title)
                        // Дни рождения — цветом success, события — своим цветом или акцентом
                        val color = bar.color
                        if (bar.bday)
                            pal.tint(c, lanesBg[k]) { it.success }
                        else if (color != null)
                            // A custom event colour is applied as a raw colour filter and bypasses
                            // the palette, so it looks the same in every theme.
                            c.setInt(lanesBg[k], "setColorFilter", color)
                        else
                            pal.tint(c, lanesBg[k]) { it.accent }
                        // Дела бледнее событий, дни чужого месяца — вдвое бледнее
                        var alpha = if (bar.task && !bar.bday) 40 else 78
                        if (!mine) alpha /= 2
                        c.setInt(lanesBg[k], "setImageAlpha", alpha)
                        pal.text(c, lanes[k]) { if (mine) it.text else it.muted }
                    } else
                        c.setViewVisibility(lanesBox[k], View.GONE)
                }
                val more = bars.size - show
                if (more > 0) {
                    c.setViewVisibility(R.id.mo_more, View.VISIBLE)
                    // Без места под полоски — только точка со счётом
                    c.setTextViewText(R.id.mo_more, if (perCell == 0) "•$more" else tx.fmt("more_n", more))
                    pal.text(c, R.id.mo_more) { it.muted }
                } else
                    c.setViewVisibility(R.id.mo_more, View.GONE)

                // Request codes run from SLOT_DYN + w*7 + i, which gives 10 to 51 for up to six rows.
                // Each cell's PendingIntent therefore stays apart from the others and from the
                // header codes 1 to 4.
                c.setOnClickPendingIntent(R.id.mo_mcell, Launch.open(ctx, id, Launch.SLOT_DYN + w * 7 + i, Links.get(snap, "calendar", "day" to day)))
                c.setContentDescription(R.id.mo_mcell, Fmt.dayFull(snap, day))
                row.addView(R.id.mo_week_row, c)
            }
            v.addView(R.id.mo_grid, row)
        }
        return v
    }

    // ——— быстрые действия ———

    private fun quick(
        ctx: Context, id: Int, snap: Snap, pal: Palette, tx: Tx, minW: Int,
    ): RemoteViews {
        // Quick puts a grid of shortcut buttons on the layout. RowKit decides which buttons appear
        // and passes each one's cell id, action and link back so it can be wired here.
        val v = RemoteViews(ctx.packageName, R.layout.mo_w_quick)
        pal.background(v, R.id.mo_bg)

        // The last argument tells RowKit whether the widget is at least 200 wide.
        RowKit.fillButtons(v, pal, tx, minW >= 200) { cell, act, link ->
            // Код запроса — по позиции кнопки в Q_IDS
            val code = RowKit.Q_IDS.indexOf(cell).coerceAtLeast(0) + Launch.SLOT_DYN
            v.setOnClickPendingIntent(
                cell,
                if (act == "record") Launch.record(ctx, id, code)
                else Launch.open(ctx, id, code, Links.get(snap, link ?: "app")),
            )
        }
        return v
    }

    // ——— заметка / цитата ———

    private fun note(
        ctx: Context, id: Int, snap: Snap, s: WSettings, pal: Palette, tx: Tx, today: String,
    ): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.mo_w_note)
        // Only the note layout passes a hole colour to the background. The other layouts use the
        // one-colour call.
        pal.background(v, R.id.mo_bg, hole = { it.surface })
        pal.text(v, R.id.mo_title) { it.accent }
        pal.text(v, R.id.mo_text) { it.text }
        pal.text(v, R.id.mo_subtitle) { it.muted }
        pal.tint(v, R.id.mo_btn_c) { it.muted }
        v.setOnClickPendingIntent(R.id.mo_btn_c, Launch.configure(ctx, id, Launch.SLOT_C))
        v.setContentDescription(R.id.mo_btn_c, tx.get("a11y_settings"))

        // When the source is "note", the widget shows the snapshot's note object. Any other source
        // shows a quote picked by Quotes for this widget and day.
        if (s.source == "note") {
            val note = snap.obj("note")
            v.setViewVisibility(R.id.mo_title, View.VISIBLE)
            v.setTextViewText(R.id.mo_title, tx.get("note_title"))
            if (note == null) {
                v.setTextViewText(R.id.mo_text, tx.get("empty_note"))
                v.setTextViewText(R.id.mo_subtitle, "")
                v.setOnClickPendingIntent(R.id.mo_root, Launch.open(ctx, id, Launch.SLOT_BG, Links.get(snap, "newNote")))
                return v
            }
            // For a locked note, only a placeholder is shown and the tap opens the notes list
            // instead of that note.
            if (note.optBoolean("locked")) {
                v.setTextViewText(R.id.mo_text, tx.get("locked"))
                v.setTextViewText(R.id.mo_subtitle, "")
                v.setOnClickPendingIntent(R.id.mo_root, Launch.open(ctx, id, Launch.SLOT_BG, Links.get(snap, "notes")))
                return v
            }
            val title = note.optString("title"); val text = note.optString("text")
            // If the note has no text, its title becomes the body and the subtitle stays blank.
            // This keeps the title from appearing twice.
            v.setTextViewText(R.id.mo_text, text.ifEmpty { title })
            v.setTextViewText(R.id.mo_subtitle, if (text.isNotEmpty()) title else "")
            v.setOnClickPendingIntent(R.id.mo_root,
                Launch.open(ctx, id, Launch.SLOT_BG, Links.get(snap, "note", "id" to note.optString("id"))))
            return v
        }

        // Quotes.pick gets the settings and today, so the quote chosen can depend on both.
        val quote = Quotes.pick(snap, s, today)
        v.setViewVisibility(R.id.mo_title, View.GONE)
        if (quote == null) {
            v.setTextViewText(R.id.mo_text, tx.get("empty_quote"))
            v.setTextViewText(R.id.mo_subtitle, "")
        }
        else {
            v.setTextViewText(R.id.mo_text, quote.optString("text"))
            val a = quote.optString("author")
            v.setTextViewText(R.id.mo_subtitle, if (a.isNotEmpty()) "— $a" else "")
        }

        // Две тихие стрелки — листать без открытия приложения
        val many = snap.quoteList().size > 1
        listOf(R.id.mo_btn_a to -1, R.id.mo_btn_b to 1).forEach { (btn, dir) ->
            v.setViewVisibility(btn, if (many) View.VISIBLE else View.GONE)
            pal.tint(v, btn) { it.muted }
            v.setOnClickPendingIntent(
                btn, Launch.click(ctx, Kind.NOTE, id, if (dir < 0) Launch.SLOT_A else Launch.SLOT_B,
                    Launch.extras("act" to "quote", "value" to dir.toString())),
            )
            v.setContentDescription(btn, tx.get(if (dir < 0) "a11y_prev_quote" else "a11y_next_quote"))
        }

        v.setOnClickPendingIntent(R.id.mo_root, Launch.open(ctx, id, Launch.SLOT_BG, Links.get(snap, "quotes")))
        return v
    }

    // ——— помидор ———

    private fun pomodoro(ctx: Context, id: Int, snap: Snap, pal: Palette, tx: Tx): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.mo_w_pomodoro)
        pal.background(v, R.id.mo_bg)
        // Blocks.pomodoro gives the state ("run", "pause", "done", or anything else, which counts
        // as ready), the deadline, the time left and the texts.
        val pomo = Blocks.pomodoro(snap, tx)
        v.setTextViewText(R.id.mo_title, pomo.title)
        pal.text(v, R.id.mo_title) { if (pomo.state == "run") it.accent else it.muted }
        pal.text(v, R.id.mo_text) { it.text }
        pal.text(v, R.id.mo_chrono) { it.text }
        pal.text(v, R.id.mo_subtitle) { it.muted }
        pal.tint(v, R.id.mo_btn_a_bg) { it.accent }
        pal.tint(v, R.id.mo_btn_a_icon) { it.onAccent }
        pal.tint(v, R.id.mo_btn_b_bg) { it.accentSoft }
        pal.tint(v, R.id.mo_btn_b_icon) { it.accent }

        if (pomo.state == "run") {
            // Хронометр считает от elapsedRealtime, дедлайн — в настенном времени
            val base = SystemClock.elapsedRealtime() + (pomo.deadline - System.currentTimeMillis())
            v.setViewVisibility(R.id.mo_chrono, View.VISIBLE)
            v.setViewVisibility(R.id.mo_text, View.GONE)
            // A running timer uses the live chronometer view, so the widget ticks without
            // redrawing. The static text view is hidden while it runs.
            v.setChronometer(R.id.mo_chrono, base, null, true)
            v.setChronometerCountDown(R.id.mo_chrono, true)
            v.setTextViewText(R.id.mo_subtitle, pomo.value)
            v.setImageViewResource(R.id.mo_btn_a_icon, R.drawable.mo_ic_pause)
            v.setOnClickPendingIntent(R.id.mo_btn_a,
                Launch.click(ctx, Kind.POMODORO, id, Launch.SLOT_A, Launch.extras("act" to "pomo", "value" to "pause")))
            v.setContentDescription(R.id.mo_btn_a, tx.get("a11y_pause"))
            // The deadline is handed to Clock.pomodoroEnd on every redraw while the timer runs.
            Clock.pomodoroEnd(ctx, pomo.deadline)
        } else {
            v.setViewVisibility(R.id.mo_chrono, View.GONE)
            v.setViewVisibility(R.id.mo_text, View.VISIBLE)
            // A finished timer always shows 00:00. A paused or ready timer shows the time left,
            // formatted by Blocks.mmss.
            v.setTextViewText(R.id.mo_text, if (pomo.state == "done") "00:00" else Blocks.mmss(pomo.left))
            v.setTextViewText(R.id.mo_subtitle, when (pomo.state) {
                "pause" -> tx.get("pomo_paused")
                "done" -> tx.get("pomo_done_hint")
                else -> tx.get("pomo_ready")
            })
            v.setImageViewResource(R.id.mo_btn_a_icon, R.drawable.mo_ic_play)
            // Starting or resuming goes through the app link, unlike pause and stop, which are
            // handled through Launch.click.
            v.setOnClickPendingIntent(R.id.mo_btn_a, Launch.open(ctx, id, Launch.SLOT_A, Links.get(snap, "pomodoroStart")))
            v.setContentDescription(R.id.mo_btn_a, tx.get("a11y_start"))
        }

        val active = pomo.state == "run" || pomo.state == "pause"
        // Stop is shown only while the timer is running or paused. Its intent is still attached
        // when the button is hidden.
        v.setViewVisibility(R.id.mo_btn_b, if (active) View.VISIBLE else View.GONE)
        v.setOnClickPendingIntent(R.id.mo_btn_b,
            Launch.click(ctx, Kind.POMODORO, id, Launch.SLOT_B, Launch.extras("act" to "pomo", "value" to "stop")))
        v.setContentDescription(R.id.mo_btn_b, tx.get("a11y_stop"))
        v.setOnClickPendingIntent(R.id.mo_root, Launch.open(ctx, id, Launch.SLOT_BG, Links.get(snap, "pomodoro")))
        return v
    }

    // ——— панель: шапка с иконкой и место под части ———

    private fun panel(ctx: Context, id: Int, pal: Palette, tx: Tx, icon: Int, title: String, uri: String): RemoteViews {
        // This is the shared frame for food, steps and money. Callers add their parts to mo_panel
        // after it returns, so mo_panel is cleared first.
        val v = RemoteViews(ctx.packageName, R.layout.mo_w_panel)
        pal.background(v, R.id.mo_bg)
        v.setImageViewResource(R.id.mo_icon, icon)
        pal.tint(v, R.id.mo_icon) { it.accent }
        v.setTextViewText(R.id.mo_title, title)
        pal.text(v, R.id.mo_title) { it.text }
        pal.tint(v, R.id.mo_btn_c) { it.muted }
        v.setOnClickPendingIntent(R.id.mo_btn_c, Launch.configure(ctx, id, Launch.SLOT_C))
        v.setContentDescription(R.id.mo_btn_c, tx.get("a11y_settings"))
        v.removeAllViews(R.id.mo_panel)
        v.setOnClickPendingIntent(R.id.mo_root, Launch.open(ctx, id, Launch.SLOT_BG, uri))
        return v
    }

    // ——— строка-шкала: подпись, значение, полоса и необязательная кнопка ———

    private fun meterPart(
        ctx: Context, id: Int, kind: Kind, slot: Int, pal: Palette, icon: Int, title: String,
        value: String, share: Double?, button: String?, act: Pair<String, String>?, openUri: String?,
        danger: Boolean = false,
    ): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.mo_row_meter)
        v.setImageViewResource(R.id.mo_row_icon, icon)
        pal.tint(v, R.id.mo_row_icon) { it.accent }
        v.setTextViewText(R.id.mo_row_title, title)
        v.setTextViewText(R.id.mo_row_meta, value)
        pal.text(v, R.id.mo_row_title) { it.muted }
        // When danger is set, the value is drawn in the danger colour. food sets it when intake
        // goes over the norm.
        pal.text(v, R.id.mo_row_meta) { if (danger) it.danger else it.text }

        if (share != null) {
            // The bar is a bitmap 200 by 6 in size, filled by share. Its track is the accent
            // colour with alpha 50, so it changes with the palette.
            val cur = pal.cur
            v.setImageViewBitmap(R.id.mo_row_bar,
                Draw.bar(ctx, 200f, 6f, share, Draw.withAlpha(cur.accent, 50), cur.accent))
        } else
            v.setViewVisibility(R.id.mo_row_bar, View.GONE)

        if (button != null) {
            v.setViewVisibility(R.id.mo_row_btn, View.VISIBLE)
            v.setTextViewText(R.id.mo_row_btn_text, button)
            pal.tint(v, R.id.mo_row_btn_bg) { it.accentSoft }
            pal.text(v, R.id.mo_row_btn_text) { it.accent }
            // Действие прямо из виджета, иначе — ссылка в приложение
            val intent = when {
                // A direct action sends act and value, plus the day at render time, to the
                // widget's click handling. If there is no action, the button opens openUri
                // instead. With neither, the button is shown but does nothing when tapped.
                act != null -> Launch.click(ctx, kind, id, slot,
                    Launch.extras("act" to act.first, "value" to act.second, "day" to Days.today()))
                openUri != null -> Launch.open(ctx, id, slot, openUri)
                else -> null
            }
            if (intent != null)
                v.setOnClickPendingIntent(R.id.mo_row_btn, intent)
        }
        return v
    }

    // ——— еда и вода ———

    private fun food(
        ctx: Context, id: Int, kind: Kind, snap: Snap, pal: Palette, tx: Tx, pend: Pending, today: String,
    ): RemoteViews {
        val v = panel(ctx, id, pal, tx, R.drawable.mo_ic_utensils, tx.get("food_title"), Links.get(snap, "nutrition"))
        // The food row has no button. With a share of 2300 / 2000 = 1.15, the value turns red,
        // while a missing share counts as 0.0 and is never red.
        val meter = Blocks.food(snap, tx, today)
        // Перебор нормы подсвечивается цветом danger
        v.addView(R.id.mo_panel,
            meterPart(ctx, id, kind, Launch.SLOT_DYN, pal, R.drawable.mo_ic_utensils, tx.get("hub_food"),
                meter.label, meter.share, null, null, null, (meter.share ?: 0.0) > 1.0))

        // The water row is added only when Blocks.water returns something. It uses the next slot
        // after the food row.
        val water = Blocks.water(snap, tx, pend, today)
        if (water != null) {
            // The water amount comes from the "value" extra of the fill intent Blocks prepared. If
            // it is missing, act is null and openUri is null too, so the button gets no click.
            val amount = water.fill?.getStringExtra("value")
            v.addView(R.id.mo_panel,
                meterPart(ctx, id, kind, Launch.SLOT_DYN + 1, pal, R.drawable.mo_ic_droplet, tx.get("hub_water"),
                    water.label, water.share, water.button, amount?.let { "water" to it }, null))
        }
        return v
    }

    // ——— крупное число с подписью и полосой ———

    private fun bigPart(ctx: Context, pal: Palette, value: String, caption: String, share: Double?): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.mo_part_big)
        v.setTextViewText(R.id.mo_part_value, value)
        v.setTextViewText(R.id.mo_part_caption, caption)
        pal.text(v, R.id.mo_part_value) { it.text }
        pal.text(v, R.id.mo_part_caption) { it.muted }
        // The bar is shown only when share is given. Otherwise it keeps whatever visibility the
        // layout gives it.
        if (share != null) {
            val cur = pal.cur
            v.setViewVisibility(R.id.mo_part_bar, View.VISIBLE)
            v.setImageViewBitmap(R.id.mo_part_bar,
                Draw.bar(ctx, 200f, 6f, share, Draw.withAlpha(cur.accent, 50), cur.accent))
        }
        return v
    }

    // ——— шаги ———

    private fun steps(ctx: Context, id: Int, snap: Snap, pal: Palette, tx: Tx, today: String): RemoteViews {
        val v = panel(ctx, id, pal, tx, R.drawable.mo_ic_activity, tx.get("hub_steps"), Links.get(snap, "activity"))
        val o = snap.obj("steps")
        // Шаги и километры — только если снимок за сегодня
        val steps = if (o != null && o.optString("day") == today) o.optLong("steps", 0L) else 0L
        // The goal defaults to 10000 and is never less than 1, which keeps the division below
        // defined. For example, 7500 steps against 10000 gives a bar at 0.75.
        val goal = (o?.optLong("goal", 10000L) ?: 10000L).coerceAtLeast(1L)
        val km = if (o != null && o.optString("day") == today) o.optDouble("km", 0.0) else 0.0

        val of = tx.fmt("steps_of", Fmt.number(goal, snap.lang))
        val dist = if (km > 0.0) {
            // Locale.US always gives a dot with one decimal. For any language other than "en", the
            // dot is swapped for a comma, so 3.46 becomes "3,5".
            val num = String.format(Locale.US, "%.1f", km)
            val shown = if (snap.lang != "en") num.replace('.', ',') else num
            " · $shown ${tx.get("km")}"
        } else ""
        v.addView(R.id.mo_panel,
            bigPart(ctx, pal, Fmt.number(steps, snap.lang), of + dist, steps.toDouble() / goal))
        return v
    }

    // ——— деньги ———

    private fun money(ctx: Context, id: Int, snap: Snap, pal: Palette, tx: Tx): RemoteViews {
        val v = panel(ctx, id, pal, tx, R.drawable.mo_ic_wallet, tx.get("money_title"), Links.get(snap, "finances"))
        val m = Blocks.money(snap, tx)
        // A locked balance shows only the lock text. Otherwise the caption is today's figure when
        // there is one, or blank.
        val caption = if (m.locked) tx.get("locked")
            else if (m.today.isNotEmpty()) tx.fmt("money_today", m.today) else ""
        // Money has no progress bar. The part's own expense button is made visible and wired here.
        val part = bigPart(ctx, pal, m.label, caption, null)
        part.setViewVisibility(R.id.mo_part_btn, View.VISIBLE)
        part.setTextViewText(R.id.mo_part_btn_text, tx.get("money_expense"))
        pal.tint(part, R.id.mo_part_btn_bg) { it.accentSoft }
        pal.text(part, R.id.mo_part_btn_text) { it.accent }
        part.setOnClickPendingIntent(R.id.mo_part_btn, Launch.open(ctx, id, Launch.SLOT_DYN, Links.get(snap, "newExpense")))
        v.addView(R.id.mo_panel, part)
        return v
    }

    // ——— настроение ———

    private fun mood(
        ctx: Context, id: Int, kind: Kind, snap: Snap, pal: Palette, tx: Tx, pend: Pending, today: String,
    ): RemoteViews {
        val mood = Blocks.mood(snap, pend, today)
        // A locked mood skips the mood layout and shows the lock message, whose tap opens the
        // journal.
        if (mood.locked)
            return message(ctx, id, pal, tx, tx.get("locked"), tx.get("open"), Links.get(snap, "journal"), R.drawable.mo_ic_lock)

        val v = RemoteViews(ctx.packageName, R.layout.mo_w_mood)
        pal.background(v, R.id.mo_bg)
        // The title changes once today's mood has a value, with pending local changes counted
        // through pend.
        v.setTextViewText(R.id.mo_title, tx.get(if (mood.value != null) "mood_saved" else "mood_q"))
        pal.text(v, R.id.mo_title) { it.muted }

        // У каждой рожицы свой код запроса, начиная с 10
        var code = Launch.SLOT_DYN
        RowKit.fillMood(v, pal, tx, mood.value, today, mood.faces) { viewId, fill ->
            v.setOnClickPendingIntent(viewId, Launch.click(ctx, kind, id, code++, fill.extras ?: Bundle()))
        }
        return v
    }

    // ——— погода ———

    private fun weather(ctx: Context, id: Int, snap: Snap, pal: Palette, tx: Tx, maxH: Int): RemoteViews {
        val w = snap.obj("weather")
        val link = Links.get(snap, "weather")
        val now = w?.optJSONObject("now")
        // Both the weather object and its "now" part are needed. If either is missing, the widget
        // falls back to the weather_none message, which links to the weather screen.
        if (w != null && now != null) {
            val v = RemoteViews(ctx.packageName, R.layout.mo_w_weather)
            pal.background(v, R.id.mo_bg)
            v.setTextViewText(R.id.mo_title, w.optString("city"))

            val feels = now.optString("feels")
            // Данные старше трёх часов помечаются как устаревшие
            val stale = System.currentTimeMillis() - w.optLong("at", 0L) > 10_800_000L
            val desc = now.optString("desc")
            // Only the parts that are present are joined with " · ", so a missing description or
            // feels-like value leaves no stray separator.
            val sub = listOfNotNull(
                desc.takeIf { it.isNotEmpty() },
                feels.takeIf { it.isNotEmpty() }?.let { tx.fmt("weather_feels", it) },
                if (stale) tx.get("weather_stale") else null,
            ).joinToString(" · ")
            v.setTextViewText(R.id.mo_subtitle, sub)
            v.setTextViewText(R.id.mo_emoji, now.optString("emoji"))
            v.setTextViewText(R.id.mo_text, now.optString("t"))
            pal.text(v, R.id.mo_title) { it.text }
            pal.text(v, R.id.mo_subtitle) { it.muted }
            pal.text(v, R.id.mo_text) { it.text }

            // Ближайшие шесть часов, начиная с текущего
            v.removeAllViews(R.id.mo_hours)
            val nowHour = Fmt.nowIsoHour()
            // Hours are kept by string comparison against the current hour, which relies on both
            // using one sortable format. A missing "hours" array is passed to objects() as null.
            w.optJSONArray("hours").objects().filter { it.optString("at") >= nowHour }.take(6).forEach { h ->
                val cell = RemoteViews(ctx.packageName, R.layout.mo_hour_cell)
                cell.setTextViewText(R.id.mo_cell_label, Fmt.time(snap, Fmt.hourOf(h.optString("at"))))
                cell.setTextViewText(R.id.mo_cell_emoji, h.optString("emoji"))
                cell.setTextViewText(R.id.mo_cell_num, h.optString("t"))
                pal.text(cell, R.id.mo_cell_label) { it.muted }
                pal.text(cell, R.id.mo_cell_num) { it.text }
                v.addView(R.id.mo_hours, cell)
            }

            // Прогноз по дням — только на высоком виджете, сколько строк влезет
            v.removeAllViews(R.id.mo_days)
            if (maxH >= 200) {
                val today = Days.today()
                // Each daily row takes 28 of the height beyond 150. A height of 200 gives 1 row,
                // 300 gives 5, and 400 would give 8, which is capped at 7.
                val count = ((maxH - 150) / 28).coerceIn(1, 7)
                w.optJSONArray("days").objects().filter { it.optString("day") >= today }.take(count).forEach { d ->
                    val row = RemoteViews(ctx.packageName, R.layout.mo_daily_row)
                    val day = d.optString("day")
                    // The row for the current day reads "today" instead of its full date.
                    row.setTextViewText(R.id.mo_cell_label, if (day == today) tx.get("today") else Fmt.dayFull(snap, day))
                    row.setTextViewText(R.id.mo_cell_emoji, d.optString("emoji"))
                    row.setTextViewText(R.id.mo_cell_num, d.optString("min") + "  " + d.optString("max"))
                    pal.text(row, R.id.mo_cell_label) { it.text }
                    pal.text(row, R.id.mo_cell_num) { it.text }
                    v.addView(R.id.mo_days, row)
                }
            }
            v.setOnClickPendingIntent(R.id.mo_root, Launch.open(ctx, id, Launch.SLOT_BG, link))
            return v
        }
        return message(ctx, id, pal, tx, tx.get("weather_none"), tx.get("open"), link, R.drawable.mo_ic_sparkles)
    }
}
