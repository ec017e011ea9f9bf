/*
 * Runs the dfp and dfp_open_bidding providers through AdsAPI. It covers each format reaching
 * SUCCESS, failover past a blank ad unit, a bidding native ad filled into its template, and
 * app-open ads refused without an activity. It also covers full-screen ads reporting impression
 * then close, a bidding banner tap counted once, and the test-device ad unit. tearDown clears the
 * process-wide test-device flag, which reset leaves alone.
 */
package com.calldorado.ads.adsapi

import android.app.Application
import android.view.View
import android.widget.TextView
import com.calldorado.ads.adsapi.AdsTestSupport.awaitFinished
import com.calldorado.ads.adsapi.AdsTestSupport.load
import com.calldorado.ads.adsapi.AdsTestSupport.names
import com.calldorado.ads.adsapi.AdsTestSupport.profile
import com.calldorado.ads.adsapi.AdsTestSupport.setConfig
import com.calldorado.ads.adsapi.ui.AdsDebugActivity
import com.calldorado.ads.dfp.DFPBannerLoader
import com.calldorado.base.listeners.BannerListener
import com.calldorado.dfp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DfpLoadersTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so only tests that need an activity context build one.
     */
    private val activity by lazy { Robolectric.buildActivity(AdsDebugActivity::class.java).setup().get() }

    @Before
    fun setUp() = AdsTestSupport.reset()

    @After
    fun tearDown() = AdsAPI.setIsTestDevice(false)

    @Test
    fun eachDfpTypeLoadsToSuccess() {
        val zones = listOf(
            "d_banner" to profile("dfp", "BANNER", "/1/banner", """"size":"MEDIUM_RECTANGLE""""),
            "d_inter" to profile("dfp", "INTERSTITIAL", "/1/inter"),
            "d_open" to profile("dfp", "APPOPEN", "/1/open"),
            "d_native" to profile("dfp_open_bidding", "NATIVE", "/1/native"),
            "d_bid_banner" to profile("dfp_open_bidding", "BANNER", "/1/bid")
        )
        // An activity context is needed here, since the app-open test below shows APPOPEN failing
        // from the application.
        setConfig(activity, *zones.map { it.first to listOf(it.second) }.toTypedArray())
        for ((zone, _) in zones) {
            // The zone name labels a failure.
            assertEquals(zone, WaterfallState.SUCCESS, load(activity, zone).awaitFinished().getWaterfallState())
        }
    }

    @Test
    fun blankAdUnitFailsOverToTheNextProfile() {
        setConfig(context, "d_blank" to listOf(profile("dfp", "BANNER", ""), profile("dfp", "BANNER", "/1/b")))
        val request = load(context, "d_blank").awaitFinished()

        assertEquals(WaterfallState.SUCCESS, request.getWaterfallState())
        // The blank first ad unit fails, so the ad comes from index 1.
        assertEquals(1, request.waterfallObj.currentIndex)
        val failed = AdsTestSupport.events.first { it["zone"] == "d_blank" && it["name"] == "cdo_ad_failed" }
        assertTrue(failed["waterfall_message"]!!.startsWith("1###"))
    }

    @Test
    fun biddingNativeAdIsLaidOutInTheTemplate() {
        setConfig(context, "d_layout" to listOf(profile("dfp_open_bidding", "NATIVE", "/1/native")))
        val adView = load(context, "d_layout").awaitFinished().getAdLoader()!!.getAdView()!!

        // The title and call to action come from the loaded ad, and the template's top spacer view
        // is hidden.
        assertEquals("Ad for /1/native", adView.findViewById<TextView>(R.id.native_template_1_title_tv).text)
        assertEquals("Open", adView.findViewById<TextView>(R.id.native_template_1_cta_btn).text)
        assertEquals(View.GONE, adView.findViewById<View>(R.id.native_template_top_space_view).visibility)
    }

    @Test
    fun appOpenAdFromANonActivityContextFails() {
        // context is the Application here, not an activity.
        setConfig(context, "d_open_app" to listOf(profile("dfp", "APPOPEN", "/1/open")))
        val request = load(context, "d_open_app").awaitFinished()

        assertEquals(WaterfallState.FAILED, request.getWaterfallState())
        // The message is passed as the assertion text so a failure shows what the waterfall
        // reported.
        assertTrue(request.waterfallObj.message, request.waterfallObj.message.contains("not an activity context"))
    }

    @Test
    fun shownFullScreenAdsReportImpressionAndClose() {
        setConfig(activity, "d_show_inter" to listOf(profile("dfp", "INTERSTITIAL", "/1/i")), "d_show_open" to listOf(profile("dfp", "APPOPEN", "/1/o")))
        for (zone in listOf("d_show_inter", "d_show_open")) {
            load(activity, zone).awaitFinished()
            // The listener is attached to the consumed request's loader before showAd.
            val loader = AdsAPI.consumeAd(activity, zone)!!.getAdLoader()!!
            val reported = mutableListOf<String>()
            loader.attachAdEventListener(object : BannerListener() {
                override fun onAdImpression() { reported.add("impression") }
                override fun onBannerAdClosed() { reported.add("closed") }
            })
            assertTrue(loader.showAd())
            // Compared right after showAd with no wait: both callbacks arrive during the call,
            // impression before close.
            assertEquals(zone, listOf("impression", "closed"), reported)
        }
    }

    @Test
    fun biddingBannerTapIsReportedAsOneClick() {
        setConfig(context, "d_bid_tap" to listOf(profile("dfp_open_bidding", "BANNER", "/1/bid")))
        val request = load(context, "d_bid_tap").awaitFinished()
        // The view is first taken through the consumed request; then the loader's view is clicked
        // once.
        AdsAPI.consumeAd(context, "d_bid_tap")!!.getAdView()
        request.getAdLoader()!!.getAdView()!!.performClick()

        // Exactly one cdo_ad_clicked for one performClick.
        assertEquals(1, names("d_bid_tap").count { it == "cdo_ad_clicked" })
    }

    @Test
    fun testDeviceAsksForTheTestAdUnit() {
        // Set before setConfig and load so the banner loader is created with the flag on.
        AdsAPI.setIsTestDevice(true)
        setConfig(context, "d_test" to listOf(profile("dfp", "BANNER", "/1/live")))
        val loader = load(context, "d_test").awaitFinished().getAdLoader() as DFPBannerLoader

        // The loader asks for this unit instead of the configured /1/live, and the waterfall still
        // reports success.
        assertEquals("/6499/example/banner", loader.dfpAdView!!.adUnitId)
        assertTrue("cdo_waterfall_success" in names("d_test"))
    }
}
