package ru.bravodex.widgets

import android.app.Activity

/** Выбор фильтра или списка для виджета. */
class PickerActivity : Activity()
