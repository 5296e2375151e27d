package ru.bravodex.widgets

/** Виджет «Неделя». */
class WeekWidget : MoWidget(Kind.WEEK)
