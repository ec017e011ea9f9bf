/*
 * Loads a banner through a Google Mobile Ads AdView for an ad profile, passing load callbacks to
 * DfpAdListener and building the request with getAdRequest. loadAd creates the view at once and
 * stores it in mAdView, then sets it up and loads it in a main-dispatcher coroutine. destroy marks
 * the loader destroyed and destroys the stored view on the main dispatcher.
 */
package com.calldorado.ads.dfp

import android.content.Context
import com.calldorado.base.AdsUtils
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import com.calldorado.base.models.debug.AdDebugLog
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DFPBiddingBannerLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : BannerLoader(context, listener, adProfileModel) {

    private var mAdView: AdView? = null
    /**
     * Ad unit used in place of the profile's unit when AdsUtils.isTestDevice() is true.
     */
    private val testKey = "/6499/example/banner"
    private var mIsDestroyed = false


    override fun isDestroyed(): Boolean {
        return mIsDestroyed
    }

    override fun getNetworkResponse(): AdDebugLog {
        // A fixed entry with no responses, whatever the load state.
        return AdDebugLog("DFP Bidding", "DFP Bidding", null, emptyList())
    }

    override fun loadAd() {
        mIsDestroyed = false

        // The view is created on the calling thread, outside the coroutine, so mAdView is set
        // before loadAd returns even though setup happens later.
        val adView = AdView(context)
        try {
            val adUnit = if (AdsUtils.isTestDevice()) testKey else adProfileModel.adUnit
            CoroutineScope(Dispatchers.Main).launch {
                adView.setAdSize(getDfpAdSize(adProfileModel))
                adView.adUnitId = adUnit

                // The listener and the request are both built with the view's own context.
                val localContext = adView.context
                adView.adListener = DfpAdListener(localContext, this@DFPBiddingBannerLoader)
                adView.loadAd(getAdRequest(localContext, adProfileModel))
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Reported with a null loader argument.
            listener.onAdLoaderFailed(null, CalldoradoAdsError(exception = e.message, adNetworkName = "dfp", adUnit = adProfileModel.adUnit))
        }
        // Assigned after the try block, so the view is kept even when the launch failed.
        mAdView = adView
    }

    override fun getAdView():AdView? {
        return mAdView
    }

    override fun showAd(): Boolean {
        return false
    }

    override fun getReward(): String? {
        return null
    }

    override fun destroy() {
        // Set before the posted destroy, so isDestroyed returns true at once.
        mIsDestroyed = true

        CoroutineScope(Dispatchers.Main).launch {
            mAdView?.destroy()
        }

    }
}
