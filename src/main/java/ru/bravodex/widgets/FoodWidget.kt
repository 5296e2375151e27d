package ru.bravodex.widgets

/**
 * All behaviour comes from MoWidget; this only binds Kind.FOOD.
 */
class FoodWidget : MoWidget(Kind.FOOD)
