package ru.bravodex.widgets

/** Виджет «Погода». */
class WeatherWidget : MoWidget(Kind.WEATHER)
