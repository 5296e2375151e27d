// Stand-in for the Expo modules runtime (expo-modules-core): only what BravodexWidgetsModule calls.
package expo.modules.kotlin

import android.content.Context

/** What the runtime hands a module: the React context, here any Android context. */
class AppContext(val reactContext: Context?)
