/*
 * Loads one Ad Manager banner for an ad profile and reports the outcome to the finished-listener.
 * loadAd builds the view on the main dispatcher, attaches the shared AdListener object and starts
 * a request. The listener's callbacks then report success or failure to `listener` and forward
 * clicks, closes and impressions to `eventListener`. mIsDestroyed is set by destroy and cleared by
 * loadAd, and most callbacks return early while it is set. getAdView and getNetworkResponse read
 * dfpAdView, which stays null until the coroutine in loadAd has run.
 */
package com.calldorado.ads.dfp

import android.content.Context
import android.view.ViewGroup
import com.calldorado.base.AdsUtils
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import com.calldorado.base.models.debug.AdDebugLog
import com.calldorado.base.models.debug.AdDebugResponse
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DFPBannerLoader(
        context: Context,
        adProfileModel: AdProfileModel,
        listener: OnAdLoaderFinishedListener
) : BannerLoader(context, listener, adProfileModel) {

    /**
     * Set by destroy and cleared by loadAd; the listener checks it so that a load result or click
     * arriving after destroy is dropped instead of reported.
     */
    private var mIsDestroyed: Boolean = false

    companion object {
        private const val TAG = "7.0_DFPBannerLoader"
    }

    var dfpAdView: AdManagerAdView? = null

    /**
     * A single listener instance is reused for every load, so clickReported carries over between
     * loadAd calls on the same loader.
     */
    private val dfpListener = object : AdListener() {

        // Keeps onAdClicked to at most one call to eventListener per listener instance, even when
        // onAdOpened and onAdClicked both fire.
        private var clickReported = false

        override fun onAdClosed() {
            CLog.d(TAG, "onAdClosed")
            if (eventListener != null) {
                eventListener?.onBannerAdClosed()
            }
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            try {
                CLog.d(TAG, "onAdFailedToLoad")
                if (mIsDestroyed) return

                // Joins code, message and response info with "###" separators; for example, code 3
                // gives "3###<message>###<info>".
                val strMessage = "${loadAdError.code}###${loadAdError.message}###${loadAdError.responseInfo}"

                listener.onAdLoaderFailed(
                    this@DFPBannerLoader, CalldoradoAdsError(
                        loadAdError.code,
                        strMessage,
                        loadAdError.domain,
                        "dfp",
                        adProfileModel.adUnit
                    )
                )
            } catch (e: Exception) {
                // Fallback if building the error report throws; it reports a generic code 1 error
                // that carries the exception message.
                if (mIsDestroyed) return

                listener.onAdLoaderFailed(
                    this@DFPBannerLoader, CalldoradoAdsError(
                        1,
                        "onAdLoaderFailed Exception ${e.message}", "dfp",
                        "dfp", adProfileModel.adUnit
                    )
                )
            }
        }

        override fun onAdOpened() {
            CLog.d(TAG, "onAdOpened")
            if (mIsDestroyed) return
            // An open that was not preceded by a click is reported as a click
            if (!clickReported) {
                // Routed through onAdClicked so its destroy check and clickReported flag apply the
                // same way.
                onAdClicked()
            }
        }

        override fun onAdLoaded() {
            CLog.d(TAG, "onAdLoaded")
            if (mIsDestroyed) return
            // Success is reported only while a view exists to hand out through getAdView;
            // otherwise the load is reported as a code 1 failure.
            if (dfpAdView != null) {
                listener.onAdLoaderSuccess(this@DFPBannerLoader, "")
            } else {
                listener.onAdLoaderFailed(
                    this@DFPBannerLoader, CalldoradoAdsError(
                        1, "onAdLoaded had dfpAdView = null", "dfp",
                        "dfp", adProfileModel.adUnit
                    )
                )
            }
        }

        override fun onAdClicked() {
            CLog.d(TAG, "onAdClicked")
            if (mIsDestroyed) return

            if (eventListener != null && !clickReported) {
                clickReported = true
                eventListener?.onAdClicked(this@DFPBannerLoader)
            }
        }

        override fun onAdImpression() {
            try {
                CLog.d(TAG, "onAdImpression")
                eventListener?.onAdImpression()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun isDestroyed(): Boolean {
        return mIsDestroyed
    }

    /**
     * Holds one AD_LOADED entry once dfpAdView has been created and an empty list before that; it
     * checks that the view exists, not that a load succeeded.
     */
    override fun getNetworkResponse(): AdDebugLog {
        return AdDebugLog(adProfileModel.adUnit, "DFP banner", "DFP",
                when (dfpAdView) {
                    null -> listOf()
                    else -> listOf(AdDebugResponse("AD_LOADED", "DFP-Banner", false, null, null))
                }
        )
    }

    override fun loadAd() {
        CLog.d(TAG, "loadAd")
        // Reset so that a loader reused after destroy reports results again.
        mIsDestroyed = false

        try {
            // Creation and loading run on the main dispatcher, so loadAd returns before dfpAdView
            // exists and getAdView may return null until this block has run.
            CoroutineScope(Dispatchers.Main).launch {
                dfpAdView = AdManagerAdView(context)
                // Test devices use the fixed test unit instead of the profile's ad unit.
                dfpAdView?.adUnitId =
                    if (AdsUtils.isTestDevice())
                        "/6499/example/banner"
                    else adProfileModel.adUnit
                dfpAdView?.setAdSizes(getDfpAdSize(adProfileModel))
                // The listener is attached before loadAd so that no callback is missed.
                dfpAdView?.adListener = dfpListener

                val adRequest = AdManagerAdRequest.Builder().build()
                dfpAdView?.loadAd(adRequest)
            }

        } catch (e: Exception) {
            // Covers only failures in starting the coroutine; exceptions thrown inside the
            // launched block do not reach this handler.
            e.printStackTrace()
            listener.onAdLoaderFailed(
                this@DFPBannerLoader, CalldoradoAdsError(
                    exception = e.message,
                    adNetworkName = "dfp",
                    adUnit = adProfileModel.adUnit
                )
            )
        }
    }

    override fun destroy() {
        CLog.d(TAG, "destroy")
        // Set at once so that callbacks arriving before the posted destroy runs are ignored.
        mIsDestroyed = true
        // The view is destroyed on the main dispatcher, the same one it was created on.
        CoroutineScope(Dispatchers.Main).launch {
            dfpAdView?.destroy()
        }

    }

    override fun getAdView(): ViewGroup? {
        CLog.d(TAG, "getAdView")

        return dfpAdView
    }

    /**
     * Always returns false; no separate show step happens in this loader.
     */
    override fun showAd(): Boolean {
        return false
    }

    override fun getReward(): String? {
        return null
    }
}
