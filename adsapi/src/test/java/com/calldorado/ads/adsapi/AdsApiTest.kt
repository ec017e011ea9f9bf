/*
 * Exercises AdsAPI's public calls under Robolectric. Every test starts from AdsTestSupport.reset
 * and ends with the remote-config property cleared and CLog switched off. Remote configuration
 * reaches DoraSDK through a temporary JSON file whose path is put in a system property before
 * AdsAPI.init. What DoraSDK sends is read back from the log lines it writes under its own tag.
 * Requests go through the shared helpers, which load a zone, wait for its waterfall while the main
 * looper runs and collect simple events per zone, so the assertions follow a request from load
 * through consume, cache, display and click.
 */
package com.calldorado.ads.adsapi

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import com.calldorado.ads.adsapi.AdsTestSupport.await
import com.calldorado.ads.adsapi.AdsTestSupport.awaitFinished
import com.calldorado.ads.adsapi.AdsTestSupport.config
import com.calldorado.ads.adsapi.AdsTestSupport.load
import com.calldorado.ads.adsapi.AdsTestSupport.names
import com.calldorado.ads.adsapi.AdsTestSupport.profile
import com.calldorado.ads.adsapi.AdsTestSupport.setConfig
import com.calldorado.ads.adsapi.models.AdRequestInitStatus
import com.calldorado.ads.adsapi.ui.AdsDebugActivity
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdsCardSize
import com.calldorado.doralytics.sdk.DoraSDK
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdsApiTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AdsTestSupport.reset()

    @After
    fun tearDown() {
        // System properties outlive a single test, so without this a later test could still find
        // the config file path set by an earlier one.
        System.clearProperty(DoraSDK.CONFIG_FILE_PROPERTY)
        // Logging switched on by the debug-screen test is turned off again so it doesn't leak into
        // other tests' log assertions.
        CLog.getInstance(context).enableAll(false)
    }

    /**
     * Messages DoraSDK wrote under its tag, in order; tests match their prefixes to see which
     * events, purchases and params reached it.
     */
    private fun doraLog() = ShadowLog.getLogsForTag("DoraSDK").map { it.msg }

    private fun initWithRemoteConfig(remoteConfig: JSONObject) {
        // The file is deleted when the JVM exits. DoraSDK finds it only through the property set
        // next, so the property has to be in place before init runs.
        val file = File.createTempFile("dora", ".json").apply { deleteOnExit(); writeText(remoteConfig.toString()) }
        System.setProperty(DoraSDK.CONFIG_FILE_PROPERTY, file.path)
        AdsAPI.init(context)
    }

    @Test
    fun initAppliesDorasWaterfallAndTheStoredLoggingChoice() {
        // Stores true under the prefs key that the non-empty 7.0_AdsAPI log assertion below relies
        // on.
        context.getSharedPreferences("ad_module_prefs", 0).edit().putBoolean("ad_cfg_qwcb", true).commit()
        // cache_prioritized is set false so the assertion below shows that the remote value
        // reached AdsAPI.mBolCachePrioritized.
        val waterfall = config("a_remote" to listOf(profile("dfp", "BANNER", "/1/a"))).put("cache_prioritized", false)
        // The waterfall travels as a JSON string inside cdo_ads, not as a nested object, e.g.
        // {"cdo_ads":{"waterfall":"{\"zones\":[...],\"cache_prioritized\":false}"}}.
        initWithRemoteConfig(JSONObject().put("cdo_ads", JSONObject().put("waterfall", waterfall.toString())))
        // init may apply the waterfall only after main-looper work has run, so the load below
        // first waits for mIsConfigSet.
        await { AdsAPI.mIsConfigSet }

        assertEquals(AdRequestInitStatus.WATERFALL_STARTED, load(context, "a_remote").adRequestInitStatus)
        assertFalse(AdsAPI.mBolCachePrioritized)
        assertTrue(ShadowLog.getLogsForTag("7.0_AdsAPI").isNotEmpty())
        // reset doesn't touch this process-wide flag, so it is put back to true for the tests that
        // run after this one.
        AdsAPI.mBolCachePrioritized = true
    }

    @Test
    fun withoutAWaterfallConfigLoadAdAnswersNoConfig() {
        initWithRemoteConfig(JSONObject().put("cdo_ads", JSONObject()))
        // An empty cdo_ads gives no waterfall, so the answer comes at once without waiting for
        // mIsConfigSet.
        assertEquals(AdRequestInitStatus.WATERFALL_NO_CONFIG, load(context, "a_none").adRequestInitStatus)

        // A config with an empty profiles list and no zones still leaves a_none unconfigured.
        AdsAPI.setConfig(JSONObject("""{"profiles":[]}"""), context)
        // A fixed sleep rather than await, because the expected outcome is that nothing changes,
        // and no condition can wait for that.
        Thread.sleep(100)
        assertEquals(AdRequestInitStatus.WATERFALL_NO_CONFIG, load(context, "a_none").adRequestInitStatus)
        // No logging flag is stored in this test, so nothing is expected under this tag.
        assertTrue(ShadowLog.getLogsForTag("7.0_AdsAPI").isEmpty())
    }

    @Test
    fun loadAdAgainAnswersRunningThenAvailableThenCached() {
        setConfig(context, "a_again" to listOf(profile("dfp", "BANNER", "/1/a")))
        val request = load(context, "a_again")
        // idle = false keeps the main looper still, so the waterfall has started but can't deliver
        // its fill. A second loadAd for the zone then reports it as running instead of starting
        // another.
        await(idle = false) { request.waterfallObj.isStarted }
        assertEquals(AdRequestInitStatus.WATERFALL_RUNNING, load(context, "a_again").adRequestInitStatus)

        request.awaitFinished()
        // Once finished and not yet consumed, the same zone reports an available ad.
        assertEquals(AdRequestInitStatus.AD_AVAILABLE, load(context, "a_again").adRequestInitStatus)
        // Consuming empties the current slot. With allowCache the next load hands back the very
        // same request object from the cache slot rather than a new one.
        AdsAPI.consumeAd(context, "a_again")
        val cached = load(context, "a_again", allowCache = true)
        assertTrue(cached === request)
        assertEquals(AdRequestInitStatus.CACHED_AD_AVAILABLE, cached.adRequestInitStatus)
    }

    @Test
    fun inAppZoneAlternatesAndItsEventsAreRenamedAndSentToDora() {
        setConfig(context, "in_app_1" to listOf(profile("dfp", "BANNER", "/1/a")), "in_app_2" to listOf(profile("dfp", "BANNER", "/1/b")))
        // Two loads of in_app resolve to the two configured zones in_app_1 and in_app_2. Only the
        // set is compared, so which comes first doesn't matter.
        val zones = listOf(load(context, "in_app"), load(context, "in_app")).map { it.awaitFinished().zoneStr }
        assertEquals(setOf("in_app_1", "in_app_2"), zones.toSet())

        // The in_app_1 waterfall start reaches the events listener named in_app_waterfall_started
        // and typed IN_APP_AD_EVENT.
        val started = AdsTestSupport.events.first { it["zone"] == "in_app_1" }
        assertEquals("in_app_waterfall_started", started["name"])
        assertEquals("IN_APP_AD_EVENT", started["type"])
        val sent = doraLog().first { it.startsWith("event name=in_app_waterfall_started type=IN_APP_AD_EVENT") }
        // Cuts the params part out of the DoraSDK line, e.g. "event name=... type=...
        // params={zone=in_app_1, ...} clientKey=..." gives "{zone=in_app_1, ...}". Name and type
        // must not also appear inside params.
        val params = sent.substringAfter("params=").substringBefore(" clientKey=")
        assertTrue(params, params.contains("zone=in_app_") && !params.contains("name=") && !params.contains("type="))

        setConfig(context, "a_plain" to listOf(profile("dfp", "BANNER", "/1/c")))
        load(context, "a_plain").awaitFinished()
        // A zone outside in_app keeps the CDO_STAT_V7_AD type on every event.
        assertTrue(AdsTestSupport.events.filter { it["zone"] == "a_plain" }.all { it["type"] == "CDO_STAT_V7_AD" })
    }

    @Test
    fun consumedAdViewReportsItsDisplayAndClicksAndAClickedAdIsNoLongerValid() {
        var displayedCount = 0
        // Counts displays through the process-wide listener; exactly one is expected for one
        // attach of the view.
        AdsAPI.setAdDisplayedListener { displayedCount++ }
        // The extra member adds "size":"BANNER" to the profile JSON.
        setConfig(context, "a_view" to listOf(profile("dfp", "BANNER", "/1/a", """"size":"BANNER"""")))
        load(context, "a_view").awaitFinished()
        val request = AdsAPI.consumeAd(context, "a_view")!!
        assertTrue(request.isValid())

        // The view has to be in a real activity's window to be laid out. await idles the main
        // looper until the view has a width.
        val activity = Robolectric.buildActivity(AdsDebugActivity::class.java).setup().get()
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        val adView = request.getAdView()!!
        container.addView(adView)
        await { adView.width > 0 }
        val x = adView.width / 2f
        val y = adView.height / 2f
        val time = SystemClock.uptimeMillis()
        // A tap at the view's centre: DOWN and UP share one down time, with UP 50 ms later.
        adView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        adView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // await keeps idling the main looper until the clicked request reports itself invalid.
        await { !request.isValid() }
        // Removing the view takes it off screen; cdo_ad_viewed is expected among the events
        // afterwards.
        container.removeView(adView)

        assertEquals(1, displayedCount)
        assertTrue(names("a_view").containsAll(listOf("cdo_ad_displayed", "cdo_ad_impression", "cdo_ad_overlay_clicked", "cdo_ad_clicked", "cdo_ad_viewed")))
    }

    @Test
    fun currentAndCachedSlotsAreSetAndInvalidatedPerZone() {
        setConfig(context, "a_slots" to listOf(profile("dfp", "BANNER", "/1/a")))
        val request = load(context, "a_slots").awaitFinished()

        // Empties only the zone's current slot, so consumeAd finds nothing until setCurrentAd puts
        // the same request back.
        AdsAPI.invalidateCurrentAdRequest("a_slots")
        assertNull(AdsAPI.consumeAd(context, "a_slots"))
        AdsAPI.setCurrentAd("a_slots", request)
        assertTrue(AdsAPI.consumeAd(context, "a_slots") === request)
        // The consume above left the request in the cache slot, so a cached load finds it.
        assertEquals(AdRequestInitStatus.CACHED_AD_AVAILABLE, load(context, "a_slots", allowCache = true).adRequestInitStatus)

        // With the cache slot cleared too, a cached load has nothing to return and starts a new
        // waterfall.
        AdsAPI.setCachedAd("a_slots", null)
        assertEquals(AdRequestInitStatus.WATERFALL_STARTED, load(context, "a_slots", allowCache = true).adRequestInitStatus)
    }

    @Test
    fun expiredAdIsNotConsumed() {
        // An expiration of 1 against the 5 ms sleep below leaves the filled ad expired by the time
        // it is consumed.
        setConfig(context, "a_expired" to listOf(profile("dfp", "BANNER", "/1/a", """"expiration":1""")))
        load(context, "a_expired").awaitFinished()
        Thread.sleep(5)
        assertNull(AdsAPI.consumeAd(context, "a_expired"))
    }

    @Test
    fun expiryCountsFromTheFillNotFromTheRequest() {
        // The first profile can't fill while the main looper isn't idled, so it waits out its 1000
        // ms timeout. The second profile then fills with a 500 ms expiration.
        setConfig(context, "a_late" to listOf(
            profile("dfp", "BANNER", "/1/slow", """"timeout":{"baseMilliseconds":1000}"""),
            profile("dfp", "BANNER", "/1/b", """"expiration":500""")
        ))
        val request = load(context, "a_late")
        // Waits without idling until the first profile has timed out and index 1 is loading.
        await(idle = false) { request.waterfallObj.currentIndex == 1 }
        request.awaitFinished()
        // More than 1000 ms have passed since the request but less than 500 ms since the fill, so
        // the ad is still valid only if expiry counts from the fill.
        assertTrue(AdsAPI.consumeAd(context, "a_late") === request)
    }

    @Test
    fun doraReportsTheCampaignAndKeepsItsClientKey() {
        var campaign = ""
        AdsAPI.setCampaignListener { campaign = it }
        // The campaign value in the remote config is handed to the campaign listener during init.
        initWithRemoteConfig(JSONObject().put("campaign", "spring"))
        // Read after the first init and compared after a second one: a repeated init must keep the
        // same client key.
        val clientKey = AdsAPI.getDoraClientKey()
        AdsAPI.init(context)

        assertEquals("spring", campaign)
        assertTrue(clientKey.isNotBlank())
        assertEquals(clientKey, AdsAPI.getDoraClientKey())
    }

    @Test
    fun eventsReachDora() {
        AdsAPI.sendEvent("opened")
        AdsAPI.sendEvent("tapped", hashMapOf("button" to "ok"))
        // customParams is empty, yet the DoraSDK line still carries the value, the currency and a
        // count of 1.
        AdsAPI.sendPurchaseEvent(value = 199, currencyCode = "EUR", customParams = hashMapOf())

        val log = doraLog()
        assertTrue(log.any { it.startsWith("event name=opened type=IN_APP_AD_EVENT") })
        assertTrue(log.any { it.startsWith("event name=tapped type=IN_APP_AD_EVENT params={button=ok}") })
        assertTrue(log.any { it.startsWith("purchase name=app_iap type=IN_APP_EVENT value=199 currency=EUR count=1") })
    }

    @Test
    fun adSizeOfALoadedZoneFitsItsLargestBanner() {
        setConfig(context, "a_size" to listOf(
            profile("dfp", "BANNER", "/1/a", """"size":"LEADERBOARD""""),
            profile("dfp", "BANNER", "/1/b", """"size":"MEDIUM_RECTANGLE""""),
            profile("dfp_open_bidding", "NATIVE", "/1/c")
        ))
        // Each dimension is the largest over the zone's banners: 728 wide from LEADERBOARD
        // (728x90) and 250 high from MEDIUM_RECTANGLE (300x250). The NATIVE profile adds nothing,
        // and the zone only has to be configured, not loaded.
        assertEquals(AdsCardSize(728, 250), AdsAPI.getAdSizeFromLoadedZoneName("a_size"))
        // A zone with no config gives 0 by 0.
        assertEquals(AdsCardSize(0, 0), AdsAPI.getAdSizeFromLoadedZoneName("a_unknown"))
    }

    @Test
    fun debugScreenOpensAndWritesItsMessagesToTheLog() {
        // Logging has to be on for the activity's messages to reach the log.
        CLog.getInstance(context).enableAll(true)
        val activity = Robolectric.buildActivity(AdsDebugActivity::class.java).setup().get()
        activity.prepareAd("prepare home")
        activity.loadAd("load home")

        // Each call writes exactly its argument under the activity's tag, in call order.
        assertEquals(listOf("prepare home", "load home"), ShadowLog.getLogsForTag("AdsDebugActivity").map { it.msg })
    }
}
