package ru.bravodex.widgets

import android.net.Uri

/**
 * Deep-links for widget taps, built from the `links` templates of the snapshot.
 * - {name} in the template is replaced with the encoded value of the matching fill pair;
 *   any leftover placeholder is removed.
 * - Missing key/empty template/null snap → DEFAULT (bravodex://).
 */
object Links {
  private const val DEFAULT = "bravodex://"

  /**
   * @param snap current snapshot — may be null.
   * @param key template name in the `links` object.
   * @param fill pairs (placeholder name to value) — each value is encoded with Uri.encode.
   * @return the filled template or DEFAULT if it is missing.
   */
  fun get(snap: Snap?, key: String, vararg fill: Pair<String, String?>): String {
    // A present but empty template also yields DEFAULT.
    val tpl = snap?.obj("links")?.optString(key)?.takeIf { it.isNotEmpty() } ?: return DEFAULT
    var url = tpl
    // A null value fills its placeholder with an empty string.
    for ((name, v) in fill) url = url.replace("{$name}", Uri.encode(v ?: ""))
    // Only letter-only names are stripped: "{id}" is removed, but "{id2}" or "{a_b}" stays in the
    // URL.
    return url.replace(Regex("\\{[A-Za-z]+\\}"), "") // leftover unfilled placeholder — as empty
  }
}
