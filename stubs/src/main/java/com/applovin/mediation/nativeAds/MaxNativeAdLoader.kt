/*
 * Stand-in for the AppLovin MAX native ad classes, which no registry here serves: only the members
 * that the AppLovin native loader of the base package calls. A native ad carries plain placeholder
 * assets; laid out in the host's binder layout or in the stand-in's own template.
 */
package com.applovin.mediation.nativeAds

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.StubMaxServer

class MaxNativeAd(val title: String, val body: String, val callToAction: String, val mediaContentAspectRatio: Float)

class MaxNativeAdViewBinder(
    val layoutResourceId: Int,
    val titleTextViewId: Int,
    val bodyTextViewId: Int,
    val mediaContentViewGroupId: Int,
    val callToActionButtonId: Int,
    val iconImageViewId: Int,
    val optionsContentViewGroupId: Int
)

interface MaxNativeAdListener {
    fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd)
    fun onNativeAdLoadFailed(adUnitId: String, error: MaxError)
    fun onNativeAdClicked(ad: MaxAd)
}

/** The host's layout when a binder is given, else the stand-in's own template. */
class MaxNativeAdView(binder: MaxNativeAdViewBinder?, context: Context) : FrameLayout(context) {
    val titleTextView: TextView?
    val bodyTextView: TextView?
    val callToActionButton: Button?
    val mediaContentViewGroup: ViewGroup?
    private val mIconImageView: ImageView?
    private var mOnShown: (() -> Unit)? = null

    init {
        if (binder != null) {
            LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true)
            titleTextView = findViewById(binder.titleTextViewId)
            bodyTextView = findViewById(binder.bodyTextViewId)
            callToActionButton = findViewById(binder.callToActionButtonId)
            mediaContentViewGroup = findViewById(binder.mediaContentViewGroupId)
            mIconImageView = findViewById(binder.iconImageViewId)
        } else {
            titleTextView = TextView(context)
            bodyTextView = TextView(context)
            callToActionButton = Button(context)
            mediaContentViewGroup = FrameLayout(context)
            mIconImageView = null
            val template = LinearLayout(context)
            template.orientation = LinearLayout.VERTICAL
            listOf(titleTextView, mediaContentViewGroup, bodyTextView, callToActionButton).forEach { template.addView(it) }
            addView(template)
        }
    }

    internal fun render(ad: MaxAd, onClick: () -> Unit, onShown: () -> Unit) {
        val nativeAd = ad.nativeAd ?: return
        titleTextView?.text = nativeAd.title
        bodyTextView?.text = nativeAd.body
        callToActionButton?.text = nativeAd.callToAction
        callToActionButton?.setOnClickListener { onClick() }
        mediaContentViewGroup?.background = ColorDrawable(Color.LTGRAY)
        mIconImageView?.setImageDrawable(ColorDrawable(Color.DKGRAY))
        if (isAttachedToWindow) onShown() else mOnShown = onShown
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mOnShown?.invoke()
        mOnShown = null
    }
}

class MaxNativeAdLoader(val adUnitId: String, private val context: Context) {
    private var mListener: MaxNativeAdListener? = null
    private var mRevenueListener: MaxAdRevenueListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener?) {
        mListener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        mRevenueListener = listener
    }

    fun loadAd(nativeAdView: MaxNativeAdView? = null) {
        // Every ad gets these fixed placeholder assets and a 1200:628 media ratio, whereas the
        // real SDK fills them from the served ad.
        val nativeAd = MaxNativeAd("Ad for $adUnitId", "Placeholder body of the ad served for $adUnitId", "Install", 1200f / 628f)
        StubMaxServer.load(adUnitId, MaxAdFormat.NATIVE, { ad ->
            val view = nativeAdView ?: MaxNativeAdView(null, context)
            view.render(ad, { mListener?.onNativeAdClicked(ad) }, { mRevenueListener?.onAdRevenuePaid(ad) })
            mListener?.onNativeAdLoaded(view, ad)
        }, { mListener?.onNativeAdLoadFailed(adUnitId, it) }, nativeAd)
    }

    /**
     * The ad argument is ignored and only the listeners are dropped, whereas the real loader's
     * destroy frees that ad's resources.
     */
    fun destroy(ad: MaxAd) {
        mListener = null
        mRevenueListener = null
    }
}
