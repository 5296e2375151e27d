/*
 * Lets the user pick, by tapping a widget's title, which filter a Tasks widget shows or which list
 * a checklist widget shows. onCreate reads the widget id from the intent, looks up its kind and
 * saved settings, and builds one tappable row per option from the companion's filters or lists,
 * with the current one marked. A tap writes the choice into those settings, saves them, redraws
 * only that widget and closes the screen.
 */
package ru.bravodex.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Выбор фильтра (виджет «Задачи») или списка (чек-лист) по тапу на заголовок виджета. */
class PickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val kind = Kind.of(this, id)
        // Other kinds have no filter or list to pick, so the screen closes before any view is
        // built.
        if (kind != Kind.TASKS && kind != Kind.CHECKLIST) return finish()
        val snap = Snap.load(this)
        val tx = Tx(this, snap)
        val s = Store.settings(this, id, kind)
        // A checklist with no saved list treats "shopping" as current, so the ✓ falls on that list
        // when the snapshot has one with that key.
        val (options, current) =
            if (kind == Kind.TASKS) filters(tx, snap) to s.filter else lists(snap) to (s.list ?: "shopping")

        title = tx.get("picker_title")
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 24, 32, 24) }
        // An empty option list, such as a checklist over a snapshot without lists, shows only this
        // notice.
        if (options.isEmpty()) box.addView(TextView(this).apply { text = tx.get("cfg_no_lists") })
        for ((value, name) in options) box.addView(TextView(this).apply {
            // The current choice is marked.
            text = if (value == current) "✓ $name" else name
            textSize = 16f
            setPadding(0, 20, 0, 20)
            setOnClickListener {
                // Only one field of s changes before the whole object is saved, so the widget's
                // other settings keep their values.
                if (kind == Kind.TASKS) s.filter = value else s.list = value
                Store.saveSettings(this@PickerActivity, id, s)
                Render.one(this@PickerActivity, AppWidgetManager.getInstance(this@PickerActivity), id, kind)
                finish()
            }
        })
        setContentView(ScrollView(this).apply { addView(box) })
    }

    /**
     * lists turns each snapshot list into (key, "emoji name"), trimmed so a list without an emoji
     * does not start with a space. filters puts the base filters first, named by the Tx keys
     * "f_<filter>", then one "list:<key>" per list, which is the order the picker shows.
     */
    companion object {
        /** The snapshot's lists, key to name. */
        fun lists(snap: Snap?): List<Pair<String, String>> =
            snap?.lists().orEmpty().map { it.key to "${it.emoji} ${it.name}".trim() }

        /** The Tasks widget's filters: the base ones, then list:<key> for each list. */
        fun filters(tx: Tx, snap: Snap?): List<Pair<String, String>> =
            WSettings.BASE_FILTERS.map { it to tx.get("f_$it") } + lists(snap).map { (key, name) -> "list:$key" to name }
    }
}
