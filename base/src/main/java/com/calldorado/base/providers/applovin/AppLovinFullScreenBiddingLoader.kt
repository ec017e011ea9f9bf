/*
 * createAd() supplies the concrete MAX full-screen ad. load() wires it to this loader's ad and
 * revenue listeners before loading, then keeps it for showAd() and release(). showAd() returns
 * false without showing when the context is not an Activity or the ad is missing or not yet ready,
 * and returns true once it has asked the SDK to show.
 */
package com.calldorado.base.providers.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.ads.MaxFullscreenAd
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.models.AdProfileModel

/**
 * An AppLovin full-screen ad, shown from an Activity context by showAd().
 */
abstract class AppLovinFullScreenBiddingLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : AppLovinBiddingLoader(context, listener, adProfileModel) {

    private var mAd: MaxFullscreenAd? = null

    protected abstract fun createAd(): MaxFullscreenAd

    override fun load() {
        val ad = createAd()
        ad.setListener(this)
        ad.setRevenueListener(this)
        mAd = ad
        ad.loadAd()
    }

    override fun showAd(): Boolean {
        val activity = context as? Activity ?: return false
        val ad = mAd?.takeIf { it.isReady } ?: return false
        ad.showAd(activity)
        return true
    }

    override fun release() {
        mAd?.destroy()
    }
}
