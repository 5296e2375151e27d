/*
 * Resolves every theme colour once, at construction, from the given colour object for the chosen
 * mode, falling back to a built-in light or dark default. Callers only read the resulting fields.
 */
package ru.bravodex.widgets

import android.graphics.Color
import org.json.JSONObject

/**
 * The theme colours: the snapshot's colors.light|dark (#RRGGBB) over built-in defaults.
 */
class Colors(private val json: JSONObject?, private val dark: Boolean) {
    /**
     * When optStringOrNull gives null, or Color.parseColor rejects the given text, the mode's
     * default is used instead. For example, if key "bg" is absent and dark is true, the result is
     * #1C1C1E.
     */
    private fun pick(key: String, light: String, night: String): Int {
        val given = json?.optStringOrNull(key)
        return try { Color.parseColor(given ?: if (dark) night else light) } catch (_: Exception) {
            Color.parseColor(if (dark) night else light)
        }
    }

    /**
     * json and dark are constructor properties, so they are already set when these initialisers
     * call pick.
     */
    val bg = pick("bg", "#FFFFFF", "#1C1C1E")
    val surface = pick("surface", "#F2F2F7", "#2C2C2E")
    val text = pick("text", "#1C1C1E", "#F2F2F7")
    val muted = pick("muted", "#6E6E73", "#98989F")
    val strong = pick("strong", "#3A3A3C", "#D1D1D6")
    val border = pick("border", "#E5E5EA", "#3A3A3C")
    val accent = pick("accent", "#5B5BD6", "#8E8CF0")
    val accentSoft = pick("accentSoft", "#E6E6FA", "#34345A")
    val onAccent = pick("onAccent", "#FFFFFF", "#FFFFFF")
    val danger = pick("danger", "#D93025", "#FF6B5E")
    val warning = pick("warning", "#E08600", "#FFB340")
    val success = pick("success", "#1E9E50", "#4CD482")
    val info = pick("info", "#1A73E8", "#64A8FF")
}
