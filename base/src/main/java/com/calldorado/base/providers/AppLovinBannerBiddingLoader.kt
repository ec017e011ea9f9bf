/*
 * Loads AppLovin MAX banners. load() creates a MaxAdView for the profile's ad unit, makes this
 * loader its ad and revenue listener, and starts loading; the shared base then reports the result.
 * getAdView() hands that view out for embedding, and release() destroys it.
 */
package com.calldorado.base.providers

import android.content.Context
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxAdView
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.providers.applovin.AppLovinBiddingLoader

class AppLovinBannerBiddingLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : AppLovinBiddingLoader(context, listener, adProfileModel) {

    private var mAdView: MaxAdView? = null

    override fun load() {
        val adView = MaxAdView(adProfileModel.adUnit, context)
        adView.setListener(this)
        adView.setRevenueListener(this)
        mAdView = adView
        adView.loadAd()
    }

    override fun getAdView(): ViewGroup? = mAdView

    override fun release() {
        mAdView?.destroy()
    }
}
