package ru.bravodex.widgets

import org.json.JSONObject

/** Строка по ключу; null, если ключа нет, значение JSON null или пустая строка. */
fun JSONObject.optStringOrNull(key: String): String? {
  // The isNull check keeps a JSON null from being returned as text.
  if (!has(key) || isNull(key)) return null
  val s = optString(key)
  return if (s.isNotEmpty()) s else null
}
