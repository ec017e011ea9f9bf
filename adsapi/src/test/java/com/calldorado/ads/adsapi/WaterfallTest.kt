/*
 * Checks how a zone's waterfall walks its profiles: stopping at the first fill, failing once all
 * profiles are used up, and moving on after an error, an unmet hours condition or a timeout. It
 * also covers pausing and resuming with the network, and cancellation. Network loss is simulated
 * through the shadow ConnectivityManager's default-network flag. Timeouts are forced by waiting
 * with idle = false.
 */
package com.calldorado.ads.adsapi

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.calldorado.ads.adsapi.AdsTestSupport.await
import com.calldorado.ads.adsapi.AdsTestSupport.awaitFinished
import com.calldorado.ads.adsapi.AdsTestSupport.load
import com.calldorado.ads.adsapi.AdsTestSupport.names
import com.calldorado.ads.adsapi.AdsTestSupport.profile
import com.calldorado.ads.adsapi.AdsTestSupport.setConfig
import com.calldorado.ads.adsapi.models.AdRequestInitStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WaterfallTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AdsTestSupport.reset()

    private fun setNetwork(isAvailable: Boolean) {
        // Toggling the shadow's default-network-active flag is what the waterfall sees as the
        // network going and coming back.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(isAvailable)
    }

    @Test
    fun firstLoadedProfileEndsTheWaterfallWithSuccess() {
        setConfig(context, "w_ok" to listOf(profile("dfp", "BANNER", "/1/a"), profile("dfp", "BANNER", "/1/b")))
        val request = load(context, "w_ok")
        // loadAd reports STARTED at once; the outcome comes later.
        assertEquals(AdRequestInitStatus.WATERFALL_STARTED, request.adRequestInitStatus)

        request.awaitFinished()
        assertEquals(WaterfallState.SUCCESS, request.getWaterfallState())
        // Index 0: the first profile filled and the second was never tried.
        assertEquals(0, request.waterfallObj.currentIndex)
        // The exact event order of one successful run; nothing is recorded for /1/b.
        assertEquals(
            listOf("cdo_waterfall_started", "cdo_ad_requested", "cdo_ad_success", "cdo_waterfall_success"),
            names("w_ok")
        )
    }

    @Test
    fun runningOutOfProfilesEndsTheWaterfallWithFailed() {
        // Both ad units are blank, so both profiles fail.
        setConfig(context, "w_fail" to listOf(profile("dfp", "BANNER", ""), profile("dfp_open_bidding", "NATIVE", "")))
        val request = load(context, "w_fail").awaitFinished()

        assertEquals(WaterfallState.FAILED, request.getWaterfallState())
        // One cdo_ad_failed per profile, and the waterfall's failure is the last event.
        assertEquals(2, names("w_fail").count { it == "cdo_ad_failed" })
        assertEquals("cdo_waterfall_failed", names("w_fail").last())
    }

    @Test
    fun failuresAndTimeoutsAreReportedUnderATurkishLocale() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("tr-TR"))
        try {
            setConfig(context, "w_tr" to listOf(profile("dfp", "BANNER", "/1/slow", """"timeout":{"baseMilliseconds":50}"""), profile("dfp", "BANNER", "")))
            val request = load(context, "w_tr")
            // The 50 ms timeout expires while the main looper stands still, moving the waterfall
            // on to the blank second profile.
            await(idle = false) { request.waterfallObj.currentIndex == 1 }
            request.awaitFinished()
            assertTrue(names("w_tr").containsAll(listOf("cdo_ad_timeout", "cdo_ad_failed", "cdo_waterfall_failed")))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun unknownProviderAndUnmetHoursMoveOnToTheNextProfile() {
        // Twelve hours from the current UTC hour, e.g. 15 gives 3, so the condition "hours:3"
        // isn't met now.
        val otherHour = (Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12) % 24
        setConfig(
            context, "w_skip" to listOf(
                profile("nobody", "BANNER", "/1/a"),
                profile("dfp", "BANNER", "/1/b", """"conditions":"hours:$otherHour""""),
                profile("dfp", "BANNER", "/1/c")
            )
        )
        val request = load(context, "w_skip").awaitFinished()

        assertEquals(WaterfallState.SUCCESS, request.getWaterfallState())
        // Index 2: the unknown provider nobody and the hours-bound profile were both passed over.
        assertEquals(2, request.waterfallObj.currentIndex)
        // The skipped profiles leave both an error and a failure among the events.
        assertTrue(names("w_skip").containsAll(listOf("cdo_ad_error", "cdo_ad_failed")))
    }

    @Test
    fun timedOutProfileMovesOnToTheNextProfile() {
        setConfig(
            context, "w_timeout" to listOf(
                profile("dfp", "BANNER", "/1/slow", """"timeout":{"baseMilliseconds":50}"""),
                profile("dfp", "BANNER", "/1/b")
            )
        )
        val request = load(context, "w_timeout")
        // The main looper stays still, so the first ad can't answer before its timeout.
        await(idle = false) { "cdo_ad_timeout" in names("w_timeout") }
        request.awaitFinished()

        assertEquals(WaterfallState.SUCCESS, request.getWaterfallState())
        // The slow profile gave way to index 1 after its timeout.
        assertEquals(1, request.waterfallObj.currentIndex)
    }

    @Test
    fun networkLossPausesTheWaterfallAndItsReturnResumesIt() {
        setConfig(context, "w_net" to listOf(profile("dfp", "BANNER", "/1/a")))
        val request = load(context, "w_net")
        // Waits without idling, so the ad has been requested but not yet filled when the network
        // drops.
        await(idle = false) { request.waterfallObj.adloadingState == AdloadingState.REQUESTED }

        setNetwork(false)
        // The pause is visible right after the network is reported lost, with no looper work in
        // between.
        assertEquals(WaterfallState.PAUSED, request.getWaterfallState())
        // Meanwhile, a new load for the zone answers with no network.
        assertEquals(AdRequestInitStatus.WATERFALL_NO_NETWORK, load(context, "w_net").adRequestInitStatus)

        setNetwork(true)
        // awaitFinished idles the main looper, which lets the resumed waterfall fill.
        request.awaitFinished()
        assertEquals(WaterfallState.SUCCESS, request.getWaterfallState())
        assertTrue(names("w_net").containsAll(listOf("cdo_waterfall_paused", "cdo_waterfall_resumed")))
    }

    @Test
    fun loadAdWithoutNetworkStartsTheRequestWhenTheNetworkReturns() {
        setConfig(context, "w_offline" to listOf(profile("dfp", "BANNER", "/1/a")))
        setNetwork(false)
        // Offline, loadAd still returns a request marked WATERFALL_NO_NETWORK, and that request
        // starts by itself once the network is back.
        val request = load(context, "w_offline")
        assertEquals(AdRequestInitStatus.WATERFALL_NO_NETWORK, request.adRequestInitStatus)

        setNetwork(true)
        request.awaitFinished()
        assertEquals(WaterfallState.SUCCESS, request.getWaterfallState())
    }

    @Test
    fun cancelWaterfallsCancelsEveryUnfinishedWaterfall() {
        setConfig(context, "w_cancel" to listOf(profile("dfp", "BANNER", "/1/a")))
        val request = load(context, "w_cancel")
        await(idle = false) { request.waterfallObj.adloadingState == AdloadingState.REQUESTED }

        // Reaches every unfinished waterfall, not only this zone's; a cancelled waterfall counts
        // as finished.
        AdsAPI.cancelWaterfalls()
        request.awaitFinished()
        assertEquals(WaterfallState.CANCELLED, request.getWaterfallState())
        assertTrue("cdo_waterfall_cancelled" in names("w_cancel"))
    }
}
