/*
 * Sets up the React Native application. Its ReactNativeHost uses the autolinked package list, with
 * the new architecture and Hermes on and developer support off, and is wrapped by
 * ReactHostProvider. The ReactHost is built from that host. onCreate initialises native loading
 * and then forwards to ExpoLifecycle, and configuration changes are forwarded the same way.
 */
package com.caldato.na68

import android.app.Application
import android.content.res.Configuration

import integration.ExpoLifecycle
import integration.ReactHostProvider

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.PackageList
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost =
        ReactHostProvider(this, object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages
            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = true

            override val isHermesEnabled: Boolean = true

        })

    /**
     * A getter with no backing field, so ReactHostProvider.create runs on every read of reactHost
     * rather than once.
     */
    override val reactHost: ReactHost
        get() = ReactHostProvider.create(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()
        // SoLoader must be ready before the entry point loads its native library, so these two
        // calls keep this order.
        SoLoader.init(this, OpenSourceMergedSoMapping)
        // Load the native entry point for this app.
        DefaultNewArchitectureEntryPoint.load()
        ExpoLifecycle.onCreate(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ExpoLifecycle.onConfigurationChanged(this, newConfig)
    }
}
