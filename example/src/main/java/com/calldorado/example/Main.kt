/*
 * main runs ExampleRun through JUnitCore, prints each failure with its trace, and exits 0 on
 * success and 1 otherwise. The test polls in two stages: it re-requests the zone's ad while loadAd
 * reports WATERFALL_NO_CONFIG, then pumps the main looper until the activity's shown is set. Both
 * loops share one 15-second deadline, and the test fails when nothing was shown.
 */
package com.calldorado.example

import android.os.Looper
import com.calldorado.ads.adsapi.models.AdRequestInitStatus
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/** Runs ExampleActivity under Robolectric for the zone that -Dexample.zone names. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleRun {
    @Test
    fun showZonesAd() {
        val zone = System.getProperty("example.zone", "home")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 15_000
        fun runMainLooper() {
            // Robolectric runs main-looper tasks, such as the stubs' posted load callbacks, only
            // when the looper is idled; the sleep gives background threads time to work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Dora's waterfall config is applied in the background: ask again until it is in.
        var status = activity.requestAd(zone)
        while (status == AdRequestInitStatus.WATERFALL_NO_CONFIG && System.currentTimeMillis() < end) {
            runMainLooper()
            status = activity.requestAd(zone)
        }
        println("LOADAD $zone: $status")
        while (activity.shown == null && System.currentTimeMillis() < end) runMainLooper()
        repeat(10) { runMainLooper() }
        println("SHOWN ${activity.shown}")
        assertNotNull("no ad was shown", activity.shown)
    }
}

fun main() {
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println("FAILURE: ${it.testHeader}\n${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
