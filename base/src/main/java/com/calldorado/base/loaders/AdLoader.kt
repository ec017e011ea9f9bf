/*
 * Every ad loader extends this base. The owner calls loadAd(), and the loader reports success or
 * failure to listener. The owner then either embeds getAdView(), wrapped by getCAdView(), or calls
 * showAd() for full-screen formats, and ends with destroy(). adKey and adProviderName are read
 * straight from the profile.
 */
package com.calldorado.base.loaders

import android.content.Context
import android.view.ViewGroup
import com.calldorado.base.listeners.BannerListener
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.debug.AdDebugLog
import com.calldorado.base.views.CAdView

/**
 * Loads one profile's ad: the result goes to listener, the shown ad's events to eventListener.
 */
abstract class AdLoader(
    val context: Context,
    val listener: OnAdLoaderFinishedListener,
    val adProfileModel: AdProfileModel
) {
    /**
     * The runtime subclass's simple name, such as "DFPInterstitialLoader", used as the log tag.
     */
    val tag: String = javaClass.simpleName

    var eventListener: BannerListener? = null

    val adKey: String
        get() = adProfileModel.adUnit

    val adProviderName: String
        get() = adProfileModel.provider

    abstract fun loadAd()

    abstract fun destroy()

    /** The loaded ad's view; null for full-screen ads, which showAd() shows. */
    abstract fun getAdView(): ViewGroup?

    abstract fun showAd(): Boolean

    abstract fun getReward(): String?

    abstract fun isDestroyed(): Boolean

    open fun getNetworkResponse(): AdDebugLog? = null

    fun attachAdEventListener(bannerListener: BannerListener) {
        eventListener = bannerListener
    }

    /**
     * Each call builds a new CAdView, which takes the ad view away from any earlier wrapper.
     */
    fun getCAdView(): CAdView? = getAdView()?.let { CAdView(context, it) }
}
