// Stand-in for React Native: only the members that JsJobService calls. There is no JS engine here.
package com.facebook.react.jstasks

interface HeadlessJsTaskEventListener {
    fun onHeadlessJsTaskStart(taskId: Int)
    fun onHeadlessJsTaskFinish(taskId: Int)
}
