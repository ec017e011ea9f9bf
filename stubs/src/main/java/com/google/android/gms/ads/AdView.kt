/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * dfp calls. No ad server is reached: a load succeeds for any ad unit and fails with
 * ERROR_CODE_INVALID_REQUEST for a blank one, its callback posted on the main thread.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

internal object StubAdServer {
    const val ERROR_CODE_INVALID_REQUEST = 1
    const val DOMAIN = "com.google.android.gms.ads"

    fun load(adUnitId: String?, onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isNullOrBlank()) {
                onFailed(LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit ID is blank", DOMAIN, null))
            } else {
                onLoaded()
            }
        }
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LARGE_BANNER = AdSize(320, 100)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
        @JvmField val FULL_BANNER = AdSize(468, 60)
        @JvmField val LEADERBOARD = AdSize(728, 90)
        @JvmField val SMART_BANNER = AdSize(-1, -2)
    }
}

open class AdRequest

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()

        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { this.testDeviceIds = testDeviceIds }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

/** Holds the configuration that later requests are made with. */
object MobileAds {
    private var requestConfiguration = RequestConfiguration.Builder().build()

    @JvmStatic
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
        this.requestConfiguration = requestConfiguration
    }
}

/**
 * A banner: once loaded it shows a plain placeholder of its size, reports an impression when it is
 * shown, and a click and an open when it is clicked.
 */
open class BaseAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    protected var mAdSize: AdSize = AdSize.SMART_BANNER
    private var mIsLoaded = false
    private var mImpressionReported = false

    init {
        // A tap records a click, then opens the ad's landing page.
        setOnClickListener {
            if (mIsLoaded) {
                adListener?.onAdClicked()
                adListener?.onAdOpened()
            }
        }
    }

    fun loadAd(adRequest: AdRequest) {
        // No request reaches Google's servers, so any non-blank ad unit loads, whereas the real
        // SDK can also fail for no fill or network errors.
        StubAdServer.load(adUnitId, {
            mIsLoaded = true
            val density = resources.displayMetrics.density
            minimumWidth = (mAdSize.width * density).toInt()
            minimumHeight = (mAdSize.height * density).toInt()
            setBackgroundColor(Color.rgb(66, 133, 244))
            adListener?.onAdLoaded()
            reportImpressionIfShown()
        }, { adListener?.onAdFailedToLoad(it) })
    }

    fun destroy() {
        adListener = null
        mIsLoaded = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reportImpressionIfShown()
    }

    private fun reportImpressionIfShown() {
        if (mIsLoaded && isAttachedToWindow && !mImpressionReported) {
            mImpressionReported = true
            adListener?.onAdImpression()
        }
    }
}

class AdView(context: Context) : BaseAdView(context) {
    fun setAdSize(adSize: AdSize) {
        mAdSize = adSize
    }
}

/** Loads native ads: the native listener gets the ad, then the ad listener hears onAdLoaded. */
class AdLoader private constructor(
    private val adUnitId: String,
    private val nativeAdListener: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    fun loadAd(adRequest: AdRequest) {
        StubAdServer.load(adUnitId, {
            nativeAdListener?.onNativeAdLoaded(NativeAd(adUnitId, adListener))
            adListener?.onAdLoaded()
        }, { adListener?.onAdFailedToLoad(it) })
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeAdListener = listener }

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        /**
         * The options are dropped, whereas the real builder applies them, such as AdChoices
         * placement and media aspect ratio, to the ads it loads.
         */
        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(adUnitId, nativeAdListener, adListener)
    }
}
