// Stand-in for React Native: only the members that JsJobService calls. There is no JS engine here.
package com.facebook.react.bridge

/** A map handed to JS. */
class WritableMap : HashMap<String, Any?>() {
    fun putString(key: String, value: String?) {
        put(key, value)
    }
}

object Arguments {
    @JvmStatic
    fun createMap() = WritableMap()
}
