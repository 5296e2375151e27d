/*
 * Declares a widget class that hands Kind.MONTH to the MoWidget constructor.
 */
package ru.bravodex.widgets

class MonthWidget : MoWidget(Kind.MONTH)
