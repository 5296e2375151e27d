package ru.bravodex.widgets

import android.app.Activity

/** Настройки виджета. */
class ConfigActivity : Activity()
