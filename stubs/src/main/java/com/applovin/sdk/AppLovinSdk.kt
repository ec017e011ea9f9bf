/*
 * Stand-in for the AppLovin SDK, which no registry here serves: only the members that the
 * AppLovin loaders of the base package call. Nothing is sent anywhere.
 */
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor() {
    /** Initialises the SDK; the listener is called on the main thread once it is ready. */
    fun initializeSdk(listener: SdkInitializationListener) {
        // The listener gets no argument here, unlike the real one, which receives an
        // AppLovinSdkConfiguration.
        Handler(Looper.getMainLooper()).post { listener.onSdkInitialized() }
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized()
    }

    companion object {
        private val instance = AppLovinSdk()

        fun getInstance(context: Context) = instance
    }
}

object AppLovinPrivacySettings {
    private var mHasUserConsent = false

    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
        mHasUserConsent = hasUserConsent
    }

    fun hasUserConsent(context: Context) = mHasUserConsent
}
