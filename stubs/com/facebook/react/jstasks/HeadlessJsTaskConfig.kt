// Stand-in for React Native: only the members that JsJobService calls. There is no JS engine here.
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

/** A headless JS task: its registered key, its data, its timeout and whether it may run in the foreground. */
class HeadlessJsTaskConfig(
    val taskKey: String,
    val data: WritableMap,
    val timeout: Long,
    val isAllowedInForeground: Boolean,
)
