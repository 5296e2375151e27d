/*
 * Task list identified by key, with display name and emoji.
 */
package ru.bravodex.widgets

data class TaskList(val key: String, val name: String, val emoji: String)
