/*
 * Loaders call these callbacks through AdLoader.eventListener when the shown ad is clicked, fails,
 * is seen, is closed or is loaded.
 */
package com.calldorado.base.listeners

import com.calldorado.ads.adsapi.CBannerAdView
import com.calldorado.base.loaders.AdLoader
import com.calldorado.base.models.CalldoradoAdsError

/**
 * The events of a shown ad, reported by its loader. Each does nothing unless overridden.
 */
abstract class BannerListener : AbstractListener() {
    /**
     * This form passes the loader whose ad was clicked. The AppLovin and DFP loaders call it
     * rather than the no-argument form.
     */
    open fun onAdClicked(adLoader: AdLoader) {}

    open fun onAdClicked() {}

    open fun onAdFailed(errors: Array<out CalldoradoAdsError>?) {}

    open fun onAdImpression() {}

    open fun onBannerAdClosed() {}

    open fun onBannerAdLoaded(adView: CBannerAdView?) {}
}
