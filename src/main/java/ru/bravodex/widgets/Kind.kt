/*
 * Maps each widget type to its provider class and its JS name, and resolves a type from a widget
 * id or from a name. It also lists the block keys the hub can show.
 */
package ru.bravodex.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * byName accepts jsName as a second name, and of() matches the provider's class name against the
 * installed widget info.
 */
enum class Kind(val provider: Class<out AppWidgetProvider>, val jsName: String) {
    TASKS(TasksWidget::class.java, "MoTasks"),
    CHECKLIST(ChecklistWidget::class.java, "MoChecklist"),
    WEEK(WeekWidget::class.java, "MoWeek"),
    MONTH(MonthWidget::class.java, "MoMonth"),
    HABITS(HabitsWidget::class.java, "MoHabits"),
    QUICK(QuickBarWidget::class.java, "MoQuickBar"),
    HUB(HubWidget::class.java, "MoHub"),
    NOTE(NoteWidget::class.java, "MoNote"),
    POMODORO(PomodoroWidget::class.java, "MoPomodoro"),
    FOOD(FoodWidget::class.java, "MoFood"),
    WEATHER(WeatherWidget::class.java, "MoWeather"),
    STEPS(StepsWidget::class.java, "MoSteps"),
    MOOD(MoodWidget::class.java, "MoMood"),
    MONEY(MoneyWidget::class.java, "MoMoney");

    companion object {
        /**
         * Returns null if the id has no widget info, if the manager throws, or if the provider
         * class belongs to no entry.
         */
        fun of(ctx: Context, id: Int): Kind? {
            // Тип виджета определяется по имени класса его провайдера.
            val name = try {
                AppWidgetManager.getInstance(ctx).getAppWidgetInfo(id)?.provider?.className
            } catch (e: Exception) {
                null
            } ?: return null
            return values().firstOrNull { it.provider.name == name }
        }

        /**
         * Accepts either the enum name, such as HUB, or the JS name, such as MoHub; a null name
         * matches nothing.
         */
        fun byName(name: String?): Kind? =
            values().firstOrNull { it.name == name || it.jsName == name }
    }
}

/** Блоки, доступные виджету-хабу. */
val HUB_BLOCKS = listOf(
    "tasks", "habits", "events", "water", "steps", "quote", "buttons",
    "mood", "food", "money", "pomodoro", "weather"
)

/** Блоки хаба по умолчанию: задачи, привычки, события, кнопки. */
val HUB_DEFAULT = listOf("tasks", "habits", "events", "buttons")
