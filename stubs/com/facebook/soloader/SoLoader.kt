// Stand-in for SoLoader: no native library can load on this JVM.
package com.facebook.soloader

import android.content.Context

object SoLoader {
    /**
     * Loads nothing, unlike SoLoader, which loads native libraries.
     */
    fun init(context: Context, mapping: Any) = Unit
}
