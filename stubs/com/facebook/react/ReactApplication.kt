// Stand-in for React Native: only the members that JsJobService calls. There is no JS engine here.
package com.facebook.react

/** The host app's Application gives the React host. */
interface ReactApplication {
    val reactHost: ReactHost?
}
