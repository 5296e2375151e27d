// Stand-in for React Native: only the members that JsJobService calls. There is no JS engine here.
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
    /** Runs [r] on the main thread: at once when already there, else posted to it. */
    @JvmStatic
    fun runOnUiThread(r: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run() else Handler(Looper.getMainLooper()).post(r)
    }
}
