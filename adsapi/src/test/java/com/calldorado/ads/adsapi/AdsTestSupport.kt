/*
 * Shared fixture for the adsapi tests. reset puts the process-wide AdsAPI back to an
 * uninitialised, unconfigured state and routes its simple events into events, and the builders
 * produce zone configs as JSON. Tests then load zones through one do-nothing AdRequestListener.
 * They wait with await, which either runs queued main-looper work or, with idle = false, leaves it
 * pending so in-between waterfall states can be seen.
 */
package com.calldorado.ads.adsapi

import android.content.Context
import android.os.Looper
import com.calldorado.ads.adsapi.models.AdRequest
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** The one helper the tests share: a fresh AdsAPI, configs, and waiting with the main looper. */
object AdsTestSupport {
    /**
     * A CopyOnWriteArrayList, so tests can iterate it while events are still being appended.
     */
    val events = CopyOnWriteArrayList<HashMap<String, String>>()
    private val listener = object : AdsAPI.AdRequestListener {}

    /** AdsAPI is a process-wide object: each test starts it afresh on its own application. */
    fun reset() {
        // The private fields are reached by reflection. Clearing both flags makes the next init
        // and setConfig run as on first use.
        listOf("mIsInitialized", "mIsConfigSet").forEach { field(it).setBoolean(AdsAPI, false) }
        listOf("mCurrentMap", "mCacheMap").forEach { (field(it).get(AdsAPI) as MutableMap<*, *>).clear() }
        events.clear()
        // Each event map is copied, so a later change to the map passed in doesn't alter what was
        // recorded.
        AdsAPI.setSimpleEventsListener { events.add(HashMap(it)) }
    }

    private fun field(name: String) = AdsAPI::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * extra is raw JSON members appended after a comma, e.g.
     * profile("dfp","BANNER","/1/a","\"expiration\":1") gives
     * {"provider":"dfp","type":"BANNER","adUnit":"/1/a","expiration":1}.
     */
    fun profile(provider: String, type: String, adUnit: String, extra: String = "") =
        """{"provider":"$provider","type":"$type","adUnit":"$adUnit"${if (extra.isEmpty()) "" else ",$extra"}}"""

    /**
     * Produces {"zones":[{"name":...,"profiles":[...]}, ...]} with one entry per pair.
     */
    fun config(vararg zones: Pair<String, List<String>>) = JSONObject(
        """{"zones":[${zones.joinToString(",") { (name, profiles) -> """{"name":"$name","profiles":[${profiles.joinToString(",")}]}""" }}]}"""
    )

    fun setConfig(context: Context, vararg zones: Pair<String, List<String>>) {
        AdsAPI.setConfig(config(*zones), context)
        await { AdsAPI.mIsConfigSet }
    }

    fun load(context: Context, zone: String, allowCache: Boolean = false) =
        AdsAPI.loadAd(context, zone, "", allowCache, listener)!!

    /** Runs the main looper until the condition holds; with idle = false only waits for other threads. */
    fun await(idle: Boolean = true, condition: () -> Boolean) {
        // Each wait gives up with a failed assertion after 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun AdRequest.awaitFinished(): AdRequest {
        await { waterfallObj.isFinished }
        return this
    }

    fun names(zone: String) = events.filter { it["zone"] == zone }.map { it["name"] }
}
