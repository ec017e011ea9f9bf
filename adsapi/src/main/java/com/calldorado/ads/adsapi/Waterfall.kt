/*
 * Tries a list of ad profiles one after another for a single ad request until one loads, the list
 * runs out, or the caller cancels. start stores the profiles and the request, sets index 0 and
 * calls executeAdLoading. executeAdLoading checks the profile's hour conditions, builds a loader
 * through AdLoaderFactory, arms a timeout Timer and calls loadAd. A failure, timeout, missing
 * loader or exception moves the index on and recurses, while a success ends the run. Two state
 * enums drive everything: each change made through their setters becomes a named event map sent to
 * the request's listener, and executeAdLoading, the loader results and the timeout task share one
 * lock on the Waterfall.
 */
package com.calldorado.ads.adsapi

import android.content.Context
import android.os.Bundle
import com.calldorado.ads.adsapi.models.AdLoaderFactory
import com.calldorado.ads.adsapi.models.AdRequest
import com.calldorado.ads.adsapi.models.CustomAdView
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.AdLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.logging.FirebaseStatBroadcast
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.AdProvider
import com.calldorado.base.models.CalldoradoAdsError
import com.calldorado.base.providers.applovin.AppLovinNativeBiddingLoader
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.concurrent.schedule

/**
 * An instance runs once: start ignores calls once the state is finished, so a new request needs a
 * new Waterfall. customAdViewList is passed unchanged to every loader the factory builds.
 */
class Waterfall(val context: Context, val customAdViewList: List<CustomAdView>) {

    /**
     * Random per instance and sent as waterfall_id with every event, so listeners can group the
     * events of one run.
     */
    private var mWaterfallIdStr: String = UUID.randomUUID().toString()
    /**
     * Assigned only inside the waterfallState setter, which is what turns each change into a
     * listener event.
     */
    private var mWaterfallStateEnum: WaterfallState = WaterfallState.NOT_STARTED

    /**
     * Written directly by resetAdloadingEvents, which raises no event, and otherwise through the
     * adloadingState setter.
     */
    private var mAdLoadingStateEnum: AdloadingState = AdloadingState.NOT_STARTED
    /**
     * Stays 0 until start finds a non-empty profile list; cancel and the time getters treat 0 as
     * not started.
     */
    private var mWaterfallStartTimeLng: Long = 0
    private var mWaterfallEndTimeLng: Long = 0
    /**
     * Wall-clock time of the current pause, 0 when not paused; resume adds the span to the
     * accumulator below, which waterfallRunningTime subtracts.
     */
    private var mWaterfallPauseTimeLng: Long = 0
    private var mWaterfallPauseTimeAccumulatorLng: Long = 0
    private var mAdLoadingStartTimeLng: Long = 0
    private var mAdLoadingEndTimeLng: Long = 0
    private var mAdRequestObj: AdRequest? = null
    /**
     * -1 until start sets 0; within this class it is otherwise only advanced, one step at a time,
     * by setNextIndex.
     */
    private var mCurrentIndexInt: Int = -1
    /**
     * Assigned by start; setCurrentIndex and setNextIndex read it inside try blocks, so a call
     * before start returns false instead of throwing.
     */
    private lateinit var mAdProfileModelsList: List<AdProfileModel>
    /**
     * The profile of the attempt in progress, reassigned by each executeAdLoading; checkConditions
     * and the timeout read it.
     */
    private lateinit var mAdProfileModelObj: AdProfileModel
    private var mAdLoaderObj: AdLoader? = null
    private var mMessageStr = ""
    /**
     * Task of the current attempt's timeout; the scheduled task compares itself with this field to
     * tell whether it is still current. Before the first schedule it is uninitialized, and the
     * catch in stopTimeoutTimers absorbs the resulting exception.
     */
    lateinit var mAdTimer: TimerTask
    private var mAdTimerThread: Timer? = null
    /**
     * Last revenue and reward values given by the loader callbacks, copied into the revenue and
     * reward events.
     */
    private var mAdRevenueDbl: Double = 0.0
    private var mAdRewardInt: Int = 0
    private var mAdProviderInitTime: Long = 0

