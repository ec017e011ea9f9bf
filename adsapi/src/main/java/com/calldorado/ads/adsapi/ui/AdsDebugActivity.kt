/*
 * A debug Activity in which seven helper methods each send their message to CLog.d under TAG; only
 * prepareAd and loadAd are public.
 */
package com.calldorado.ads.adsapi.ui

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import com.calldorado.base.logging.CLog

class AdsDebugActivity : Activity() {
    /**
     * Built per instance from the class's simple name.
     */
    val TAG = AdsDebugActivity::class.simpleName
    private var adContainer: LinearLayout? = null

    /**
     * Only delegates to Activity.onCreate; no content view is set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    private fun useLiveAds() {
    }

    private fun callNumber() {
    }

    private fun setZoneRemoval(message: String) {
        CLog.d(TAG, message)
    }

    private fun setAppConfig(message: String) {
        CLog.d(TAG, message)
    }

    private fun disposeAd(message: String) {
        CLog.d(TAG, message)
    }

    private fun consumeAd(message: String) {
        CLog.d(TAG, message)
    }

    private fun setConfig(message: String) {
        CLog.d(TAG, message)
    }

    /**
     * Public, unlike the other logging helpers, so code holding the activity can call it.
     */
    fun prepareAd(message: String) {
        CLog.d(TAG, message)
    }

    fun loadAd(message: String) {
        CLog.d(TAG, message)
    }
}
