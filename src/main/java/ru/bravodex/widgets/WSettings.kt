/*
 * Holds one widget's settings and converts them to and from JSON. Any missing or invalid value
 * falls back to the defaults for the widget's kind. fromJson starts from defaults(kind) and checks
 * each key against its allowed values. toJson writes every field back.
 */
package ru.bravodex.widgets

import org.json.JSONArray
import org.json.JSONObject

/** Настройки одного виджета. Дефолты зависят от вида (у заметки — непрозрачность 100%, у чек-листа — список). */
data class WSettings(
    var theme: String = "system",        // system | light | dark
    var opacity: Float = 0.92f,          // 0..1
    var filter: String = "all",          // all | today | tomorrow | week | inbox | list:<id>
    var list: String? = null,            // выбранный список для чек-листа
    var showDone: Boolean = true,
    // Какие блоки хаб‑виджета показывать (в выбранном порядке).
    var blocks: List<String> = HUB_DEFAULT.toMutableList(),
    // Что в блоке «Заметки»: цитата дня ("quote") или свободная заметка ("note").
    var source: String = "quote",
    // Выбранный день в формате yyyy-MM-dd.
    var selDay: String? = null,
    var selAt: String? = null,
    // Ротация цитат.
    var qEvery: String = "day",          // day | 3h | 1h
    var qOff: Int = 0,
    var qAt: String? = null,
) {
    companion object {
        val BASE_FILTERS = listOf("all", "today", "tomorrow", "week", "inbox")
        val QUOTE_EVERY = listOf("day", "3h", "1h")

        /**
         * Checklists get the "shopping" list and notes get full opacity. Every other kind uses the
         * constructor defaults.
         */
        fun defaults(kind: Kind) = when (kind) {
            Kind.CHECKLIST -> WSettings(list = "shopping", showDone = true)
            Kind.NOTE      -> WSettings(opacity = 1f)
            else           -> WSettings()
        }

        fun fromJson(kind: Kind, raw: String?): WSettings {
            val d = defaults(kind)
            // A null or empty string, or text that is not a JSON object, yields the kind defaults
            // untouched.
            if (raw.isNullOrEmpty()) return d
            val o = try { JSONObject(raw) } catch (e: Exception) { return d }
            // If the key is absent, the fallback is kept. If the key is present and non-null, its
            // string is returned, with an empty string turned into null.
            fun str(k: String, keep: String?) = if (o.has(k) && !o.isNull(k)) o.optString(k).ifEmpty { null } else keep
            val theme = o.optString("theme").let { if (it == "system" || it == "light" || it == "dark") it else d.theme }
            // The value is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0. A value that is not a
            // number falls back to the default through optDouble.
            val opacity = if (o.has("opacity")) o.optDouble("opacity", d.opacity.toDouble()).toFloat().coerceIn(0f, 1f) else d.opacity
            val filter = o.optString("filter").let { if (it in BASE_FILTERS || it.startsWith("list:")) it else d.filter }
            val showDone = o.optBoolean("showDone", d.showDone)
            // Only ids found in HUB_BLOCKS are kept, and a repeated id keeps its first position.
            // If no valid id remains, the default blocks are used instead.
            val blocks = o.optJSONArray("blocks")?.let { arr ->
                buildList { for (i in 0 until arr.length()) { val id = arr.optString(i); if (id in HUB_BLOCKS && id !in this) add(id) } }
                    .ifEmpty { d.blocks }
            } ?: d.blocks
            // "list" falls back to the kind's list when it is null or empty. Any source other than
            // "note" becomes "quote". selDay is kept only when it has the digit shape yyyy-MM-dd.
            return WSettings(
                theme = theme,
                opacity = opacity,
                filter = filter,
                list = str("list", null) ?: d.list,
                showDone = showDone,
                blocks = blocks,
                source = if (o.optString("source") == "note") "note" else "quote",
                selDay = if (!o.isNull("selDay") && Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(o.optString("selDay"))) o.optString("selDay") else null,
                selAt = str("selAt", null),
                qEvery = o.optString("qEvery").let { if (it in QUOTE_EVERY) it else d.qEvery },
                qOff = o.optInt("qOff", 0),
                qAt = str("qAt", null),
            )
        }
    }

    /**
     * Null fields are written as JSONObject.NULL so every key stays present, and opacity is stored
     * as a double.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("theme", theme); put("opacity", opacity.toDouble()); put("filter", filter)
        put("list", list ?: JSONObject.NULL); put("showDone", showDone); put("blocks", JSONArray(blocks))
        put("source", source)
        put("selDay", selDay ?: JSONObject.NULL)
        put("selAt", selAt ?: JSONObject.NULL)
        put("qEvery", qEvery); put("qOff", qOff); put("qAt", qAt ?: JSONObject.NULL)
    }
}
