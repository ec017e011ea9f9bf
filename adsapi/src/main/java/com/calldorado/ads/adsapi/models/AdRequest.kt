/*
 * Tracks one ad request for a zone. start() rebuilds a Waterfall, runs it over the profiles after
 * stamping them with the zone, and passes this request along so the waterfall can report back.
 * getAdView takes the resulting AdLoader's view and wires its visibility tracker, click overlay
 * and banner listener. Each of those callbacks becomes a named event in raiseAdEventFromString,
 * which builds one attribute map and forwards it to the AdsAPI.AdRequestListener. The fill time
 * and first click time held here decide isValid, and most failures turn into defaults, printed
 * stack traces or a waterfall error callback.
 */
package com.calldorado.ads.adsapi.models

import android.content.Context
import com.calldorado.ads.adsapi.AdloadingState
import com.calldorado.ads.adsapi.AdsAPI
import com.calldorado.ads.adsapi.CBannerAdView
import com.calldorado.ads.adsapi.Waterfall
import com.calldorado.ads.adsapi.WaterfallState
import com.calldorado.base.AdClickOverlay
import com.calldorado.base.OnSeenInterface
import com.calldorado.base.VisibilityTracker
import com.calldorado.base.listeners.AbstractListener
import com.calldorado.base.listeners.BannerListener
import com.calldorado.base.loaders.AdLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import com.calldorado.base.views.CAdView
import java.util.Locale

/**
 * Being a data class, equality, hashCode and copy cover only these constructor values, not the
 * waterfall, counters or timestamps declared in the body.
 */
