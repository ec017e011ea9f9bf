/*
 * Handles the interstitial format. This class only creates a MaxInterstitialAd for the profile's
 * ad unit; loading and showing come from the full-screen base.
 */
package com.calldorado.base.providers.applovin

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.models.AdProfileModel

class AppLovinInterstitialBiddingLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : AppLovinFullScreenBiddingLoader(context, listener, adProfileModel) {
    override fun createAd() = MaxInterstitialAd(adProfileModel.adUnit, context)
}
