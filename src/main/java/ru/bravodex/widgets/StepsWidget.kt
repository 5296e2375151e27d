/*
 * Home-screen widget built on MoWidget with Kind.STEPS.
 */
package ru.bravodex.widgets

class StepsWidget : MoWidget(Kind.STEPS)
