/*
 * Hosts one zone's ad for ExampleRun. onCreate installs a printer for the module's events and
 * calls AdsAPI.init. requestAd calls AdsAPI.loadAd with a listener whose waterfall-success
 * callback hands the zone to showAd. showAd consumes the zone's ad and either adds its view to the
 * container or, when it has none, asks its loader to show it full screen. shown stays null until
 * one of those succeeds, which is what the test polls for.
 */
package com.calldorado.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.calldorado.ads.adsapi.AdsAPI
import com.calldorado.ads.adsapi.models.AdRequest
import com.calldorado.ads.adsapi.models.AdRequestInitStatus

/**
 * A host app's screen: it starts the ads module, asks for a zone's ad and shows it once the
 * zone's waterfall has succeeded.
 */
class ExampleActivity : Activity() {
    private lateinit var adContainer: FrameLayout

    /** What was shown, once an ad has been. */
    var shown: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adContainer = FrameLayout(this)
        setContentView(adContainer)
        AdsAPI.setSimpleEventsListener { event ->
            println("EVENT ${event["name"]} zone=${event["zone"]} provider=${event["provider"]} type=${event["type"]}")
        }
        AdsAPI.init(this)
    }

    fun requestAd(zone: String): AdRequestInitStatus? {
        return AdsAPI.loadAd(this, zone, "", true, object : AdsAPI.AdRequestListener {
            override fun onWaterfallSuccess(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
                super.onWaterfallSuccess(adRequest, mapPayload)
                // showAd adds views, so it runs on the UI thread whichever thread delivers the
                // callback.
                runOnUiThread { showAd(zone) }
            }
        })?.adRequestInitStatus
    }

    private fun showAd(zone: String) {
        val adRequest = AdsAPI.consumeAd(this, zone) ?: return
        val loader = adRequest.getAdLoader() ?: return
        val adView = adRequest.getAdView()
        if (adView != null) {
            adContainer.addView(adView)
            shown = "${loader.javaClass.simpleName} view ${adView.getChildAt(0).javaClass.simpleName} in the layout"
        } else if (loader.showAd()) {
            shown = "${loader.javaClass.simpleName} full-screen ad"
        }
    }
}
