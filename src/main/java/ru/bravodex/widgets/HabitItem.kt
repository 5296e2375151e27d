/*
 * Describes one habit with its progress, target, step and streak.
 */
package ru.bravodex.widgets

data class HabitItem(
    val id: String,
    val emoji: String,
    val name: String,
    val quantity: Boolean,
    val value: Double,
    val target: Double,
    val unit: String,
    val step: Double,
    val streak: Int
) {
    /**
     * A quantity habit at 3.0 of target 5.0 is not done; other habits count as done at any value
     * of 1 or more.
     */
    val done: Boolean get() = if (quantity) value >= target else value >= 1
}
