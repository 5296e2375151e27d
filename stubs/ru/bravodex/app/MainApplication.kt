// Stand-in for the host app's Application, part of the React Native stand-in: it gives the React
// host that JsJobService drives.
package ru.bravodex.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

class MainApplication : Application(), ReactApplication {
    override val reactHost: ReactHost by lazy { ReactHost(this) }
}
