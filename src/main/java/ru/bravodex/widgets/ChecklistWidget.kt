/*
 * Declares ChecklistWidget as a MoWidget fixed to Kind.CHECKLIST, adding no members.
 */
package ru.bravodex.widgets

class ChecklistWidget : MoWidget(Kind.CHECKLIST)
