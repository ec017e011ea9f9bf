/*
 * Loads a portrait app-open ad through the Google Mobile Ads SDK for one ad profile and reports
 * the outcome to the listener handed to the BannerLoader base. loadAd() starts the request on the
 * main dispatcher. The load callback checks the shared mIsDestroyed flag, which destroy() sets,
 * and checks whether the context is an Activity before it stores the ad and signals success.
 * showAd() then displays the stored ad in that Activity, so it depends on a successful load having
 * come first. Full-screen events go to a DFPAppOpenLoaderFullScreenContentCallback built with this
 * loader.
 */
package com.calldorado.ads.dfp

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DFPAppOpenLoader(
    context: Context,
    loaderListener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) :
    BannerLoader(context, loaderListener, adProfileModel) {
    /**
     * Set only in onAdLoaded, and only when the loader is not destroyed and the context is an
     * Activity; showAd() reads it, so a call to showAd() must follow such a success.
     */
    private lateinit var mAppOpenAd: AppOpenAd
    /**
     * Raised by destroy() and cleared by loadAd(); the load callback reads it to choose between
     * reporting success and reporting failure.
     */
    private var mIsDestroyed = false

    /**
     * One callback instance, made with this loader and the profile, is attached to every ad that
     * loads, even one that is then reported as a failure.
     */
    private val fullScreenContentCallback: DFPAppOpenLoaderFullScreenContentCallback = DFPAppOpenLoaderFullScreenContentCallback(this, adProfileModel)

    companion object {
        private const val TAG = "7.0_DFPAppOpenLoader"
    }

    override fun loadAd() {
        // The load is started on the main thread. The flag is reset first, so a loader that was
        // destroyed earlier can deliver a result again, and a destroy() after this call holds.
        mIsDestroyed = false
        CoroutineScope(Dispatchers.Main).launch {
            val adRequest = AdManagerAdRequest.Builder()
                .build()

            // Requests portrait orientation; the result reaches listener through one of the two
            // overrides below.
            AppOpenAd.load(
                context, adProfileModel.adUnit, adRequest,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(appOpenAd: AppOpenAd) {
                        // Called when an app open ad has loaded.
                        // Hang on to the app-open ad reference
                        // to show the ad once it's in the foreground.
                        CLog.d(tag, "Ad was loaded.")
                        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback)
                        // A destroy() that arrives while the request is in flight turns the loaded
                        // ad into a failure with code 1, and the ad is not kept.
                        if (!mIsDestroyed) {
                            // Showing needs an Activity, so a non-Activity context also ends as
                            // failure code 1 and leaves mAppOpenAd unset.
                            if (context is Activity) {
                                mAppOpenAd = appOpenAd
                                listener.onAdLoaderSuccess(this@DFPAppOpenLoader, "no details on AppOpens")
                            } else {
                                listener.onAdLoaderFailed(
                                    this@DFPAppOpenLoader,
                                    CalldoradoAdsError(
                                        1,
                                        "AdLoaderFailed, context is not an activity context, cant show AppOpen",
                                        "dfp",
                                        "dfp",
                                        adProfileModel.adUnit
                                    )
                                )
                            }
                        } else {
                            listener.onAdLoaderFailed(
                                this@DFPAppOpenLoader,
                                CalldoradoAdsError(
                                    1,
                                    "AdLoaderFailed, loader was destroyed before ad loaded",
                                    "dfp",
                                    "dfp",
                                    adProfileModel.adUnit
                                )
                            )
                        }
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        CLog.d(tag, "onAdFailedToLoad: $loadAdError")
                        // Joins code, message and response info with ###, e.g. code 3 with message
                        // "No fill" gives "3###No fill###" followed by the response info.
                        val strMessage =
                            "${loadAdError.code}###${loadAdError.message}###${loadAdError.responseInfo}"
                        listener.onAdLoaderFailed(
                            this@DFPAppOpenLoader,
                            CalldoradoAdsError(
                                loadAdError.code,
                                strMessage,
                                loadAdError.domain,
                                "dfp",
                                adProfileModel.adUnit
                            )
                        )
                    }
                })
        }
    }

    /**
     * An app-open ad is full-screen and has no view to embed, so callers get null.
     */
    override fun getAdView(): ViewGroup? {
        return null
    }


    /**
     * Only marks the loader: an ad already stored in mAppOpenAd is kept, and a load still in
     * flight reports failure when it returns.
     */
    override fun destroy() {
        mIsDestroyed = true
    }

    /**
     * Returns true whenever the context is an Activity, after calling show on the stored ad;
     * otherwise it returns false and shows nothing.
     */
    override fun showAd(): Boolean {
        if (context is Activity) {
            (context as? Activity)?.let {
                mAppOpenAd.show(it)
            }
            return true
        } else {
            return false
        }

    }

    override fun getReward(): String? {
        return null
    }

    override fun isDestroyed(): Boolean {
        return mIsDestroyed
    }
}
