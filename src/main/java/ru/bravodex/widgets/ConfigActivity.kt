/*
 * Builds, in code, a settings form for one widget id, with sections chosen by the widget's kind.
 * Every control writes into one in-memory settings object. Only Done stores that object, redraws
 * the widget, schedules the JS job and returns RESULT_OK with the id. Any other way out leaves the
 * cancelled result set at the start.
 */
package ru.bravodex.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

/**
 * Настройки одного виджета: тема и непрозрачность у всех, остальное — по виду виджета.
 * «Готово» сохраняет, перерисовывает виджет и будит JS.
 */
class ConfigActivity : Activity() {
    private lateinit var box: LinearLayout
    private lateinit var tx: Tx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // This is set before anything else, so an early finish or a back press reports
        // cancellation. Only Done replaces it.
        setResult(RESULT_CANCELED)
        // If Kind.of gives null, the activity closes before any view is built.
        val kind = Kind.of(this, id) ?: return finish()
        val snap = Snap.load(this)
        tx = Tx(this, snap)
        // s is the single mutable object the controls below change. The store sees it only when
        // Done is pressed.
        val s = Store.settings(this, id, kind)
        title = tx.get("cfg_title")
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 24, 32, 24) }

        choice("cfg_theme", listOf("system", "light", "dark").map { it to tx.get("cfg_theme_$it") }, s.theme) { s.theme = it }
        label("cfg_opacity")
        val percent = TextView(this)
        // Opacity shows as a whole percent: 0.85 becomes 85.
        fun showPercent() { percent.text = tx.fmt("cfg_opacity_value", Math.round(s.opacity * 100)) }
        showPercent()
        box.addView(percent)
        box.addView(SeekBar(this).apply {
            max = 100
            // Progress is set before the listener is attached, so the starting value writes
            // nothing. Later moves map back as value / 100, so 37 gives 0.37.
            progress = Math.round(s.opacity * 100)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) { s.opacity = value / 100f; showPercent() }
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        })

        val lists = PickerActivity.lists(snap)
        when (kind) {
            Kind.TASKS -> choice("cfg_filter", PickerActivity.filters(tx, snap), s.filter) { s.filter = it }
            Kind.CHECKLIST -> {
                // With no lists, a notice replaces the choice and s.list keeps its value.
                // Otherwise, when s.list is null, "shopping" is shown as checked, but s.list
                // changes only when a button is clicked.
                if (lists.isEmpty()) { label("cfg_list"); box.addView(TextView(this).apply { text = tx.get("cfg_no_lists") }) }
                else choice("cfg_list", lists, s.list ?: "shopping") { s.list = it }
                check(tx.get("cfg_show_done"), s.showDone) { s.showDone = it }
            }
            Kind.HUB -> {
                label("cfg_blocks")
                box.addView(TextView(this).apply { text = tx.get("cfg_blocks_hint") })
                // The blocks show in the order they were ticked.
                val chosen = s.blocks.toMutableList()
                for (b in HUB_BLOCKS) check(tx.get("hub_$b"), b in chosen) { on ->
                    chosen.remove(b)
                    if (on) chosen.add(b)
                    s.blocks = chosen.toList()
                }
            }
            Kind.NOTE -> {
                choice("cfg_source", listOf("quote", "note").map { it to tx.get("cfg_source_$it") }, s.source) { s.source = it }
                choice("cfg_quote_every", WSettings.QUOTE_EVERY.map { it to tx.get("cfg_every_$it") }, s.qEvery) { s.qEvery = it }
            }
            else -> {}
        }

        label("cfg_battery")
        box.addView(TextView(this).apply { text = tx.get("cfg_battery_hint") })
        // This only opens the system's battery-optimisation list; nothing here is stored.
        box.addView(Button(this).apply {
            text = tx.get("cfg_battery_btn")
            setOnClickListener { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        })
        box.addView(Button(this).apply {
            text = tx.get("cfg_done")
            setOnClickListener {
                // The redraw and the JS job are started only after the settings are stored.
                Store.saveSettings(this@ConfigActivity, id, s)
                Render.one(this@ConfigActivity, AppWidgetManager.getInstance(this@ConfigActivity), id, kind)
                JsJob.schedule(this@ConfigActivity, "settings")
                // The result carries the widget id, as well as RESULT_OK.
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                finish()
            }
        })
        setContentView(ScrollView(this).apply { addView(box) })
    }

    private fun label(key: String) {
        box.addView(TextView(this).apply { text = tx.get(key); textSize = 16f; setPadding(0, 24, 0, 8) })
    }

    /** A titled group of options (value to name); [set] gets the chosen value. */
    private fun choice(key: String, options: List<Pair<String, String>>, current: String, set: (String) -> Unit) {
        label(key)
        val group = RadioGroup(this)
        for ((value, name) in options) group.addView(RadioButton(this).apply {
            // Each button gets its own generated id so the RadioGroup can track which one is
            // checked.
            id = View.generateViewId()
            text = name
            isChecked = value == current
            // The value is handed over on click, not on a change of checked state, so pre-checking
            // the current value writes nothing.
            setOnClickListener { set(value) }
        })
        box.addView(group)
    }

    private fun check(name: String, on: Boolean, set: (Boolean) -> Unit) {
        box.addView(CheckBox(this).apply {
            text = name
            isChecked = on
            // The listener is attached after isChecked is set, so building the form does not write
            // into the settings.
            setOnCheckedChangeListener { _, checked -> set(checked) }
        })
    }
}
