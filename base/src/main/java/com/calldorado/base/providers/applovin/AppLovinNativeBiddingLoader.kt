/*
 * Loads AppLovin MAX native ads. load() creates a MaxNativeAdLoader and routes its load, failure
 * and click events into the shared base's handlers. When a host view matches the profile's zone,
 * the ad loads into that bound view. On load, the ad, its view and its aspect ratio are kept and
 * the colours applied before success is reported, so the view is already styled when the owner
 * takes it through getAdView().
 */
package com.calldorado.base.providers.applovin

import android.content.Context
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CustomAppLovinNativeAdsView
import com.calldorado.base.repository.AdProfilesRepository

/**
 * Lays the native ad out in the host's layout for the profile's zone, else in the SDK's template,
 * in the colours the host set for that zone.
 */
class AppLovinNativeBiddingLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel,
    private val customViewList: List<CustomAppLovinNativeAdsView>
) : AppLovinBiddingLoader(context, listener, adProfileModel) {

    /** The ad's media aspect ratio; blank until known. */
    var aspectRatio: String = ""
        private set

    private var mNativeAdLoader: MaxNativeAdLoader? = null
    private var mNativeAd: MaxAd? = null
    private var mNativeAdView: MaxNativeAdView? = null

    override fun load() {
        val nativeAdLoader = MaxNativeAdLoader(adProfileModel.adUnit, context)
        nativeAdLoader.setRevenueListener(this)
        nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener {
            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                mNativeAd = ad
                mNativeAdView = nativeAdView
                // A ratio of 16/9 becomes "1.7777778"; a zero, negative or missing ratio leaves
                // the string blank.
                aspectRatio = ad.nativeAd?.mediaContentAspectRatio?.takeIf { it > 0 }?.toString() ?: ""
                nativeAdView?.let { applyCustomColors(it) }
                // This goes through the base's onAdLoaded, so a loader destroyed in the meantime
                // reports nothing.
                onAdLoaded(ad)
            }

            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) = onAdLoadFailed(adUnitId, error)

            override fun onNativeAdClicked(ad: MaxAd) = onAdClicked(ad)
        })
        mNativeAdLoader = nativeAdLoader
        // The first entry whose zoneName equals the profile's zone wins. A profile whose zone was
        // never set matches only an entry with an empty zoneName.
        val customView = customViewList.firstOrNull { it.zoneName == adProfileModel.zone }
        if (customView == null) {
            nativeAdLoader.loadAd()
        } else {
            val binder = MaxNativeAdViewBinder(
                customView.layout, customView.title, customView.body, customView.mediaContent,
                customView.callToAction, customView.icon, customView.options
            )
            nativeAdLoader.loadAd(MaxNativeAdView(binder, context))
        }
    }

    private fun applyCustomColors(nativeAdView: MaxNativeAdView) {
        // A fresh repository still reads the shared colour map. A zone with no entry keeps the
        // view's own colours.
        val colors = AdProfilesRepository().customColorList[adProfileModel.zone] ?: return
        nativeAdView.setBackgroundColor(colors.backgroundColor)
        nativeAdView.titleTextView?.setTextColor(colors.titleColor)
        nativeAdView.bodyTextView?.setTextColor(colors.bodyColor)
        nativeAdView.callToActionButton?.setBackgroundColor(colors.callToActionColor)
        nativeAdView.callToActionButton?.setTextColor(colors.callToActionTextColor)
    }

    // A native ad pays its revenue when it is shown, which is its impression.
    override fun onAdRevenuePaid(ad: MaxAd) {
        super.onAdRevenuePaid(ad)
        eventListener?.onAdImpression()
    }

    override fun getAdView(): ViewGroup? = mNativeAdView

    override fun release() {
        // Nothing is destroyed when no ad has loaded.
        mNativeAd?.let { mNativeAdLoader?.destroy(it) }
    }
}
