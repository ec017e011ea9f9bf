package com.calldorado.ads.dfp

import android.content.Context
import com.calldorado.base.loaders.AdLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.CalldoradoAdsError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class DfpAdListener(var context: Context, var loader: AdLoader) : AdListener() {

    companion object {
        private const val TAG = "7.0_DfpAdListener"
    }

    /**
     * Set when a click is reported or the ad closes, and cleared on the next impression. While it
     * is set, onAdOpened does not report a click.
     */
    private var sameAdCheck = false

    override fun onAdLoaded() {
        CLog.d(TAG, "onAdLoaded")
        try {
            // Callbacks that arrive after the loader is destroyed are dropped, so its listener is
            // never notified.
            if (loader.isDestroyed()) {
                return
            }
            loader.listener.onAdLoaderSuccess(loader, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        CLog.d(TAG, "onAdFailedToLoad")
        try {
            if (loader.isDestroyed()) return
            // Per-adapter errors are only logged. The listener receives only the top-level error.
            adError.responseInfo?.adapterResponses?.apply {
                forEach {
                    CLog.d(
                        TAG, "onAdFailedToLoad: " +
                                "Adapter = ${it.adapterClassName}" +
                                ", error = ${it.adError?.message}"
                    )
                }
            }
            loader.listener.onAdLoaderFailed(
                loader,
                CalldoradoAdsError(
                    adError.code,
                    adError.message,
                    adError.domain,
                    "dfp",
                    loader.adProfileModel.adUnit
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdClicked() {
        CLog.d(TAG, "onAdClicked")
        try {
            if (loader.isDestroyed()) {
                return
            }
            // The open that follows this click is the same tap, so it is not reported again.
            sameAdCheck = true
            loader.eventListener?.onAdClicked(loader)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdOpened() {
        CLog.d(TAG, "onAdOpened")
        try {
            if (loader.isDestroyed()) {
                return
            }
            // An open counts as a click unless a click was reported or the ad was closed since the
            // last impression.
            if (!sameAdCheck) onAdClicked()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdClosed() {
        CLog.d(TAG, "onAdClosed")
        sameAdCheck = true
    }

    override fun onAdImpression() {
        CLog.d(TAG, "onAdImpression")
        try {
            // A new impression turns click reporting from onAdOpened back on.
            sameAdCheck = false
            loader.eventListener?.onAdImpression()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
