/*
 * Declares a widget class that hands Kind.MONEY to the MoWidget constructor.
 */
package ru.bravodex.widgets

class MoneyWidget : MoWidget(Kind.MONEY)
