// Stand-in for React Native: only the members that JsJobService calls. There is no JS engine here.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

fun interface ReactInstanceEventListener {
    fun onReactContextInitialized(context: ReactContext)
}
