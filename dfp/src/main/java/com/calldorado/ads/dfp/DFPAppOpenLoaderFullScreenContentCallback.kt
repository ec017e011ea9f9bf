/*
 * Maps Google Mobile Ads full-screen callbacks onto the loader's eventListener. Dismissal,
 * impression and click pass straight through. A show failure is wrapped as a one-element error
 * array tagged "dfp" with the profile's ad unit. Each call reads eventListener when it fires, so a
 * listener attached after loading still gets the events.
 */
package com.calldorado.ads.dfp

import com.calldorado.base.loaders.AdLoader
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Hands a shown full-screen ad's events to its loader's event listener.
 */
class DFPAppOpenLoaderFullScreenContentCallback(
    private val loader: AdLoader,
    private val adProfileModel: AdProfileModel
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        loader.eventListener?.onBannerAdClosed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        loader.eventListener?.onAdFailed(
            arrayOf(CalldoradoAdsError(adError.code, adError.message, adError.domain, "dfp", adProfileModel.adUnit))
        )
    }

    override fun onAdImpression() {
        loader.eventListener?.onAdImpression()
    }

    override fun onAdClicked() {
        loader.eventListener?.onAdClicked(loader)
    }
}