    /**
     * Marks which waterfall event names were already raised, for the is_first field. It is never
     * reset, so is_first is true only for the first occurrence of a name in the whole run.
     */
    private var mMapWaterfallEventsReported: HashMap<String, Boolean> = hashMapOf(
        "started" to false,
        "failed" to false,
        "success" to false,
        "cancelled" to false,
        "paused" to false,
        "resumed" to false,
        "error" to false,
        "cached" to false
    )

    /**
     * Same bookkeeping for ad events, but resetAdloadingEvents replaces it at each attempt, so
     * is_first is per attempt. Names missing from the map, such as reward or provider_initialized,
     * always report is_first false.
     */
    private var mMapAdloadingEventsReported: HashMap<String, Boolean> = hashMapOf(
        "error" to false,
        "requested" to false,
        "success" to false,
        "failed" to false,
        "timeout" to false,
        "cancelled" to false,
        "revenue" to false
    )

    /**
     * Called at the start of every executeAdLoading so each profile attempt gets fresh state,
     * timing and is_first flags. It sets the state field directly, so going back to NOT_STARTED
     * raises no event.
     */
    private fun resetAdloadingEvents() {
        mAdLoadingStateEnum = AdloadingState.NOT_STARTED
        mAdLoadingStartTimeLng = System.currentTimeMillis()
        mAdLoadingEndTimeLng = 0
        mMapAdloadingEventsReported = hashMapOf(
            "error" to false,
            "requested" to false,
            "success" to false,
            "failed" to false,
            "timeout" to false,
            "cancelled" to false,
            "revenue" to false
        )
    }

    companion object {
        private const val TAG = "7.0_Waterfall"
    }

    // region Variables getters/setters
    //Current ad loader
    val adLoader: AdLoader?
        get() {
            return mAdLoaderObj
        }

    val waterfallId: String
        get() {
            return mWaterfallIdStr
        }

