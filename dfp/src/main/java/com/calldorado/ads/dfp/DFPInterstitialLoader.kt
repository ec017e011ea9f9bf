/*
 * Loads a Google Ad Manager interstitial. loadAd() starts the load on the main thread, the load
 * callback reports success or failure to listener, and showAd() displays the kept ad from an
 * Activity. One shared full-screen callback object forwards the shown ad's events to
 * eventListener. destroy() only sets the flag that the load callback checks.
 */
package com.calldorado.ads.dfp

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.calldorado.base.AdsUtils
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DFPInterstitialLoader(
    context: Context,
    loaderListener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) :
    BannerLoader(context, loaderListener, adProfileModel) {
    private var mInterstitialAd: AdManagerInterstitialAd? = null
    private var mIsDestroyed = false
    /**
     * Used in place of the profile's ad unit when AdsUtils reports a test device.
     */
    private val testKey = "/6499/example/interstitial"

    /**
     * Created once per loader and attached to each ad that loads.
     */
    private val fullScreenContentCallback = DFPAppOpenLoaderFullScreenContentCallback(this, adProfileModel)

    override fun loadAd() {
        CoroutineScope(Dispatchers.Main).launch {
            mIsDestroyed = false
            // The error reports below still name the profile's ad unit, even on a test device.
            val adUnit = if (AdsUtils.isTestDevice()) testKey else adProfileModel.adUnit

            AdManagerInterstitialAd.load(
                context, adUnit, AdManagerAdRequest.Builder().build(),
                object : AdManagerInterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                        CLog.d(tag, "Ad was loaded.")
                        // An ad that arrives after destroy() is reported as a failure.
                        if (mIsDestroyed) {
                            // Code 1, with "dfp" as both domain and network, marks this case; the
                            // ad is neither kept nor given the callback.
                            listener.onAdLoaderFailed(
                                this@DFPInterstitialLoader,
                                CalldoradoAdsError(
                                    1,
                                    "AdLoaderFailed, loader was destroyed before ad loaded",
                                    "dfp",
                                    "dfp",
                                    adProfileModel.adUnit
                                )
                            )
                            return
                        }
                        // The callback is set before success is reported, so an ad shown right
                        // after the report already forwards its events.
                        ad.setFullScreenContentCallback(fullScreenContentCallback)
                        mInterstitialAd = ad
                        listener.onAdLoaderSuccess(this@DFPInterstitialLoader, "no details on Interstitials")
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        CLog.d(tag, "onAdFailedToLoad: $loadAdError")
                        // The message joins code, message and response info with "###". For
                        // example, code 3 with "No fill." gives "3###No fill.###" followed by the
                        // response info.
                        listener.onAdLoaderFailed(
                            this@DFPInterstitialLoader,
                            CalldoradoAdsError(
                                loadAdError.code,
                                "${loadAdError.code}###${loadAdError.message}###${loadAdError.responseInfo}",
                                loadAdError.domain,
                                "dfp",
                                adProfileModel.adUnit
                            )
                        )
                    }
                })
        }
    }

    override fun getAdView(): ViewGroup? {
        return null
    }

    override fun destroy() {
        mIsDestroyed = true
    }

    /**
     * Shows the loaded ad; false when the context is not an Activity or no ad has loaded.
     */
    override fun showAd(): Boolean {
        val activity = context as? Activity ?: return false
        val interstitialAd = mInterstitialAd ?: return false
        interstitialAd.show(activity)
        return true
    }

    override fun getReward(): String? {
        return null
    }

    override fun isDestroyed(): Boolean {
        return mIsDestroyed
    }
}
