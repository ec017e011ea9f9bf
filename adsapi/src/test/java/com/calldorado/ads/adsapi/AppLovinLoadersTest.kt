/*
 * Runs the applovin provider through AdsAPI. It covers every ad format loading to SUCCESS,
 * failover past a blank ad unit, and native ads built into a zone's custom layout and colours. It
 * also covers a shown rewarded ad's events and stat broadcast, and the personalised-ads choice
 * reaching the SDK's consent setting. The custom view list is process-wide state that reset leaves
 * alone, so tearDown empties it after each test.
 */
package com.calldorado.ads.adsapi

import android.app.Application
import android.graphics.Color
import android.widget.TextView
import com.applovin.sdk.AppLovinPrivacySettings
import com.calldorado.ads.adsapi.AdsTestSupport.awaitFinished
import com.calldorado.ads.adsapi.AdsTestSupport.load
import com.calldorado.ads.adsapi.AdsTestSupport.names
import com.calldorado.ads.adsapi.AdsTestSupport.profile
import com.calldorado.ads.adsapi.AdsTestSupport.setConfig
import com.calldorado.ads.adsapi.models.CustomAdView
import com.calldorado.ads.adsapi.ui.AdsDebugActivity
import com.calldorado.base.NativeAdCustomColor
import com.calldorado.base.logging.FirebaseStatBroadcast
import com.calldorado.base.providers.applovin.AppLovinNativeBiddingLoader
import com.calldorado.dfp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLovinLoadersTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so tests that only need the application context never build the activity.
     */
    private val activity by lazy { Robolectric.buildActivity(AdsDebugActivity::class.java).setup().get() }

    @Before
    fun setUp() = AdsTestSupport.reset()

    @After
    fun tearDown() = AdsAPI.setCustomViewList(emptyList())

    @Test
    fun eachFormatLoadsToSuccessOnceTheProviderIsInitialised() {
        val types = listOf("NATIVE", "BANNER", "INTERSTITIAL", "REWARDED", "APPOPEN")
        // One zone per format, e.g. zone al_BANNER with ad unit al-BANNER.
        setConfig(activity, *types.map { "al_$it" to listOf(profile("applovin", it, "al-$it")) }.toTypedArray())
        for (type in types) {
            assertEquals(type, WaterfallState.SUCCESS, load(activity, "al_$type").awaitFinished().getWaterfallState())
            // The format name labels a failure.
            assertTrue(type, "cdo_ad_provider_initialized" in names("al_$type"))
        }
    }

    @Test
    fun blankAdUnitFailsOverToTheNextProfile() {
        // The blank ad unit makes the first profile fail, so success must come from index 1.
        setConfig(context, "al_blank" to listOf(profile("applovin", "BANNER", ""), profile("applovin", "BANNER", "al-b")))
        val request = load(context, "al_blank").awaitFinished()

        assertEquals(WaterfallState.SUCCESS, request.getWaterfallState())
        assertEquals(1, request.waterfallObj.currentIndex)
        assertTrue("cdo_ad_failed" in names("al_blank"))
    }

    @Test
    fun nativeAdUsesTheZonesLayoutAndColoursAndReportsItsAspectRatio() {
        // Binds zone al_custom to the native template layout and its title, body, media and
        // call-to-action views; the remaining two ids are 0.
        AdsAPI.setCustomViewList(listOf(
            CustomAdView(R.layout.dfp_native_layout_template_1, R.id.native_template_1_title_tv, R.id.native_template_1_body_tv,
                R.id.native_template_1_media, R.id.native_template_1_cta_btn, 0, 0, "al_custom")
        ))
        // The second argument is the title colour, checked on the title view below.
        AdsAPI.setAdCustomColors("al_custom", NativeAdCustomColor(Color.BLACK, Color.YELLOW, Color.WHITE, Color.RED, Color.WHITE))
        setConfig(context, "al_custom" to listOf(profile("applovin", "NATIVE", "al-n", """"template":3""")))
        val request = load(context, "al_custom").awaitFinished()

        val title = request.getAdLoader()!!.getAdView()!!.findViewById<TextView>(R.id.native_template_1_title_tv)
        // The text the loaded native ad supplies for ad unit al-n lands in the template's title
        // view.
        assertEquals("Ad for al-n", title.text)
        assertEquals(Color.YELLOW, title.currentTextColor)
        val success = AdsTestSupport.events.first { it["zone"] == "al_custom" && it["name"] == "cdo_ad_success" }
        // The success event carries the same media aspect ratio that the loader holds, and it must
        // not be blank.
        assertEquals((request.getAdLoader() as AppLovinNativeBiddingLoader).aspectRatio, success["media_aspect_ratio"])
        assertTrue(success["media_aspect_ratio"]!!.isNotBlank())
    }

    @Test
    fun shownRewardedAdRaisesRewardRevenueAndTheAdImpressionStat() {
        setConfig(activity, "al_reward" to listOf(profile("applovin", "REWARDED", "al-r")))
        load(activity, "al_reward").awaitFinished()
        val loader = AdsAPI.consumeAd(activity, "al_reward")!!.getAdLoader()!!

        // showAd returns true, and the reward and revenue events are already recorded with no
        // wait.
        assertTrue(loader.showAd())
        assertTrue(names("al_reward").containsAll(listOf("cdo_ad_reward", "cdo_ad_revenue")))
        assertEquals("1 coin", loader.getReward())
        // single asserts that exactly one stat broadcast was sent; it must be named ad_impression
        // and carry the ad unit.
        val stat = shadowOf(context).broadcastIntents.single { it.action == FirebaseStatBroadcast.ACTION_FIREBASE_STAT }
        assertEquals("ad_impression", stat.getStringExtra(FirebaseStatBroadcast.EXTRA_NAME))
        assertEquals("al-r", stat.getBundleExtra(FirebaseStatBroadcast.EXTRA_PARAMS)!!.getString("ad_unit_name"))
    }

    @Test
    fun storedPersonalisedAdsChoiceReachesTheSdkAsConsent() {
        setConfig(context, "al_consent" to listOf(profile("applovin", "BANNER", "al-c")))
        // Runs true then false, so the check can't pass by keeping a default. Invalidating the
        // current slot makes each load run a new waterfall and apply the choice again.
        for (isAllowed in listOf(true, false)) {
            AdsAPI.setAllowPersonalizedAds(context, isAllowed)
            AdsAPI.invalidateCurrentAdRequest("al_consent")
            load(context, "al_consent").awaitFinished()
            assertEquals(isAllowed, AppLovinPrivacySettings.hasUserConsent(context))
        }
        // The last choice, false, is stored. Passing a default of true to getBoolean shows the key
        // was actually written.
        assertFalse(context.getSharedPreferences("cdo_preferences", 0).getBoolean("shouldShowPersonalisedAds", true))
    }
}
