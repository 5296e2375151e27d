/*
 * Immutable task record read from the snapshot and filtered by TaskLogic.
 */
package ru.bravodex.widgets

data class TaskItem(
  val id: String, val title: String, val due: String?, val time: String?,
  val done: Boolean, val doneDay: String?,
  val list: String, val star: Boolean, val prio: String, val repeat: Boolean,
  val sub: String?, val bday: Boolean = false,
)
