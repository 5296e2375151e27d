/*
 * Declares the habits widget provider by passing Kind.HABITS to MoWidget.
 */
package ru.bravodex.widgets

class HabitsWidget : MoWidget(Kind.HABITS)
