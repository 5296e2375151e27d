package ru.bravodex.widgets

/**
 * All behaviour comes from MoWidget; this only binds Kind.NOTE.
 */
class NoteWidget : MoWidget(Kind.NOTE)
