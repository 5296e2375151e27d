/*
 * Declares the hub widget provider by passing Kind.HUB to MoWidget.
 */
package ru.bravodex.widgets

class HubWidget : MoWidget(Kind.HUB)
