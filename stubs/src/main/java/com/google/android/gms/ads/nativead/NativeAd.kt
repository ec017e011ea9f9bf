/*
 * Stand-in for the Google Mobile Ads SDK's native ads, which no registry here serves: only the
 * members that dfp calls. A native ad carries plain placeholder assets; its view reports an
 * impression when it is shown and a click when an asset view is clicked.
 */
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.ResponseInfo

class MediaContent(val mainImage: Drawable?, val aspectRatio: Float)

class NativeAd internal constructor(adUnitId: String, internal val adListener: AdListener?) {
    val headline: String? = "Ad for $adUnitId"
    val advertiser: String? = "Advertiser"
    val body: String? = "Placeholder body of the ad served for $adUnitId"
    val callToAction: String? = "Open"
    val mediaContent: MediaContent? = MediaContent(ColorDrawable(Color.LTGRAY), 16f / 9f)
    /**
     * This always names the AdMob adapter, whereas the real info names whichever adapter served
     * the ad.
     */
    val responseInfo: ResponseInfo? = ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter", emptyList())

    /**
     * This does nothing here, whereas the real destroy releases the ad's resources.
     */
    fun destroy() {}

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        /**
         * Both setters ignore their value, whereas the real builder records it.
         */
        fun setAdChoicesPlacement(adChoicesPlacement: Int) = this
        fun setMediaAspectRatio(mediaAspectRatio: Int) = this
        fun build() = NativeAdOptions()
    }

    companion object {
        const val ADCHOICES_TOP_LEFT = 0
        const val NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE = 2
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaContent: MediaContent? = null
        set(value) {
            field = value
            background = value?.mainImage
        }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var advertiserView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var mediaView: MediaView? = null
    private var mNativeAd: NativeAd? = null
    private var mImpressionReported = false

    fun setNativeAd(nativeAd: NativeAd) {
        mNativeAd = nativeAd
        listOf(headlineView, advertiserView, bodyView, callToActionView, mediaView).forEach {
            it?.setOnClickListener { nativeAd.adListener?.onAdClicked() }
        }
        reportImpressionIfShown()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reportImpressionIfShown()
    }

    private fun reportImpressionIfShown() {
        if (mNativeAd != null && isAttachedToWindow && !mImpressionReported) {
            mImpressionReported = true
            mNativeAd?.adListener?.onAdImpression()
        }
    }
}
