/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * dfp calls. No ad server is reached (see StubAdServer).
 */
package com.google.android.gms.ads

import android.app.Activity

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "AdError(code=$code, message=$message, domain=$domain)"
}

class LoadAdError(code: Int, message: String, domain: String, val responseInfo: ResponseInfo?) :
    AdError(code, message, domain)

class ResponseInfo(val mediationAdapterClassName: String?, val adapterResponses: List<AdapterResponseInfo>)

class AdapterResponseInfo(val adapterClassName: String, val adError: AdError?)

abstract class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdLoaded() {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

/** A loaded full-screen ad: showing it reports shown, impression and dismissed. */
abstract class FullScreenAd internal constructor(val adUnitId: String) {
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    /**
     * All three callbacks fire at once, whereas the real SDK reports dismissal only when the user
     * closes the ad.
     */
    fun show(activity: Activity) {
        callback?.onAdShowedFullScreenContent()
        callback?.onAdImpression()
        callback?.onAdDismissedFullScreenContent()
    }
}
