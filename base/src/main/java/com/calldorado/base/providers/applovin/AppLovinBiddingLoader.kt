/*
 * Shared base for the AppLovin MAX loaders. loadAd() moves to the main thread, passes on any
 * stored consent, starts the SDK and then calls the subclass's load(). The SDK's callbacks come
 * back to this class, which reports load results and revenue to listener and display events to
 * eventListener. mIsDestroyed is set by destroy() and cleared by loadAd(); while set, it stops
 * load() and the result reports.
 */
package com.calldorado.base.providers.applovin

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * What the AppLovin MAX loaders share: the user's consent and the SDK's start before each load,
 * the load result, the shown ad's events and its revenue.
 */
abstract class AppLovinBiddingLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : BannerLoader(context, listener, adProfileModel), MaxAdListener, MaxAdRevenueListener {

    private var mIsDestroyed = false

    /** Loads the ad of the loader's format, on the main thread once the SDK is initialised. */
    protected abstract fun load()

    /** Frees the SDK's ad, on the main thread. */
    protected abstract fun release()

    override fun loadAd() {
        // Cleared first, so a loader reused after destroy() loads and reports again.
        mIsDestroyed = false
        CoroutineScope(Dispatchers.Main).launch {
            // Only a choice the host stored through AdsAPI.setAllowPersonalizedAds is passed on.
            val prefs = context.getSharedPreferences("cdo_preferences", Context.MODE_PRIVATE)
            if (prefs.contains("shouldShowPersonalisedAds")) {
                AppLovinPrivacySettings.setHasUserConsent(prefs.getBoolean("shouldShowPersonalisedAds", false), context)
            }
            // For example, a start at 1,000 ms and an SDK callback at 1,350 ms report an
            // initTimeLng of 350.
            val initStartLng = System.currentTimeMillis()
            AppLovinSdk.getInstance(context).initializeSdk {
                listener.onAdLoaderInitialized(this@AppLovinBiddingLoader, adProviderName, System.currentTimeMillis() - initStartLng)
                // The init time is reported even when destroy() ran in the meantime, but load() is
                // then skipped.
                if (!mIsDestroyed) load()
            }
        }
    }

    override fun onAdLoaded(ad: MaxAd) {
        // The name of the network that served the ad becomes detailsStr.
        if (!mIsDestroyed) listener.onAdLoaderSuccess(this, ad.networkName)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        if (!mIsDestroyed) {
            // The error fields map in this order: code, message, "applovin" for both domain and
            // network, then the failed ad unit.
            listener.onAdLoaderFailed(this, CalldoradoAdsError(error.code, error.message, "applovin", "applovin", adUnitId))
        }
    }

    override fun onAdDisplayed(ad: MaxAd) {
        eventListener?.onAdImpression()
    }

    override fun onAdClicked(ad: MaxAd) {
        eventListener?.onAdClicked(this)
    }

    override fun onAdHidden(ad: MaxAd) {
        eventListener?.onBannerAdClosed()
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        // A null placement is passed as an empty string.
        listener.onAdRevenuePaid(this, ad.revenue, ad.placement ?: "")
        // The parameters of Firebase's ad_impression event
        val params = Bundle()
        params.putString("ad_platform", "appLovin")
        params.putString("ad_source", ad.networkName)
        params.putString("ad_format", ad.format.label)
        params.putString("ad_unit_name", ad.adUnitId)
        params.putDouble("value", ad.revenue)
        params.putString("currency", "USD")
        listener.onAdRevenueParams(this, params)
    }

    override fun destroy() {
        mIsDestroyed = true
        // The flag is set at once, so results that arrive before release() runs on the main thread
        // are already dropped.
        CoroutineScope(Dispatchers.Main).launch { release() }
    }

    override fun isDestroyed(): Boolean = mIsDestroyed

    /**
     * Defaults for formats without a view, a show step or a reward; subclasses override the ones
     * they support.
     */
    override fun getAdView(): ViewGroup? = null

    override fun showAd(): Boolean = false

    override fun getReward(): String? = null
}
