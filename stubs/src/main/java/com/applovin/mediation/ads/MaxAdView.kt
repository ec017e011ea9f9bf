/*
 * Stand-in for the AppLovin MAX ad classes, which no registry here serves: only the members that
 * the AppLovin loaders of the base package call. Loads go through StubMaxServer.
 */
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.StubMaxServer

/** A banner: once loaded it shows a plain placeholder; shown, it reports displayed and revenue. */
class MaxAdView(val adUnitId: String, context: Context) : FrameLayout(context) {
    private var mListener: MaxAdListener? = null
    private var mRevenueListener: MaxAdRevenueListener? = null
    private var mAd: MaxAd? = null
    private var mDisplayReported = false

    init {
        setOnClickListener { mAd?.let { mListener?.onAdClicked(it) } }
    }

    fun setListener(listener: MaxAdListener?) {
        mListener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        mRevenueListener = listener
    }

    fun loadAd() {
        StubMaxServer.load(adUnitId, MaxAdFormat.BANNER, { ad ->
            mAd = ad
            minimumHeight = (50 * resources.displayMetrics.density).toInt()
            setBackgroundColor(Color.rgb(0, 150, 136))
            mListener?.onAdLoaded(ad)
            reportDisplayIfShown()
        }, { mListener?.onAdLoadFailed(adUnitId, it) })
    }

    fun destroy() {
        mListener = null
        mRevenueListener = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reportDisplayIfShown()
    }

    private fun reportDisplayIfShown() {
        val ad = mAd ?: return
        if (isAttachedToWindow && !mDisplayReported) {
            mDisplayReported = true
            mListener?.onAdDisplayed(ad)
            mRevenueListener?.onAdRevenuePaid(ad)
        }
    }
}

/** A full-screen ad: showing it reports displayed, revenue and hidden. */
abstract class MaxFullscreenAd internal constructor(val adUnitId: String, private val format: MaxAdFormat) {
    protected var mListener: MaxAdListener? = null
    private var mRevenueListener: MaxAdRevenueListener? = null
    private var mAd: MaxAd? = null

    val isReady: Boolean
        get() = mAd != null

    fun setListener(listener: MaxAdListener?) {
        mListener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        mRevenueListener = listener
    }

    fun loadAd() {
        StubMaxServer.load(adUnitId, format, { ad ->
            mAd = ad
            mListener?.onAdLoaded(ad)
        }, { mListener?.onAdLoadFailed(adUnitId, it) })
    }

    /**
     * Hidden is reported straight after displayed, whereas the real SDK reports it only once the
     * user closes the ad.
     */
    fun showAd(activity: Activity) {
        val ad = mAd ?: return
        mAd = null
        mListener?.onAdDisplayed(ad)
        mRevenueListener?.onAdRevenuePaid(ad)
        onShown(ad)
        mListener?.onAdHidden(ad)
    }

    protected open fun onShown(ad: MaxAd) {}

    fun destroy() {
        mListener = null
        mRevenueListener = null
    }
}

class MaxInterstitialAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL)

class MaxAppOpenAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId, MaxAdFormat.APP_OPEN)

/** Rewards one "coin" each time it is shown. */
class MaxRewardedAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED) {
    /**
     * Always rewards 1 "coin", whereas the real SDK takes the reward amount and label from the ad
     * unit's settings.
     */
    override fun onShown(ad: MaxAd) {
        (mListener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward(1, "coin"))
    }
}
