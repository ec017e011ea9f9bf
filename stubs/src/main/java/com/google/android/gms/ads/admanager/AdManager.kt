/*
 * Stand-in for the Google Mobile Ads SDK's Ad Manager classes, which no registry here serves: only
 * the members that dfp calls. Loads go through StubAdServer; no ad server is reached.
 */
package com.google.android.gms.ads.admanager

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.StubAdServer

class AdManagerAdRequest : AdRequest() {
    class Builder {
        fun build() = AdManagerAdRequest()
    }
}

class AdManagerAdView(context: Context) : BaseAdView(context) {
    fun setAdSizes(vararg adSizes: AdSize) {
        // Only the first size is kept, whereas the real view may serve an ad of any size in the
        // list.
        mAdSize = adSizes.first()
    }
}

abstract class AdManagerInterstitialAdLoadCallback : AdLoadCallback<AdManagerInterstitialAd>()

class AdManagerInterstitialAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    companion object {
        fun load(context: Context, adUnitId: String, adRequest: AdManagerAdRequest, callback: AdManagerInterstitialAdLoadCallback) {
            StubAdServer.load(adUnitId, { callback.onAdLoaded(AdManagerInterstitialAd(adUnitId)) }, callback::onAdFailedToLoad)
        }
    }
}
