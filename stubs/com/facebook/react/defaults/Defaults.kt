// Stand-ins for React Native's defaults.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost

object DefaultNewArchitectureEntryPoint {
    var fabricEnabled = false

    /**
     * Only sets the flag; React Native also loads native libraries.
     */
    fun load() {
        fabricEnabled = true
    }
}

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
    open val isNewArchEnabled = false
    open val isHermesEnabled = false
}

open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, fabricEnabled: Boolean) :
    ReactActivityDelegate(activity, mainComponentName)