data class AdRequest (
    val context: Context,
    val zoneStr: String = "",
    var adListenerObj: AbstractListener? = null,
    var allowCache: Boolean = false,
    var externalIdStr: String = "",
    var adRequestListener: AdsAPI.AdRequestListener,
    var customAdViewList: List<CustomAdView> = emptyList()
) {
    private var mWaterfallObj: Waterfall
    private var mAdloadingStateEnum: AdloadingState
    private var mRegisterAdTrackingEventStr: String
    /**
     * Incremented by consume(), which getAdView calls each time it finds a view to hand out.
     */
    private var mAdConsumedCountInt: Int
    private var mFillTimeLng: Long
    /**
     * Zero means no click has been recorded; once the first click is stored, isValid returns false
     * for good.
     */
    private var mClickedTimeLng: Long
    private var mAdRequestInitStatus: AdRequestInitStatus

    var adRequestInitStatus: AdRequestInitStatus
        get() = mAdRequestInitStatus
        set(adRequestInitStatus) {
            mAdRequestInitStatus = adRequestInitStatus
        }

    init {
        // A placeholder waterfall so that getters work before start(); startWaterfall replaces it.
        mWaterfallObj = Waterfall(context, customAdViewList)
        mAdloadingStateEnum = AdloadingState.NOT_STARTED
        mRegisterAdTrackingEventStr = ""
        mAdConsumedCountInt = 0
        // Until setFillTime records the fill, isValid counts the expiry window from creation, so a
        // running waterfall's request stays valid in AdsAPI's current slot.
        mFillTimeLng = System.currentTimeMillis()
        mClickedTimeLng = 0
        mAdRequestInitStatus = AdRequestInitStatus.UN_INITIALIZED
    }

    //region list of events
    private val mMapAdPerformanceEventsReported = hashMapOf(
        "displayed" to false,
        "viewed" to false,
        "loaded" to false,
        "closed" to false,
        "impression" to false,
        "error" to false,
        "clicked" to false,
        "clickedreturned" to false,
        "paused" to false,
        "resumed" to false,
        "overlay_clicked" to false
    )
    //endregion

    //region Getters
    val listener: AdsAPI.AdRequestListener get() {
        return adRequestListener
    }

    fun getRegisterAdTrackingEvent(): String {
        return mRegisterAdTrackingEventStr
    }

    fun getAdConsumedCount(): Int {
        return mAdConsumedCountInt
    }

    val waterfallObj: Waterfall get() {
        return mWaterfallObj
    }

    /**
     * Falls back to NOT_STARTED if reading the waterfall throws, so callers always get a state.
     */
    fun getWaterfallState(): WaterfallState {
        return try {
            waterfallObj.waterfallState
        } catch (e: Exception) {

            WaterfallState.NOT_STARTED
        }
    }

    /**
     * Falls back to an empty id on failure; the result goes into every event map as
     * "waterfall_id".
     */
    fun getWaterfallId(): String {
        return try {
            waterfallObj.waterfallId
        } catch (e: Exception) {

            ""
        }
    }

    fun getAdLoader(): AdLoader? {
        return waterfallObj.adLoader
    }

    fun getClickedTime(): Long {
        return mClickedTimeLng
    }
    //endregion

    fun raiseAdEventFromString(eventStr: String, messageStr: String = "") {
        try {
            val eventNameStr = eventStr.lowercase(Locale.getDefault())
            var isFirstBoolean = false

            // Read the old flag before setting it, so only the first occurrence per request is
            // reported as first.
            if (mMapAdPerformanceEventsReported.contains(eventNameStr)) {
                isFirstBoolean = mMapAdPerformanceEventsReported[eventNameStr] == false
                mMapAdPerformanceEventsReported[eventNameStr] = true
            }

            // With no loader yet, key and provider are sent as empty strings rather than failing.
            val adKey: String = getAdLoader()?.adKey ?: ""
            val adProviderName: String = getAdLoader()?.adProviderName ?: ""


            //region ad attributes map
            val mapAdEvent = hashMapOf(
                "zone" to zoneStr,
                "waterfall_id" to getWaterfallId(),
                "waterfall_index" to waterfallObj.currentIndex.toString(),
                "message" to messageStr,
                "ad_key" to adKey,
                "provider" to adProviderName,
                "is_first" to isFirstBoolean.toString(),
                "name" to "cdo_ad_$eventNameStr"
            )
            //endregion

            when (eventNameStr) {
                "closed" -> listener
                    .onAdClosed(this, mapAdEvent)

                "loaded" -> listener
                    .onAdLoaded(this, mapAdEvent)

                "overlay_clicked" -> listener
                    .onAdOverlayClicked(this, mapAdEvent)

                "viewed" -> listener
                    .onAdViewed(this, mapAdEvent)

                "error" -> {
                    listener.onAdDisplayedError(this, mapAdEvent)
                }
                "impression" -> {
                    listener.onAdImpression(this, mapAdEvent)
                }
                "displayed" -> listener
                    .onAdDisplayedSuccess(this, mapAdEvent)

                "clicked" -> {
                    // Only the first click sets the click time, so repeated clicks keep the
                    // original timestamp that isValid and getClickedTime report.
                    if (isFirstBoolean) {
                        mClickedTimeLng = System.currentTimeMillis()
                    }
                    listener.onAdClicked(this, mapAdEvent)
                }
                "paused" -> {

                }

                "resumed" -> {

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when there is no loader, the loader has no view, or wiring throws. Each call
     * that finds a view counts as a consumption and attaches a new tracker, overlay and event
     * listener to it.
     */
    fun getAdView(): CAdView? {
        try {
            val cAdView = getAdLoader()?.getCAdView()
            cAdView?.let {
                consume()
                // Visibility callbacks become "displayed", "viewed" (with the viewed time as the
                // message), "paused" and "resumed" events.
                cAdView.setVisibilityTracker(
                    VisibilityTracker(
                        object : OnSeenInterface {
                            override fun onDisplayed() {
                                try {
                                    raiseAdEventFromString("displayed")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }

                            override fun onViewed(timeViewed: Long) {
                                try {
                                    raiseAdEventFromString(
                                        "viewed", timeViewed.toString()
                                    )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }

                            override fun onPaused() {
                                try {
                                    raiseAdEventFromString("paused")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }

                            override fun onResumed() {
                                try {
                                    raiseAdEventFromString("resumed")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    )
                )
                // The overlay is set to null when there is no loader; a tap on it is reported as
                // "overlay_clicked".
                cAdView.setAdOverlay(
                    getAdLoader()?.let { adLoader ->
                        AdClickOverlay(adLoader) {
                            raiseAdEventFromString("overlay_clicked")
                        }
                    }
                )

                // Both onAdClicked overloads map to the same "clicked" event; the first-seen flag
                // keeps the click time from being overwritten when both fire.
                getAdLoader()?.attachAdEventListener(object : BannerListener() {
                    override fun onAdClicked(adLoader: AdLoader) {
                        super.onAdClicked(adLoader)
                        try {
                            raiseAdEventFromString("clicked")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onAdClicked() {
                        super.onAdClicked()
                        try {
                            raiseAdEventFromString("clicked")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onAdFailed(errors: Array<out CalldoradoAdsError>?) {
                        super.onAdFailed(errors)
                        try {
                            // The error array is flattened to text for the "message" attribute; a
                            // null array gives "null".
                            raiseAdEventFromString("error", errors.contentDeepToString())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        try {
                            raiseAdEventFromString("impression")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onBannerAdClosed() {
                        super.onBannerAdClosed()
                        try {
                            raiseAdEventFromString("closed")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onBannerAdLoaded(adView: CBannerAdView?) {
                        super.onBannerAdLoaded(adView)
                        try {
                            raiseAdEventFromString("loaded")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })

            }
            return cAdView
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getAdloadingState(): AdloadingState {
        return try {
            mAdloadingStateEnum
        } catch (e: Exception) {
            AdloadingState.NOT_STARTED
        }
    }

    /**
     * Records the fill time, from which isValid counts the expiry window.
     */
    fun setFillTime(): Boolean {
        try {
            mFillTimeLng = System.currentTimeMillis()
            return true
        } catch (e: Exception) {

            return false
        }
    }

    /**
     * Valid means the fill is younger than the loader profile's expiration (or
     * AdProfileModel.DEFAULT_EXPIRATION without a loader) and no click has happened. For example,
     * with an expiration of 3600000 and a fill 600000 ms ago, 600000 < 3600000 gives true until
     * the first click.
     */
    fun isValid(): Boolean {
        try {
            if (mFillTimeLng == 0L) {
                return false
            }

            var expirationLong = getAdLoader()?.adProfileModel?.expiration
            if (expirationLong == null) {
                expirationLong = AdProfileModel.DEFAULT_EXPIRATION
            }
            // Compared against a millisecond difference, so the expiration is read in
            // milliseconds.
            return (System.currentTimeMillis() - mFillTimeLng < expirationLong
                    && getClickedTime() == 0L)
        } catch (e: Exception) {

            return false
        }
    }

    fun consume() {
        mAdConsumedCountInt++
    }

    /**
     * Each call discards the previous waterfall and its state and starts a new one.
     */
    fun start(profilesList: List<AdProfileModel>) {
        startWaterfall(profilesList)
    }

    private fun startWaterfall(profilesList: List<AdProfileModel>) {
        try {
            // Changes the caller's profile objects in place, so they carry this request's zone
            // afterwards.
            for (profile in profilesList) {
                profile.zone = zoneStr
            }

            mWaterfallObj = Waterfall(context, customAdViewList)
            // Passing this lets the waterfall report its progress through this request and its
            // listener.
            mWaterfallObj.start(profilesList, this)

        } catch (e: Exception) {
            CLog.d(TAG, "startWaterfall Exception ${e.message}")
            // If the constructor threw, these writes go to the previous waterfall; otherwise they
            // go to the new one. Either way getWaterfallState then reports ERROR.
            waterfallObj.message = "AdRequest startWaterfall Exception ${e.message}"
            waterfallObj.waterfallState = WaterfallState.ERROR

            // Errors here go to onWaterfallError with only a message, not the full event map used
            // by raiseAdEventFromString.
            listener.onWaterfallError(
                this,
                hashMapOf(
                    "message" to "AdRequest startWaterfall Exception ${e.message}"
                )
            )
        }
    }

    companion object {
        private const val TAG = "7.0_AdRequest"
    }
}
