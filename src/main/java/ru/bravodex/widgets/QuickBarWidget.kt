package ru.bravodex.widgets

/**
 * All behaviour comes from MoWidget; this only binds Kind.QUICK.
 */
class QuickBarWidget : MoWidget(Kind.QUICK)
