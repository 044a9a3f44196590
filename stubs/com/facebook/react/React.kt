// Stand-ins for React Native's core types: no JavaScript runs on this JVM.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.view.View

interface ReactPackage

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost
}

abstract class ReactNativeHost(application: Application) {
    abstract fun getPackages(): List<ReactPackage>
    open fun getJSMainModuleName() = "index.android"
    abstract fun getUseDeveloperSupport(): Boolean
    open fun getJSBundleFile(): String? = null
}

class PackageList(host: ReactNativeHost) {
    val packages = listOf<ReactPackage>()
}

class ReactHost(reactNativeHost: ReactNativeHost) {
    var configuration: Configuration? = null

    fun onConfigurationChanged(newConfig: Configuration) {
        configuration = newConfig
    }
}

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
    /**
     * Shows a blank view tagged with the component name; React Native would start the JavaScript
     * app here.
     */
    open fun onCreate(savedInstanceState: Bundle?) = activity.setContentView(View(activity).apply { tag = mainComponentName })
}
