/*
 * Loads a native ad through the Google Mobile Ads AdLoader and renders it into a LinearLayout that
 * callers get from getAdView(). loadAd() picks the ad unit and registers a DfpAdListener built
 * with this loader for ad events. It handles each delivered ad in one of two ways: if destroy()
 * has run in the meantime it destroys the ad, otherwise it stores the ad in mNativeAd and calls
 * buildNativeAd(). buildNativeAd() inflates a template, copies the ad's assets into its views,
 * hides views whose asset is missing and replaces the parent's content. showAd() returns false and
 * shows nothing; the ad appears only where mParent is attached.
 */
package com.calldorado.ads.dfp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.calldorado.base.AdsUtils
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.dfp.R
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DFPBiddingNativeLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) :
    BannerLoader(context, listener, adProfileModel) {
    /**
     * Each buildNativeAd() call empties and refills this container, and getAdView() returns this
     * same instance, so callers that attached it see later ads without fetching it again.
     */
    var mParent = LinearLayout(context)
    /**
     * Holds the most recently rendered ad; destroy() releases it on the main dispatcher.
     */
    var mNativeAd: NativeAd? = null
    private var mIsDestroyed = false
    /**
     * Used in place of the profile's ad unit whenever AdsUtils.isTestDevice() returns true.
     */
    private val testKey = "/6499/example/native"

    companion object {
        private const val DFP_MEDIATION = "com.google.ads.mediation.admob.AdMobAdapter"
    }

    override fun getAdView(): LinearLayout {
        return mParent
    }

    override fun showAd(): Boolean {
        return false
    }

    override fun getReward(): String? {
        return null
    }

    override fun loadAd() {
        mIsDestroyed = false
        val adUnit =  if (AdsUtils.isTestDevice()) testKey else adProfileModel.adUnit
        // Only the native-ad callback is handled here; other ad events go to the DfpAdListener
        // made with this loader, and the options ask for top-left AdChoices and landscape media.
        val builder = com.google.android.gms.ads.AdLoader.Builder(
            context,
            adUnit
        )
            .forNativeAd { unifiedNativeAd ->

                if (mIsDestroyed) {
                    // An ad that arrives after destroy() is released at once, never rendered and
                    // never stored in mNativeAd.
                    unifiedNativeAd.destroy()
                } else {
                    mNativeAd = unifiedNativeAd
                    buildNativeAd()
                }
            }
            .withAdListener(
                DfpAdListener(
                    context,
                    this@DFPBiddingNativeLoader
                )
            )
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                    .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
                    .build()
            )
        val adLoader = builder.build()

        // Each loadAd() call sends a fresh AdManagerAdRequest with no extra targeting.
        adLoader.loadAd(AdManagerAdRequest.Builder().build())
    }

    override fun isDestroyed(): Boolean {
        return mIsDestroyed
    }

    /**
     * The flag is raised at once so that a late forNativeAd callback discards its ad, while the
     * stored ad is destroyed on the main dispatcher.
     */
    override fun destroy() {
        mIsDestroyed = true
        CoroutineScope(Dispatchers.Main).launch {
            mNativeAd?.destroy()
        }

    }

    private fun buildNativeAd() {
        // Inflate a layout and add it to the parent ViewGroup.

        val adView: View = LayoutInflater.from(context)
            .inflate(R.layout.dfp_native_layout_template_1, null, false)
        val root = adView.findViewById<NativeAdView>(R.id.native_template_root)
        val titleView = adView.findViewById<TextView>(R.id.native_template_1_title_tv)
        titleView.text = mNativeAd?.headline
        root.headlineView = titleView

        val sponsoredView = adView.findViewById<TextView>(R.id.native_template_1_sponsored_tv)

        // The advertiser is optional: when it is null or empty, the sponsored label is hidden and
        // not registered with the NativeAdView.
        if (!mNativeAd?.advertiser.isNullOrEmpty()) {
            sponsoredView.text = mNativeAd?.advertiser
            root.advertiserView = sponsoredView

        } else {
            sponsoredView.visibility = View.GONE
        }

        val bodyView = adView.findViewById<TextView>(R.id.native_template_1_body_tv)
        bodyView.text = mNativeAd?.body
        root.bodyView = bodyView

        val ctaView = adView.findViewById<Button>(R.id.native_template_1_cta_btn)
        ctaView.text = mNativeAd?.callToAction
        root.callToActionView = ctaView

        val mediaView = adView.findViewById<MediaView>(R.id.native_template_1_media)
        // Without media content, the MediaView is hidden and left unregistered.
        mNativeAd?.mediaContent?.let {
            mediaView.mediaContent = it
            root.mediaView = mediaView
        } ?: kotlin.run {
            mediaView.visibility = View.GONE
        }

        // When the mediation adapter class name equals DFP_MEDIATION, the template's top spacer is
        // hidden; any other adapter, or missing response info, keeps the spacer.
        if (DFP_MEDIATION == mNativeAd?.responseInfo?.mediationAdapterClassName) {
            CLog.d(tag, "buildNativeLayout: DFP layout")
            val dfpLayout = adView.findViewById<View>(R.id.native_template_top_space_view)
            dfpLayout.visibility = View.GONE
        }

        // The ad is bound to root only after all of its asset views have been assigned.
        mNativeAd?.let {
            root.setNativeAd(it)
        }
        // Clearing first keeps at most one ad layout inside mParent across repeated loads.
        mParent.removeAllViews()
        mParent.addView(adView.rootView)
    }
}
