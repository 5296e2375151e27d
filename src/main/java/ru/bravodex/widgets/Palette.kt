package ru.bravodex.widgets

import android.content.Context
import android.content.res.Configuration
import android.widget.RemoteViews
import kotlin.math.roundToInt

/**
 * The colours of one widget: its theme (system follows the device's night mode) and opacity.
 */
class Palette(ctx: Context, snap: Snap?, private val settings: WSettings) {
    private val dark = when (settings.theme) {
        "dark" -> true
        "light" -> false
        else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    val cur: Colors = snap?.colors(dark) ?: Colors(null, dark)

    /** The background at the widget's opacity; [hole] picks another colour than bg. */
    fun background(v: RemoteViews, id: Int, hole: ((Colors) -> Int)? = null) {
        v.setInt(id, "setColorFilter", hole?.invoke(cur) ?: cur.bg)
        v.setInt(id, "setImageAlpha", (settings.opacity * 255).roundToInt())
    }

    fun tint(v: RemoteViews, id: Int, pick: (Colors) -> Int) = v.setInt(id, "setColorFilter", pick(cur))

    fun text(v: RemoteViews, id: Int, pick: (Colors) -> Int) = v.setTextColor(id, pick(cur))
}