    // Waterfall logic
    var waterfallState: WaterfallState
        get() {
            return mWaterfallStateEnum
        }
        set(waterfallStateEnum) {
            // The event fires only when the state really changes, so setting the same state twice
            // is silent. The lowercased enum name becomes the event name, e.g. SUCCESS gives
            // cdo_waterfall_success.
            try {
                CLog.d(TAG, waterfallStateEnum.name)
                if (mWaterfallStateEnum != waterfallStateEnum) {
                    mWaterfallStateEnum = waterfallStateEnum
                    raiseWaterfallEventFromString(waterfallStateEnum.name)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    // AdLoading logic
    var adloadingState: AdloadingState
        get() {
            return mAdLoadingStateEnum
        }
        set(adloadingStateEnum) {
            // Same rule as the waterfall setter: ad events fire on change only, named from the
            // lowercased enum, e.g. TIMEOUT gives cdo_ad_timeout, routed to onAdTimeout.
            try {
                CLog.d(TAG, adloadingStateEnum.name)

                if (mAdLoadingStateEnum != adloadingStateEnum) {
                    mAdLoadingStateEnum = adloadingStateEnum
                    raiseAdEventFromString(adloadingStateEnum.name)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    /**
     * Builds the event map from current state and hands it to the matching listener method of the
     * stored request. Names with no branch in the when, such as not_started or revenue_params,
     * build the map but call no listener. The !! on the request throws if start never stored one,
     * and the catch only prints that.
     */
    fun raiseAdEventFromString(eventStr: String) {
        try {
            val eventNameStr = eventStr.lowercase(Locale.ROOT)
            var isFirst = false
            // is_first is true when the name is tracked and not yet raised; e.g. a second revenue
            // callback in the same attempt sends is_first false.
            if (mMapAdloadingEventsReported.containsKey(eventNameStr)) {
                isFirst = mMapAdloadingEventsReported[eventNameStr] == false
                mMapAdloadingEventsReported[eventNameStr] = true
            }

            // Before start or before any loader exists these fall back to empty strings rather
            // than failing.
            val zoneStr = mAdRequestObj?.zoneStr ?: ""
            val adKey = adLoader?.adKey ?: ""
            val adProviderName = adLoader?.adProviderName ?: ""

            // The time fields are read at the moment of the call, so for a running waterfall they
            // show elapsed time up to this event.
            val mapAdEvent: HashMap<String, String> = hashMapOf(
                "zone" to zoneStr,
                "waterfall_id" to waterfallId,
                "waterfall_index" to currentIndex.toString(),
                "waterfall_message" to message,
                "waterfall_time_total" to waterfallTotalTime.toString(),
                "waterfall_time_running" to waterfallRunningTime.toString(),
                "ad_time_total" to adloadingTotalTime.toString(),
                "ad_key" to adKey,
                "provider" to adProviderName,
                "is_first" to isFirst.toString(),
                "name" to "cdo_ad_$eventNameStr"
            )

            when (eventNameStr) {
                "requested" -> mAdRequestObj!!.listener.onAdRequested(mAdRequestObj!!, mapAdEvent)
                "success" -> {
                    // Adds media_aspect_ratio only for the one loader type checked in
                    // attachAdAspectRatioToMapIfNeeded; the map is otherwise the same for every
                    // provider.
                    attachAdAspectRatioToMapIfNeeded(mAdLoaderObj, mapAdEvent)
                    mAdRequestObj!!.listener.onAdSuccess(mAdRequestObj!!, mapAdEvent)

                }
                "failed" -> mAdRequestObj!!.listener.onAdFailed(mAdRequestObj!!, mapAdEvent)
                "timeout" -> mAdRequestObj!!.listener.onAdTimeout(mAdRequestObj!!, mapAdEvent)
                "error" -> mAdRequestObj!!.listener.onAdError(mAdRequestObj!!, mapAdEvent)
                "cancelled" -> mAdRequestObj!!.listener.onAdCancelled(mAdRequestObj!!, mapAdEvent)
                "reward" -> {
                    mapAdEvent["reward"] = mAdRewardInt.toString()
                    mAdRequestObj!!.listener.onAdRewarded(mAdRequestObj!!, mapAdEvent)
                }
                "revenue" -> {
                    mapAdEvent["revenue"] = mAdRevenueDbl.toString()
                    mAdRequestObj!!.listener.onAdRevenue(mAdRequestObj!!, mapAdEvent)
                }
                "provider_initialized" -> {
                    mapAdEvent["init_time"] = mAdProviderInitTime.toString()
                    mAdRequestObj!!.listener.onAdProviderInitialized(mAdRequestObj!!, mapAdEvent)
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Mirror of raiseAdEventFromString for waterfall events; its map has no ad_time_total, and
     * cached is tracked for is_first but delivered to no listener.
     */
    fun raiseWaterfallEventFromString(eventStr: String) {
        try {
            val eventNameStr = eventStr.lowercase(Locale.ROOT)
            var isFirst = false
            if (mMapWaterfallEventsReported.containsKey(eventNameStr)) {
                isFirst = mMapWaterfallEventsReported[eventNameStr] == false
                mMapWaterfallEventsReported[eventNameStr] = true
            }

            val zoneStr = mAdRequestObj?.zoneStr ?: ""
            val adKey = adLoader?.adKey ?: ""
            val adProviderName = adLoader?.adProviderName ?: ""

            val mapAdEvent: HashMap<String, String> = hashMapOf(
                "zone" to zoneStr,
                "waterfall_id" to waterfallId,
                "waterfall_index" to currentIndex.toString(),
                "waterfall_message" to message,
                "waterfall_time_total" to waterfallTotalTime.toString(),
                "waterfall_time_running" to waterfallRunningTime.toString(),
                "ad_key" to adKey,
                "provider" to adProviderName,
                "is_first" to isFirst.toString(),
                "name" to "cdo_waterfall_$eventNameStr",
            )

            when (eventNameStr) {
                "started" -> mAdRequestObj!!.listener.onWaterfallStarted(mAdRequestObj!!, mapAdEvent)
                "paused" -> mAdRequestObj!!.listener.onWaterfallPaused(mAdRequestObj!!, mapAdEvent)
                "resumed" -> mAdRequestObj!!.listener.onWaterfallResumed(mAdRequestObj!!, mapAdEvent)
                "success" -> mAdRequestObj!!.listener.onWaterfallSuccess(
                    mAdRequestObj!!,
                    mapAdEvent
                )
                "failed" -> mAdRequestObj!!.listener.onWaterfallFailed(mAdRequestObj!!, mapAdEvent)
                "cancelled" -> mAdRequestObj!!.listener.onWaterfallCancelled(mAdRequestObj!!, mapAdEvent)
                "error" -> mAdRequestObj!!.listener.onWaterfallError(mAdRequestObj!!, mapAdEvent)
                "cached" -> Unit
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds the ratio only when all of these hold: a loader exists, its profile's provider is
     * applovin, it is an AppLovinNativeBiddingLoader, its profile's template is 3, and the ratio
     * is not blank.
     */
    private fun attachAdAspectRatioToMapIfNeeded(
        adLoader: AdLoader?,
        mapAdEvent: HashMap<String, String>
    ) {
        if (adLoader == null) return

        if (adLoader.adProfileModel.provider == AdProvider.applovin.name) {
            if (adLoader is AppLovinNativeBiddingLoader) {
                if (adLoader.adProfileModel.template == 3) {
                    val aspectRatio = adLoader.aspectRatio
                    if (aspectRatio.isNotBlank()) {
                        mapAdEvent["media_aspect_ratio"] = aspectRatio
                    }
                }

            }
        }
    }

    // Current profile index in mAdProfileModelsList
    val currentIndex: Int
        get() {
            return mCurrentIndexInt
        }

    // Set current profile index in mAdProfileModelsList
    fun setCurrentIndex(currentIndexInt: Int): Boolean {
        // Accepts any index below the list size; otherwise it returns false and leaves the index
        // unchanged. Before start the list is uninitialized and the catch returns false.
        return try {
            if (mAdProfileModelsList.size > currentIndexInt) {
                mCurrentIndexInt = currentIndexInt
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    // Set next profile index in mAdProfileModelsList
    fun setNextIndex(): Boolean {
        return try {
            // With 3 profiles and index 2, 3 > 3 is false, so it returns false and the index stays
            // 2; callers then mark the waterfall FAILED.
            if (mAdProfileModelsList.size > currentIndex + 1) {
                setCurrentIndex(currentIndex + 1)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * clearMessage empties it before each loadAd; otherwise it keeps the last text set, which
     * every later event repeats as waterfall_message.
     */
    var message: String
        get() {
            return mMessageStr
        }
        set(messageStr) {
            mMessageStr = messageStr
        }

    fun clearMessage() {
        message = ""
    }

    // Waterfall & adloading times
    val waterfallRunningTime: Long
        get() {
            // Elapsed time minus completed pauses. Example: started at 1000, now 9000, one
            // finished pause of 2000 gives 6000 while waterfallTotalTime gives 8000. A pause still
            // in progress is not subtracted until resume adds it.
            if (mWaterfallStartTimeLng > 0) {
                return if (mWaterfallEndTimeLng > 0) {
                    mWaterfallEndTimeLng - mWaterfallStartTimeLng - mWaterfallPauseTimeAccumulatorLng
                } else {
                    System.currentTimeMillis() - mWaterfallStartTimeLng - mWaterfallPauseTimeAccumulatorLng
                }
            }

            return 0
        }

    /**
     * Unlike the running time, this includes paused spans.
     */
    val waterfallTotalTime: Long
        get() {
            if (mWaterfallStartTimeLng > 0) {
                return if (mWaterfallEndTimeLng > 0) {
                    mWaterfallEndTimeLng - mWaterfallStartTimeLng
                } else {
                    System.currentTimeMillis() - mWaterfallStartTimeLng
                }
            }

            return 0
        }

    val adloadingTotalTime: Long
        get() {
            // Measured from the start of the current attempt, since executeAdLoading resets the
            // start time; 0 only before any attempt has begun.
            if (mAdLoadingStartTimeLng > 0) {
                return if (mAdLoadingEndTimeLng > 0) {
                    mAdLoadingEndTimeLng - mAdLoadingStartTimeLng
                } else {
                    System.currentTimeMillis() - mAdLoadingStartTimeLng
                }
            }

            return 0
        }

    /**
     * RESUMED counts as running, so start does nothing on a resumed waterfall and pause still
     * works after a resume.
     */
    val isStarted: Boolean
        get() {
            return waterfallState == WaterfallState.STARTED ||
                    waterfallState == WaterfallState.RESUMED
        }

    val isPaused: Boolean
        get() {
            return waterfallState == WaterfallState.PAUSED
        }

    val isSuccess: Boolean
        get() {
            return waterfallState == WaterfallState.SUCCESS
        }

    val isFailed: Boolean
        get() {
            return waterfallState == WaterfallState.FAILED
        }

    val isError: Boolean
        get() {
            return waterfallState == WaterfallState.ERROR
        }

    val isCancelled: Boolean
        get() {
            return waterfallState == WaterfallState.CANCELLED
        }

    /**
     * The four end states; start and cancel do nothing once this is true, and executeAdLoading
     * marks the attempt CANCELLED instead of loading.
     */
    val isFinished: Boolean
        get() {
            return waterfallState == WaterfallState.ERROR ||
                    waterfallState == WaterfallState.SUCCESS ||
                    waterfallState == WaterfallState.FAILED ||
                    waterfallState == WaterfallState.CANCELLED
        }


    //endregion

    fun cancel() {
        // The start time check makes cancel a no-op before a successful start, when no request is
        // stored for the listener calls. An attempt already answered keeps its state; only an
        // unstarted or pending one is marked CANCELLED, before the waterfall itself.
        if (!isFinished && mWaterfallStartTimeLng > 0) {
            stopTimeoutTimers()

            if (adloadingState == AdloadingState.NOT_STARTED || adloadingState == AdloadingState.REQUESTED) {
                adloadingState = AdloadingState.CANCELLED
            }
            waterfallState = WaterfallState.CANCELLED
        }
    }

    /**
     * Does nothing while running or once finished, resumes when paused, and otherwise begins at
     * index 0. The list and request are stored before the empty check, so the ERROR event for an
     * empty list can still reach the listener.
     */
    fun start(adProfileModelsList: List<AdProfileModel>, adRequest: AdRequest) {
        try {
            if (!isStarted) {
                if (waterfallState == WaterfallState.PAUSED) {
                    resume()
                } else if (!isFinished) {
                    mAdProfileModelsList = adProfileModelsList
                    mAdRequestObj = adRequest

                    if (mAdProfileModelsList.isNotEmpty()) {
                        mWaterfallStartTimeLng = System.currentTimeMillis()
                        if (setCurrentIndex(0)) {
                            waterfallState = WaterfallState.STARTED
                        } else {
                            message = "waterfall index 0 could not be set"
                            waterfallState = WaterfallState.ERROR
                        }
                    } else {
                        message = "waterfall has no profiles"
                        waterfallState = WaterfallState.ERROR
                    }
                    // isStarted is false when ERROR was just set, so loading begins only after a
                    // successful STARTED.
                    if (isStarted) {
                        executeAdLoading()
                    }
                }
            }
        } catch (e: Exception) {
            // The exception text, when present, replaces the message before the ERROR event so it
            // travels with that event.
            e.message?.let { excmsg ->
                message = excmsg
            }
            waterfallState = WaterfallState.ERROR
        }
    }


    /**
     * The pending attempt is marked CANCELLED, so a late result or timeout for it no longer
     * matches REQUESTED and cannot move the index. The loader is not stopped, and the timer runs
     * until it fires and finds the state changed.
     */
    fun pause() {
        try {
            if (isStarted) {
                mWaterfallPauseTimeLng = System.currentTimeMillis()
                waterfallState = WaterfallState.PAUSED
                if (adloadingState == AdloadingState.REQUESTED) {
                    adloadingState = AdloadingState.CANCELLED
                }
            }
        } catch (e: Exception) {
            CLog.d(TAG, "pause Exception " + e.message)
            message = TAG + "pause Exception " + e.message
            // Errors here raise the error event directly, without changing the state.
            raiseWaterfallEventFromString("error")
        }
    }


    /**
     * Adds the finished pause to the accumulator, then reruns executeAdLoading at the same index,
     * so the interrupted profile is requested again from scratch. Example: paused at 5000 and
     * resumed at 7000 adds 2000.
     */
    fun resume() {
        try {
            if (waterfallState == WaterfallState.PAUSED) {
                if (mWaterfallPauseTimeLng > 0) {
                    mWaterfallPauseTimeAccumulatorLng += System.currentTimeMillis() - mWaterfallPauseTimeLng
                }

                mWaterfallPauseTimeLng = 0
                waterfallState = WaterfallState.RESUMED
                executeAdLoading()
            }
        } catch (e: Exception) {
            CLog.d(TAG, "resume Exception " + e.message)
            message = TAG + "resume Exception " + e.message
            raiseWaterfallEventFromString("error")
        }
    }

    /**
     * Cancelling the TimerTask stops a pending timeout; cancelling the Timer ends its thread. The
     * timeout task also calls this on itself while running, which then only ends the thread.
     */
    private fun stopTimeoutTimers() {
        try {
            mAdTimer.cancel()
            mAdTimerThread?.cancel()
        } catch (e: Exception) {
            CLog.d(TAG, "stopTimeoutTimers Exception " + e.message)
        }
    }

    /**
     * Loaders are matched by their profile's adUnit, not by object, so a result from an older
     * loader with the same adUnit counts as current. A null on either side throws inside the try
     * and returns false.
     */
    private fun isCurrentAdLoader(adLoaderObj: AdLoader?): Boolean {
        return try {
            val adUnit = adLoaderObj!!.adProfileModel.adUnit
            adUnit == mAdLoaderObj!!.adProfileModel.adUnit
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Conditions are semicolon-separated type:values pairs, e.g. hours:8,9,10, which passes only
     * while the UTC hour is 8, 9 or 10. Only the hours type is tested; entries without exactly one
     * colon, with empty values or of other types are skipped, and an empty string passes.
     */
    private fun checkConditions(): Boolean {
        var isConditionsMet = true

        if (mAdProfileModelObj.conditions.isNotEmpty()) {
            val conditionsArr = mAdProfileModelObj.conditions.split(";")
            for (strCondition in conditionsArr) {
                val conditionElementsArr =
                    strCondition.split(":")
                if (conditionElementsArr.size == 2) {
                    val strType = conditionElementsArr[0]
                    val strValues = conditionElementsArr[1]
                    if (strValues.isNotEmpty()) {
                        val valuesArr =
                            strValues.split(",")
                        if (strType == "hours") {
                            val rightNow = Calendar.getInstance()
                            val timeZone = TimeZone.getTimeZone("UTC")
                            rightNow.timeZone = timeZone

                            val hour24hrs = rightNow.get(Calendar.HOUR_OF_DAY)
                            // Values are compared as text against the unpadded hour, so 9 matches
                            // but 09 does not. Each hours entry overwrites the result, so with
                            // several the last one decides.
                            isConditionsMet = valuesArr.contains(hour24hrs.toString())
                        }
                    }
                }
            }
        }

        return isConditionsMet
    }

    /**
     * This method lock is the same monitor the callbacks and the timeout lock, and it is
     * reentrant, so the recursive calls below run without blocking. Each recursion advances the
     * index, so its depth is bounded by the profile count.
     */
    @Synchronized
    private fun executeAdLoading() {
        CLog.d(TAG, "executeAdLoading")
        try {
            // Start new timer
            resetAdloadingEvents()
            adloadingState = AdloadingState.NOT_STARTED

            // A finished waterfall loads nothing; the fresh attempt is marked CANCELLED so the
            // listener still hears of it.
            if (isFinished) {
                CLog.d(TAG, "Waterfall is already finished")
                adloadingState = AdloadingState.CANCELLED
            } else {
                mAdProfileModelObj = mAdProfileModelsList[currentIndex]

                // A profile outside its hours counts as a failed attempt; while paused the index
                // stays put, so resume retries this profile.
                if (!checkConditions()) {
                    message = "conditions not met"
                    adloadingState = AdloadingState.FAILED

                    // Request next ad profile
                    if (!isFinished && !isPaused) {
                        if (setNextIndex()) {
                            executeAdLoading()
                        } else {
                            waterfallState = WaterfallState.FAILED
                        }
                    }
                } else {
                    mAdProfileModelObj.requestTime = System.currentTimeMillis()
                    mAdLoaderObj = AdLoaderFactory.createAdLoader(
                        context,
                        mAdProfileModelObj,
                        object : OnAdLoaderFinishedListener {
                            // A result and the timeout check and change the ad state under the
                            // waterfall's lock, so only one of them moves the waterfall on.
                            override fun onAdLoaderSuccess(adLoader: AdLoader, detailsStr: String) { synchronized(this@Waterfall) {
                                CLog.d(TAG, "onAdLoaderSuccess")
                                mAdLoadingEndTimeLng = System.currentTimeMillis()
                                message = detailsStr
                                // A result from a loader other than the current one is still
                                // reported as an ad success event but changes no state.
                                if (!isCurrentAdLoader(adLoader)) {
                                    raiseAdEventFromString("success")
                                    CLog.d(TAG, "not current ad loader")
                                    return
                                }
                                // Only a REQUESTED attempt can win: its timer is stopped and both
                                // states become SUCCESS, which ends the run.
                                if (adloadingState == AdloadingState.REQUESTED) {
                                    stopTimeoutTimers()
                                    adloadingState = AdloadingState.SUCCESS
                                    waterfallState = WaterfallState.SUCCESS
                                } else {
                                    // A success arriving when the attempt is no longer REQUESTED,
                                    // e.g. after a pause marked it CANCELLED, is still reported
                                    // unless the waterfall was cancelled.
                                    if (!isCancelled) {
                                        message = "onAdLoaderSuccess but state is not REQUESTED"
                                        raiseAdEventFromString("success")
                                    }
                                    CLog.d(TAG, "onAdLoaderSuccess but state is not REQUESTED")
                                }
                            } }

                            override fun onAdLoaderFailed(
                                adLoader: AdLoader?,
                                error: CalldoradoAdsError
                            ) { synchronized(this@Waterfall) {
                                CLog.d(TAG, "onAdLoaderFailed")
                                mAdLoadingEndTimeLng = System.currentTimeMillis()
                                if (!isCurrentAdLoader(adLoader)) {
                                    raiseAdEventFromString("failed")
                                    CLog.d(TAG, "not current ad loader")
                                    return
                                }
                                // Only a pending attempt advances the waterfall; the error's
                                // message, if any, becomes the message of the failed event. While
                                // paused the index stays, so resume retries the same profile.
                                if (adloadingState == AdloadingState.REQUESTED) {
                                    stopTimeoutTimers()
                                    error.message?.let { excmsg ->
                                        message = excmsg
                                    }
                                    adloadingState = AdloadingState.FAILED

                                    // Request next ad profile
                                    if (!isFinished && !isPaused) {
                                        if (setNextIndex()) {
                                            executeAdLoading()
                                        } else {
                                            waterfallState = WaterfallState.FAILED
                                        }
                                    }
                                } else {
                                    // Failures of an attempt that is no longer pending are still
                                    // reported but move nothing.
                                    raiseAdEventFromString("failed")

                                }
                            } }


                            override fun onAdRevenuePaid(
                                adLoader: AdLoader?,
                                adRevenueDbl: Double,
                                placementIdStr: String
                            ) {
                                // The revenue, reward and init callbacks take no lock and change
                                // no state; they only store a value and raise an event.
                                mAdRevenueDbl = adRevenueDbl
                                CLog.d(TAG, "$adRevenueDbl from $placementIdStr")
                                message = "$adRevenueDbl $placementIdStr"
                                raiseAdEventFromString("revenue")
                            }

                            override fun onAdRevenueParams(adLoader: AdLoader?, eventParams: Bundle) {
                                CLog.d(TAG, "onAdRevenueParams: $eventParams")
                                message = "onAdRevenueParams: $eventParams"
                                // revenue_params has no branch in raiseAdEventFromString, so this
                                // reaches no listener; the Bundle goes to FirebaseStatBroadcast as
                                // ad_impression instead.
                                raiseAdEventFromString("revenue_params")

                                FirebaseStatBroadcast.sendFirebaseStatIfPossible(
                                    context,
                                    "ad_impression",
                                    eventParams
                                )
                            }

                            override fun onAdRewarded(
                                adLoader: AdLoader?,
                                adRewardInt: Int,
                                labelStr: String
                            ) {
                                // Stored so the reward event can carry it in its reward field.
                                mAdRewardInt = adRewardInt
                                CLog.d(TAG, "$adRewardInt from $labelStr")
                                message = "$adRewardInt $labelStr"
                                raiseAdEventFromString("reward")
                            }

                            override fun onAdLoaderInitialized(adLoader: AdLoader, providerStr: String, initTimeLng: Long) {
                                CLog.d(TAG, "$providerStr initialized in $initTimeLng")
                                mAdProviderInitTime = initTimeLng
                                // Delivered to onAdProviderInitialized with the stored time as
                                // init_time.
                                raiseAdEventFromString("provider_initialized")
                            }
                        },
                        customAdViewList
                    )

                    // A null loader marks the attempt ERROR and moves on straight away; unlike the
                    // failure paths this does not check for a pause.
                    if (mAdLoaderObj == null) {
                        adloadingState = AdloadingState.ERROR

                        if (setNextIndex()) {
                            executeAdLoading()
                        } else {
                            waterfallState = WaterfallState.FAILED
                        }

                        CLog.d(
                            TAG,
                            "No AdLoader is available for index " + currentIndex + " provider " + mAdProfileModelObj.provider
                        )
                    } else {
                        // Cancels the previous attempt's timer before arming a new one, so the
                        // earlier timeout cannot fire against this attempt.
                        stopTimeoutTimers()
                        mAdLoadingStartTimeLng = System.currentTimeMillis()
                        CLog.d(
                            TAG,
                            "Calling loadAd for index " + currentIndex + " provider " + mAdProfileModelObj.provider
                        )
                        clearMessage()
                        // REQUESTED is set, and the timer armed, before loadAd: the result
                        // callbacks act only on REQUESTED and call stopTimeoutTimers, so a result
                        // delivered at once needs both in place.
                        adloadingState = AdloadingState.REQUESTED
                        val baseMilliseconds = mAdProfileModelObj.timeout.baseMilliseconds
                        val nickname = mAdProfileModelObj.nickname

                        CLog.d(
                            TAG,
                            "starting timeout monitor in coroutine with " + baseMilliseconds + " ms. for " +
                                    nickname + " ad with key " + mAdProfileModelObj.adUnit
                        )

                        // The timeout fires on the Timer's own thread, not the caller's. The delay
                        // is the profile's base timeout in milliseconds. stopTimeoutTimers ends
                        // the thread.
                        mAdTimerThread = Timer("adTimeMonitor", false)
                        mAdTimer = mAdTimerThread!!.schedule(
                            mAdProfileModelObj.timeout.baseMilliseconds
                        ) { synchronized(this@Waterfall) {
                            // A task that waited for the lock while a result moved the waterfall
                            // on to a later attempt is no longer the current one, and is ignored.
                            if (mAdTimer !== this) return@schedule
                            stopTimeoutTimers()

                            // Only a still-pending attempt times out: the loader is destroyed,
                            // TIMEOUT is raised and the next profile is tried, e.g. with a base of
                            // 5000 ms the second profile starts about 5 s after the first loadAd.
                            if (adloadingState == AdloadingState.REQUESTED) {
                                CLog.d(TAG, "mAdTimer hit. adding timeout")
                                mAdLoaderObj!!.destroy()
                                adloadingState = AdloadingState.TIMEOUT
                                if (setNextIndex()) {
                                    executeAdLoading()
                                } else {
                                    waterfallState = WaterfallState.FAILED
                                }
                            } else {
                                CLog.d(
                                    TAG,
                                    "mAdTimer hit but ignored becuase AdloadingState = " + adloadingState.name
                                )
                            }
                        } }

                        // Called last, after state and timer are set up; the outcome arrives
                        // through the listener passed to the factory.
                        mAdLoaderObj!!.loadAd()
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception in an attempt marks it ERROR and moves on; when no profile is left the
            // waterfall ends FAILED with its own message.
            message = "Error caught during executeAdLoading " +e.message
            adloadingState = AdloadingState.ERROR

            CLog.d(TAG, message)

            if (setNextIndex()) {
                executeAdLoading()
            } else {
                message = "No more elements left in Waterfall"
                waterfallState = WaterfallState.FAILED
            }
        }
    }
}
