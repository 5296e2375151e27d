package ru.bravodex.widgets

/**
 * An event of one day. start and end are "HH:mm" or null; color is "#RRGGBB" or null.
 */
data class EventItem(
    val id: String,
    val title: String,
    val start: String?,
    val end: String?,
    val allDay: Boolean,
    val color: String?,
    val bday: Boolean,
)
