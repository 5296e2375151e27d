package ru.bravodex.widgets

/** Полоска события в ячейке месяца: заголовок, цвет, признаки задачи и дня рождения. */
internal data class MonthBar(
  val title: String, val color: Int?,
  val task: Boolean, val bday: Boolean,
)
