// Stand-in for React Native: only the members that JsJobService calls. There is no JS engine here.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactContext

/**
 * The React host of the app: it has no context until [start] brings one up, then tells the
 * listeners.
 */
class ReactHost(private val app: Context) {
    var currentReactContext: ReactContext? = null
        private set
    private val listeners = ArrayList<ReactInstanceEventListener>()

    fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
        listeners.add(listener)
    }

    fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
        listeners.remove(listener)
    }

    fun start() {
        val context = currentReactContext ?: ReactContext(app).also { currentReactContext = it }
        ArrayList(listeners).forEach { it.onReactContextInitialized(context) }
    }
}
