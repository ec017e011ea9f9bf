/*
 * Stand-in for the AppLovin MAX mediation SDK, which no registry here serves: only the members that
 * the AppLovin loaders of the base package call. No ad server is reached: a load succeeds for any
 * ad unit and fails for a blank one, its callback posted on the main thread. Each shown ad pays
 * the stand-in's flat revenue.
 */
package com.applovin.mediation

import android.os.Handler
import android.os.Looper
import com.applovin.mediation.nativeAds.MaxNativeAd

class MaxAdFormat private constructor(val label: String) {
    companion object {
        @JvmField val BANNER = MaxAdFormat("BANNER")
        @JvmField val INTERSTITIAL = MaxAdFormat("INTER")
        @JvmField val REWARDED = MaxAdFormat("REWARDED")
        @JvmField val APP_OPEN = MaxAdFormat("APPOPEN")
        @JvmField val NATIVE = MaxAdFormat("NATIVE")
    }
}

class MaxAd internal constructor(val adUnitId: String, val format: MaxAdFormat, val nativeAd: MaxNativeAd? = null) {
    val networkName = "AppLovin"
    /**
     * Every ad pays this fixed 0.001, and networkName is always AppLovin, whereas the real SDK
     * reports each impression's own estimated revenue and serving network.
     */
    val revenue = FLAT_REVENUE
    val placement: String? = null

    private companion object {
        const val FLAT_REVENUE = 0.001
    }
}

class MaxError(val code: Int, val message: String)

class MaxReward(val amount: Int, val label: String)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}

internal object StubMaxServer {
    const val ERROR_CODE_INVALID_AD_UNIT = -1

    fun load(adUnitId: String, format: MaxAdFormat, onLoaded: (MaxAd) -> Unit, onFailed: (MaxError) -> Unit, nativeAd: MaxNativeAd? = null) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isBlank()) onFailed(MaxError(ERROR_CODE_INVALID_AD_UNIT, "The ad unit ID is blank"))
            else onLoaded(MaxAd(adUnitId, format, nativeAd))
        }
    }
}
