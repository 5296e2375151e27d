package ru.bravodex.widgets

/**
 * All behaviour comes from MoWidget; this only binds Kind.POMODORO.
 */
class PomodoroWidget : MoWidget(Kind.POMODORO)
