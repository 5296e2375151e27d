package ru.bravodex.widgets

class TasksWidget : MoWidget(Kind.TASKS)
