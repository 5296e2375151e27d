// Stand-in for React Native: only the members that JsJobService calls. There is no JS engine here.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base)
