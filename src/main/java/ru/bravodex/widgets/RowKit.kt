package ru.bravodex.widgets

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.RemoteViews
import java.util.Locale
import kotlin.math.floor

/**
 * Builds the row templates shared by the widget screens.
 *
 * Click fill-in extras
 * --------------------
 * Rows pass fill-in extras built with [Launch.fill]: "act" names the action
 * (toggle a task or habit, set a mood, open a link) and "uri", "target",
 * "value" and "day" carry its data.
 */
class RowKit(
    val ctx: Context,
    val snap: Snap,
    val settings: WSettings,
    val pal: Palette,
    val tx: Tx,
    val pend: Pending,
    val today: String,
) {
    private val pkg = ctx.packageName

    /** A strike through text (setPaintFlags flags, not attributes). */
    private fun strike(rv: RemoteViews, view: Int, on: Boolean) {
        // setPaintFlags replaces the whole flag set, so anti-alias and subpixel must be passed
        // again each time; the strike bit is added or left out, which also clears an earlier
        // strike.
        val flags = Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG or if (on) Paint.STRIKE_THRU_TEXT_FLAG else 0
        rv.setInt(view, "setPaintFlags", flags)
    }

    // ---- rows ----

    fun task(t: TaskItem, showDue: Boolean = true): RemoteViews {
        val rv = RemoteViews(pkg, R.layout.mo_row_task)
        val done = pend.taskDone(t)

        // Birthday/star mark only while the task is not done.
        val mark = when {
            done -> ""
            t.bday -> CAKE
            t.star -> "★ "
            else -> ""
        }

        rv.setTextViewText(R.id.mo_row_title, mark + t.title)
        pal.text(rv, R.id.mo_row_title) {
            when { done -> it.muted; t.bday -> it.success; else -> it.text }
        }
        strike(rv, R.id.mo_row_title, done)

        val (due, overdue) = Fmt.due(snap, tx, t, done, today)
        // With showDue off, a done task shows no meta, and an open one shows only its time.
        val meta = when {
            showDue -> due
            done -> ""
            else -> Fmt.time(snap, t.time)
        }
        // The repeat glyph is added only to non-empty meta, so it never stands alone.
        rv.setTextViewText(R.id.mo_row_meta, if (t.repeat && meta.isNotEmpty()) "↻ $meta" else meta)
        pal.text(rv, R.id.mo_row_meta) { if (overdue) it.danger else it.muted }

        rv.setImageViewResource(R.id.mo_row_box, if (done) R.drawable.mo_box_on else R.drawable.mo_box)
        pal.tint(rv, R.id.mo_row_box) {
            when {
                done -> it.accent
                t.prio == "critical" -> it.danger
                t.prio == "high" -> it.warning
                else -> it.strong
            }
        }
        rv.setViewVisibility(R.id.mo_row_tick, if (done) View.VISIBLE else View.GONE)
        pal.tint(rv, R.id.mo_row_tick) { it.onAccent }
        rv.setContentDescription(
            R.id.mo_row_check,
            tx.fmt(if (done) "a11y_uncheck" else "a11y_check", t.title),
        )

        rv.setOnClickFillInIntent(
            R.id.mo_row_check,
            Launch.fill("act" to "task", "target" to t.id, "value" to if (done) "0" else "1"),
        )
        rv.setOnClickFillInIntent(
            R.id.mo_row_body,
            Launch.fill("act" to "open", "uri" to Links.get(snap, "task", "id" to t.id)),
        )
        return rv
    }

    /** Habit rows carry their own check/plus layout so they can fit a counter. */
    fun habit(h: HabitItem, day: String): RemoteViews {
        val rv = RemoteViews(pkg, R.layout.mo_row_habit)
        val value = pend.habitValue(h, day)
        // A quantity habit is done once the value reaches the target (6 of 8 is not, 8 of 8 is);
        // any other habit is done at 1 or more.
        val done = if (h.quantity) value >= h.target else value >= 1.0

        rv.setTextViewText(R.id.mo_row_emoji, h.emoji.ifEmpty { "•" })
        rv.setTextViewText(R.id.mo_row_title, h.name)
        pal.text(rv, R.id.mo_row_title) { if (done) it.muted else it.text }

        val meta = buildList {
            // For example, value 6, target 8 and unit "glasses" give "6/8 glasses"; the streak is
            // shown only from 2 on.
            if (h.quantity) add("${fmt(value)}/${fmt(h.target)}${if (h.unit.isNotEmpty()) " ${h.unit}" else ""}")
            if (h.streak > 1) add("🔥 ${h.streak}")
        }.joinToString("  ·  ")
        // Empty meta is hidden, not left as a blank line.
        rv.setViewVisibility(R.id.mo_row_meta, if (meta.isEmpty()) View.GONE else View.VISIBLE)
        rv.setTextViewText(R.id.mo_row_meta, meta)
        pal.text(rv, R.id.mo_row_meta) { it.muted }

        // Quantity habit not yet done → a "+step" button instead of the check box.
        val showStep = h.quantity && !done
        rv.setViewVisibility(R.id.mo_row_box, if (showStep) View.GONE else View.VISIBLE)
        // The tick shows only over the box, so a quantity habit in progress shows just the plus
        // button.
        rv.setViewVisibility(R.id.mo_row_tick, if (!showStep && done) View.VISIBLE else View.GONE)
        rv.setViewVisibility(R.id.mo_row_plus, if (showStep) View.VISIBLE else View.GONE)

        rv.setImageViewResource(R.id.mo_row_box, if (done) R.drawable.mo_box_on else R.drawable.mo_box)
        pal.tint(rv, R.id.mo_row_box) { if (done) it.accent else it.strong }
        pal.tint(rv, R.id.mo_row_tick) { it.onAccent }

        rv.setTextViewText(R.id.mo_row_plus, "+${fmt(h.step)}")
        pal.text(rv, R.id.mo_row_plus) { it.accent }

        // A done habit resets to 0; otherwise a check, or one more step for a quantity habit.
        val nextVal = when {
            // Each tap moves one state on: a plain habit flips 0/1; a quantity habit at 6 with
            // step 2 goes to 8, and once done the next tap resets it to 0.
            !h.quantity -> if (done) 0.0 else 1.0
            done -> 0.0
            else -> value + h.step
        }
        rv.setContentDescription(
            R.id.mo_row_check,
            tx.fmt(if (done) "a11y_uncheck" else "a11y_check", h.name),
        )
        rv.setOnClickFillInIntent(
            R.id.mo_row_check,
            Launch.fill("act" to "habit", "target" to h.id, "value" to fmt(nextVal), "day" to day),
        )
        rv.setOnClickFillInIntent(
            R.id.mo_row_body,
            Launch.fill("act" to "open", "uri" to Links.get(snap, "habits")),
        )
        return rv
    }

    fun event(e: EventItem, day: String): RemoteViews {
        val rv = RemoteViews(pkg, R.layout.mo_row_event)
        rv.setTextViewText(R.id.mo_row_title, if (e.bday) CAKE + e.title else e.title)
        pal.text(rv, R.id.mo_row_title) { if (e.bday) it.success else it.text }

        val time = when {
            // All-day events and events without a start show the all-day label; the end is used
            // only when there is a start.
            e.allDay || e.start.isNullOrEmpty() -> tx.get("all_day")
            !e.end.isNullOrEmpty() -> "${Fmt.time(snap, e.start)}–${Fmt.time(snap, e.end)}"
            else -> Fmt.time(snap, e.start)
        }
        rv.setTextViewText(R.id.mo_row_meta, time)
        pal.text(rv, R.id.mo_row_meta) { it.muted }

        // Event color on the side bar; birthdays use success, a missing/invalid
        // color falls back to the theme's info color.
        val tintInt = try {
            // A null color stays null through let; a string parseColor rejects throws and falls
            // back to null, so both use the info color below.
            e.color?.let { Color.parseColor(it) }
        } catch (ex: Exception) {
            null
        }
        when {
            e.bday -> pal.tint(rv, R.id.mo_row_bar) { it.success }
            // A parsed event color is applied as is, not through the palette.
            tintInt != null -> rv.setInt(R.id.mo_row_bar, "setColorFilter", tintInt)
            else -> pal.tint(rv, R.id.mo_row_bar) { it.info }
        }

        rv.setOnClickFillInIntent(
            R.id.mo_row,
            Launch.fill("act" to "open", "uri" to Links.get(snap, "calendar", "day" to day)),
        )
        return rv
    }

    /** A header row: muted title and meta, tappable when [uri] is given. */
    fun header(title: String, meta: String, uri: String?): RemoteViews {
        val rv = RemoteViews(pkg, R.layout.mo_row_header)
        rv.setTextViewText(R.id.mo_row_title, title)
        rv.setTextViewText(R.id.mo_row_meta, meta)
        pal.text(rv, R.id.mo_row_title) { it.muted }
        pal.text(rv, R.id.mo_row_meta) { it.muted }
        // With no uri the row gets no fill-in.
        if (uri != null) rv.setOnClickFillInIntent(R.id.mo_row, Launch.fill("act" to "open", "uri" to uri))
        return rv
    }

    /**
     * A day header: the full date, a "today" mark, a separator line (accent
     * for today) and an add-task button for that day.
     */
    fun day(d: String): RemoteViews {
        val rv = RemoteViews(pkg, R.layout.mo_row_day)
        val isToday = d == today
        rv.setTextViewText(R.id.mo_row_title, Fmt.dayFull(snap, d))
        rv.setTextViewText(R.id.mo_row_meta, if (isToday) tx.get("today") else "")
        pal.text(rv, R.id.mo_row_title) {
            when {
                isToday -> it.accent
                // This compares strings, so past days are muted only while day strings sort in
                // date order, as zero-padded year-month-day does.
                d < today -> it.muted
                else -> it.text
            }
        }
        pal.text(rv, R.id.mo_row_meta) { it.accent }
        pal.tint(rv, R.id.mo_row_line) { if (isToday) it.accent else it.border }
        pal.tint(rv, R.id.mo_row_add) { it.muted }
        rv.setContentDescription(R.id.mo_row_add, tx.get("a11y_add_task"))
        rv.setOnClickFillInIntent(
            R.id.mo_row_add,
            Launch.fill("act" to "open", "uri" to Links.get(snap, "newTask", "due" to d)),
        )
        rv.setOnClickFillInIntent(
            R.id.mo_row_body,
            Launch.fill("act" to "open", "uri" to Links.get(snap, "calendar", "day" to d)),
        )
        return rv
    }

    /** A plain text row, muted or accent, tappable when [uri] is given. */
    fun text(text: String, uri: String?, accent: Boolean = false): RemoteViews {
        val rv = RemoteViews(pkg, R.layout.mo_row_text)
        rv.setTextViewText(R.id.mo_row_title, text)
        pal.text(rv, R.id.mo_row_title) { if (accent) it.accent else it.muted }
        if (uri != null) rv.setOnClickFillInIntent(R.id.mo_row, Launch.fill("act" to "open", "uri" to uri))
        return rv
    }

    /** A quote row: quote text, author in meta; the whole row opens [uri]. */
    fun quote(text: String, author: String, uri: String): RemoteViews {
        val rv = RemoteViews(pkg, R.layout.mo_row_quote)
        rv.setTextViewText(R.id.mo_row_title, text)
        rv.setTextViewText(R.id.mo_row_meta, if (author.isNotEmpty()) "— $author" else "")
        pal.text(rv, R.id.mo_row_title) { it.text }
        pal.text(rv, R.id.mo_row_meta) { it.muted }
        rv.setOnClickFillInIntent(R.id.mo_row, Launch.fill("act" to "open", "uri" to uri))
        return rv
    }

    /**
     * A metric row: an optional tinted icon, a muted title, the value (danger
     * color when [danger]), an optional thin progress bar for [share] and an
     * optional on-row button [button] with its fill-in [buttonFill].
     */
    fun meter(
        icon: Int,
        title: String,
        value: String,
        share: Double?,
        uri: String,
        button: String? = null,
        buttonFill: Intent? = null,
        danger: Boolean = false,
    ): RemoteViews {
        val rv = RemoteViews(pkg, R.layout.mo_row_meter)
        // An icon of 0 means no icon; its view is hidden.
        if (icon != 0) {
            rv.setImageViewResource(R.id.mo_row_icon, icon)
            pal.tint(rv, R.id.mo_row_icon) { it.accent }
        } else {
            rv.setViewVisibility(R.id.mo_row_icon, View.GONE)
        }
        rv.setTextViewText(R.id.mo_row_title, title)
        rv.setTextViewText(R.id.mo_row_meta, value)
        pal.text(rv, R.id.mo_row_title) { it.muted }
        pal.text(rv, R.id.mo_row_meta) { if (danger) it.danger else it.text }
        // A null share hides the bar; otherwise a 220 by 6 bar is drawn in accent on an accent
        // background with alpha 50.
        if (share != null) {
            val p = pal.cur
            rv.setImageViewBitmap(
                R.id.mo_row_bar,
                Draw.bar(ctx, 220f, 6f, share, Draw.withAlpha(p.accent, 50), p.accent),
            )
            rv.setViewVisibility(R.id.mo_row_bar, View.VISIBLE)
        } else rv.setViewVisibility(R.id.mo_row_bar, View.GONE)

        // The button is set up only when both the label and its fill-in are given; otherwise its
        // visibility stays as the layout sets it.
        if (button != null && buttonFill != null) {
            rv.setViewVisibility(R.id.mo_row_btn, View.VISIBLE)
            rv.setTextViewText(R.id.mo_row_btn_text, button)
            pal.tint(rv, R.id.mo_row_btn_bg) { it.accentSoft }
            pal.text(rv, R.id.mo_row_btn_text) { it.accent }
            rv.setOnClickFillInIntent(R.id.mo_row_btn, buttonFill)
        }
        rv.setOnClickFillInIntent(R.id.mo_row_body, Launch.fill("act" to "open", "uri" to uri))
        return rv
    }

    /** The 5-face mood row, see [RowKit.fillMood]. */
    fun mood(selected: Int?, day: String, faces: List<String>): RemoteViews =
        RemoteViews(pkg, R.layout.mo_row_mood).also { fillMood(it, pal, tx, selected, day, faces, it::setOnClickFillInIntent) }

    /** The quick-button row, see [RowKit.fillButtons]. */
    fun buttons(): RemoteViews = RemoteViews(pkg, R.layout.mo_row_buttons).also {
        fillButtons(it, pal, tx, labels = true, onClick = { view, act, link ->
            val uri = link?.let { k -> Links.get(snap, k) }.orEmpty()
            it.setOnClickFillInIntent(view, Launch.fill("act" to act, "uri" to uri))
        })
    }

    /**
     * Whole numbers print with no decimals (8.0 → "8") and others with one decimal. Locale.US
     * keeps the decimal point as "." on every device, since the text is also sent as the "value"
     * extra.
     */
    private fun fmt(v: Double): String =
        if (v == floor(v)) v.toLong().toString() else "%.1f".format(Locale.US, v)

    companion object {
        const val CAKE = "🎂 "

        // Face views left to right; face i stands for mood i + 1.
        val FACE_IDS = intArrayOf(R.id.mo_face0, R.id.mo_face1, R.id.mo_face2, R.id.mo_face3, R.id.mo_face4)
        val FACE_BG = intArrayOf(R.id.mo_face0_bg, R.id.mo_face1_bg, R.id.mo_face2_bg, R.id.mo_face3_bg, R.id.mo_face4_bg)
        val FACE_TEXT = intArrayOf(R.id.mo_face0_text, R.id.mo_face1_text, R.id.mo_face2_text, R.id.mo_face3_text, R.id.mo_face4_text)

        val Q_IDS = intArrayOf(R.id.mo_q0, R.id.mo_q1, R.id.mo_q2, R.id.mo_q3)
        val Q_ICON = intArrayOf(R.id.mo_q0_icon, R.id.mo_q1_icon, R.id.mo_q2_icon, R.id.mo_q3_icon)
        val Q_TEXT = intArrayOf(R.id.mo_q0_text, R.id.mo_q1_text, R.id.mo_q2_text, R.id.mo_q3_text)

        /**
         * Fills the five mood faces: the selected one gets an accentSoft circle,
         * the rest stay transparent; each face's mood fill-in goes to [onClick].
         */
        fun fillMood(
            rv: RemoteViews,
            pal: Palette,
            tx: Tx,
            selected: Int?,
            day: String,
            faces: List<String>,
            onClick: (Int, Intent) -> Unit,
        ) {
            // There are always five faces: missing entries in faces get empty text and extra ones
            // are ignored. A selected value that is null or outside 1..5 highlights none.
            for (i in 0 until 5) {
                val value = i + 1
                rv.setTextViewText(FACE_TEXT[i], faces.getOrElse(i) { "" })

                val sel = selected == value
                pal.tint(rv, FACE_BG[i]) { if (sel) it.accentSoft else it.surface }
                // The selected face gets a full accentSoft circle, the rest — transparent.
                rv.setInt(FACE_BG[i], "setImageAlpha", if (sel) 255 else 0)
                rv.setContentDescription(FACE_IDS[i], tx.fmt("a11y_mood", value))
                onClick(
                    FACE_IDS[i],
                    Launch.fill("act" to "mood", "value" to value.toString(), "day" to day),
                )
            }
        }

        /**
         * The four quick actions (record, new task, new note, ask): labels shown
         * when [labels], the record icon in accent, the rest in text color;
         * [onClick] gets each view with its action and link key.
         */
        fun fillButtons(
            rv: RemoteViews,
            pal: Palette,
            tx: Tx,
            labels: Boolean,
            onClick: (Int, act: String, link: String?) -> Unit,
        ) {
            val labelKeys = listOf("btn_record", "btn_task", "btn_note", "btn_ask")
            for (i in 0 until 4) {
                rv.setTextViewText(Q_TEXT[i], tx.get(labelKeys[i]))
                // Labels only change visibility; the content description is set either way, so
                // tiles stay described without labels.
                rv.setViewVisibility(Q_TEXT[i], if (labels) View.VISIBLE else View.GONE)
                pal.text(rv, Q_TEXT[i]) { it.text }

                // tile 0 — record: accent icon.
                pal.tint(rv, Q_ICON[i]) { if (i == 0) it.accent else it.text }
                rv.setContentDescription(Q_IDS[i], tx.get(labelKeys[i]))
            }
            // Record is the only action with no link key; the other three open links by key.
            onClick(Q_IDS[0], "record", null)
            onClick(Q_IDS[1], "open", "newTask")
            onClick(Q_IDS[2], "open", "newNote")
            onClick(Q_IDS[3], "open", "ai")
        }
    }
}
