// Stand-in for React Native: only the members that JsJobService calls. There is no JS engine here.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import java.util.WeakHashMap

/**
 * Starts headless JS tasks of one React context. With no JS engine, a started task reports its
 * start and then its finish to the listeners, on the next turn of the main thread.
 */
class HeadlessJsTaskContext private constructor() {
    private val listeners = LinkedHashSet<HeadlessJsTaskEventListener>()
    private var lastId = 0

    /** The tasks started so far, for the host to read. */
    val started = ArrayList<HeadlessJsTaskConfig>()

    fun addTaskEventListener(listener: HeadlessJsTaskEventListener) {
        listeners.add(listener)
    }

    fun removeTaskEventListener(listener: HeadlessJsTaskEventListener) {
        listeners.remove(listener)
    }

    fun startTask(config: HeadlessJsTaskConfig): Int {
        val id = ++lastId
        started.add(config)
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            ArrayList(listeners).forEach { it.onHeadlessJsTaskStart(id) }
            ArrayList(listeners).forEach { it.onHeadlessJsTaskFinish(id) }
        }
        return id
    }

    companion object {
        private val contexts = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

        @JvmStatic
        fun getInstance(context: ReactContext): HeadlessJsTaskContext =
            synchronized(contexts) { contexts.getOrPut(context) { HeadlessJsTaskContext() } }
    }
}
