/*
 * Declares a widget class that hands Kind.MOOD to the MoWidget constructor.
 */
package ru.bravodex.widgets

class MoodWidget : MoWidget(Kind.MOOD)
