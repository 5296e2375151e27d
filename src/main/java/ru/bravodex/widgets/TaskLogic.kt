/*
 * Picks the open tasks a widget shows, from a filter name and today's date string.
 */
package ru.bravodex.widgets

/** Фильтры и срезы (today/tomorrow/week/all/inbox/list:<key>). */
object TaskLogic {
  fun matches(t: TaskItem, filter: String, today: String): Boolean = when {
    filter == "all" -> true
    // Dates compare as strings, so overdue tasks fall under today too.
    filter == "today" -> t.due != null && t.due <= today
    filter == "tomorrow" -> t.due == Days.plus(today, 1)
    // Covers everything overdue through today plus six days.
    filter == "week" -> t.due != null && t.due <= Days.plus(today, 6)
    filter == "inbox" -> t.due == null
    // A filter of list:home keeps tasks whose list equals home. Unknown filters match every task.
    filter.startsWith("list:") -> t.list == filter.removePrefix("list:")
    else -> true
  }

  /** Открытые задачи под фильтр, с учётом pending-отметок. */
  fun open(snap: Snap, pend: Pending, filter: String, today: String): List<TaskItem> =
    snap.tasks().filter { !pend.taskDone(it) && matches(it, filter, today) }
}
