package com.calldorado.ads.adsapi

import android.content.Context
import android.os.Bundle
import com.calldorado.ads.adsapi.models.AdRequest
import com.calldorado.ads.adsapi.models.AdRequestInitStatus
import com.calldorado.ads.adsapi.models.CustomAdView
import com.calldorado.base.AdsUtils
import com.calldorado.base.NativeAdCustomColor
import com.calldorado.base.listeners.DisplayedListenerHandler
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdsCardSize
import com.calldorado.base.network.NetworkConnectivityManager
import com.calldorado.base.network.NetworkState
import com.calldorado.base.repository.AdProfilesRepository
import com.calldorado.doralytics.sdk.DoraSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Public top-level constant, visible to any file in or importing this package.
 */
const val TAG = "7.0_AdsAPI"

object AdsAPI
{    
    // Zone for cycling in-app
    private var mNextInAppZone: String = "in_app_1"

    // Ads Module is ready to make requests if true
    internal var mIsConfigSet = false

    // If true a valid cached ad request is preferred and the running waterfall is cancelled
    internal var mBolCachePrioritized = true

    // True once the connectivity manager has been started
    private var mIsInitialized = false

    private var mLastExceptionObj: Exception? = null

    fun setAdCustomColors(zoneName: String?, nativeAdCustomColor: NativeAdCustomColor?) {
        // A null zone or colour is ignored, and nothing is stored.
        if (zoneName == null || nativeAdCustomColor == null) return
        repository.customColorList[zoneName] = nativeAdCustomColor
    }
    
    // Zone storage
    private val repository = AdProfilesRepository()

    private var mConnectivityManagerObj: NetworkConnectivityManager? = null

    /**
     * Toggles Ad Module logging based on the stored preference
     */
    private fun toggleAdModuleLogging(context: Context) {
        val prefs = context.getSharedPreferences(
            "ad_module_prefs",
            Context.MODE_PRIVATE
        )
        // Logging is off unless the preference has been stored as true.
        val shouldEnableLogging = prefs.getBoolean("ad_cfg_qwcb", false)
        CLog.getInstance(context).enableAll(shouldEnableLogging)
    }

    /**
     * All ad events are sent to this listener
     */
    private var mSimpleEventsListener: (HashMap<String, String>) -> Unit = { CLog.d(TAG, "mSimpleEventsListener not set") }

    // Returns false only if the assignment itself throws.
    fun setSimpleEventsListener(simpleEventsListener: (HashMap<String, String>) -> Unit): Boolean {
        return try {
            mSimpleEventsListener = simpleEventsListener
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Kickstarts the sdk and applies the waterfall config once it is available
     */
    @JvmStatic
    fun init(context: Context) {
        toggleAdModuleLogging(context)
        DoraSDK.init(
            context,
            AdsUtils.getDoraApiToken(context),
            AdsUtils.getDoraAppKey(context)
        ) {
            // A missing value yields an empty string and the config is left as is. Malformed text
            // makes the JSONObject constructor throw JSONException.
            val zonesFromConfig: String = DoraSDK.getConfigValue("cdo_ads", "waterfall", "")
            if (zonesFromConfig.isNotEmpty()) {
                setConfig(JSONObject(zonesFromConfig), context)
            }
        }
    }

    /**
     * Update the config used for the waterfall
     *
     * @return true when the config update was started
     */
    fun setConfig(config: JSONObject, context: Context): Boolean {
        // Cleared at once but set again only after every zone has been parsed on the IO thread.
        // Until then loadAd returns a WATERFALL_NO_CONFIG request. If parsing throws, the flag
        // stays false, while zones stored before the failing one remain in the repository.
        mIsConfigSet = false
        return try {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // A config without "zones" throws here, so mIsConfigSet stays false.
                    val zoneArray = config.getJSONArray("zones")

                    if (config.has("cache_prioritized")) {
                        mBolCachePrioritized = config.getBoolean("cache_prioritized")
                    }

                    for (index in 0 until zoneArray.length()) {
                        val zone = zoneArray.getJSONObject(index)
                        val name = zone.getString("name")
                        val elements = zone.getJSONArray("profiles")

                        // Profiles are kept as JSON text per zone name.
                        repository.setZone(name, elements.toString())
                    }
                    mIsConfigSet = true
                    CLog.d(TAG, "all zones and config set")

                } catch (e: Exception) {
                    CLog.d(TAG, "setConfig.CoroutineScope.launch Exception " + e.message)
                }
            }

            // Runs right after launch returns, while the zones may still be parsing.
            if (!isInitialized()) {
                initialize(context)
            }
            // True only means the parsing coroutine was launched. The zones may not be stored yet,
            // and a bad config is reported only through the log.
            true
        } catch (e: Exception) {
            CLog.d(TAG, "setConfig Exception " + e.message)
            mLastExceptionObj = e
            false
        }
    }


    fun setAdDisplayedListener(adDisplayed: () -> Unit) {
        DisplayedListenerHandler.setAdDisplayedListener(adDisplayed)
    }

    private fun isInitialized(): Boolean {
        return mIsInitialized
    }

    private fun initialize(context: Context) {
        try {
            mConnectivityManagerObj = NetworkConnectivityManager(context)
            mConnectivityManagerObj?.waitForNetwork { isAvailable ->
                CLog.d(TAG, "Network changed: available = $isAvailable")
                if (isAvailable) {
                    startOrResumeWaterfalls()
                } else {
                    pauseWaterfalls()
                }
            }

            CLog.d(TAG, "Connectivity Manager initialized.")

            mIsInitialized = true
        } catch (e: Exception) {
            // Left false so the next setConfig or startNewRequest tries to initialize again.
            mIsInitialized = false
        }
    }
    
    private fun isNetworkAvailable(): Boolean {
        return try {
            if (mIsInitialized) {
                // Safe to dereference because mIsInitialized is set only after
                // mConnectivityManagerObj was assigned.
                mConnectivityManagerObj!!.networkState == NetworkState.AVAILABLE
            } else false
            
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    
    ///////////////////////////////////////////////////
    // METHODS CALLED ON NETWORK CHANGED
    ///////////////////////////////////////////////////
    internal fun pauseWaterfalls() {
        CLog.d(TAG, "pauseWaterfalls")
        try {
            for ((_, value) in mCurrentMap) {
                // Only started waterfalls are paused. Idle, finished or already paused ones are
                // left alone.
                if (value != null && value.waterfallObj.isStarted) {
                    value.waterfallObj.pause()
                }
            }
        } catch (e: Exception) {
            CLog.d(TAG, "pauseWaterfalls Exception " + e.message)
        }
    }
    
    fun cancelWaterfalls() {
        CLog.d(TAG, "cancelWaterfalls")
        try {
            for ((_, value) in mCurrentMap) {
                // Every unfinished waterfall is cancelled, paused ones included.
                if (value != null && !value.waterfallObj.isFinished) {
                    value.waterfallObj.cancel()
                }
            }
        } catch (e: Exception) {
            CLog.d(TAG, "cancelWaterfalls Exception " + e.message)
        }
    }
    
    internal fun startOrResumeWaterfalls() {
        CLog.d(TAG, "startOrResumeWaterfalls")
        try {
            mCurrentMap.forEach { entry ->
                val value = entry.value
                if (value != null) {
                    // Paused waterfalls resume. Any other unfinished one is started fresh from the
                    // zone's stored profiles.
                    if (value.waterfallObj.isPaused) {
                        value.waterfallObj.resume()
                    } else if (!value.waterfallObj.isFinished) {
                        // The entry is read again when the coroutine runs
                        CoroutineScope(Dispatchers.IO).launch {
                            repository.getAdProfiles(entry.value!!.zoneStr)?.let {
                                entry.value!!.start(it)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            CLog.d(TAG, "startOrResumeWaterfalls Exception " + e.message)
        }
    }
    
    ///////////////////////////////////////////////////////
    // CACHE MANAGEMENT METHODS
    ///////////////////////////////////////////////////////
    private fun getCachedAd(zoneStr: String): AdRequest? {
        var adRequestCached: AdRequest? = try {
            mCacheMap[zoneStr]
        } catch (e: Exception) {
            null
        }
        try {
            if (adRequestCached != null) {
                // An invalid cached request is removed from the map so it is not checked again.
                if (!adRequestCached.isValid()) {
                    adRequestCached = null
                    mCacheMap[zoneStr] = null
                }
            }
        } catch (e: Exception) {
            adRequestCached = null
        }
        return adRequestCached
    }
    
    private fun getCurrentAd(zoneStr: String): AdRequest? {
        var adRequestCurrent: AdRequest? = try {
            mCurrentMap[zoneStr]
        } catch (e: Exception) {
            null
        }
        try {
            if (adRequestCurrent != null) {
                if (!adRequestCurrent.isValid()) {
                    adRequestCurrent = null
                    // A request consumed at least once is moved into the cache and its current
                    // slot is cleared. After its first consume it is only reachable through the
                    // cache.
                    mCurrentMap[zoneStr] = null
                }
                else if (adRequestCurrent.getAdConsumedCount() > 0) {
                    // Push current adRequest to the cache map
                    setCachedAd(zoneStr, adRequestCurrent)
    
                    adRequestCurrent = null
                    mCurrentMap[zoneStr] = null
                }
            }
        } catch (e: Exception) {
            adRequestCurrent = null
        }
        return adRequestCurrent
    }
    
    fun setCachedAd(zoneStr: String, adRequestObj: AdRequest?): Boolean {
        return try {
            mCacheMap[zoneStr] = adRequestObj
            true
        } catch (e: Exception) {
            false
        }
    }
    
    fun setCurrentAd(zoneStr: String, adRequestObj: AdRequest?): Boolean {
        return try {
            // getCurrentAd may already have moved a consumed request into the cache. A request
            // that is valid and successful is cached before being replaced, so replacing the
            // current request keeps its filled ad.
            val adRequestCurrent = getCurrentAd(zoneStr)
            if (adRequestCurrent != null && adRequestCurrent.isValid() && adRequestCurrent.waterfallObj.isSuccess) {
                setCachedAd(zoneStr, adRequestCurrent)
            }
            mCurrentMap[zoneStr] = adRequestObj
            true
        } catch (e: Exception) {
            false
        }
    }
    
    fun invalidateCurrentAdRequest(zoneStr: String) {
        // Only the current slot is cleared, and a cached request for the zone stays usable.
        mCurrentMap[zoneStr] = null
    }

    // Ad request maps
    private val mCacheMap = mutableMapOf<String, AdRequest?>()
    private val mCurrentMap = mutableMapOf<String, AdRequest?>()

    private fun startNewRequest(context: Context, zoneStr: String, externalIdStr: String, adRequestListener: AdRequestListener, customAdViewList: List<CustomAdView>): AdRequest? {
        return try {
            val adRequestObj = AdRequest(context, zoneStr, externalIdStr = externalIdStr, adRequestListener = adRequestListener, customAdViewList = customAdViewList)
            // Stored as current before starting, so the network callback can find it in
            // mCurrentMap and start or resume it later.
            setCurrentAd(zoneStr, adRequestObj)
            if (!isInitialized()) {
                // No waterfall is started here. The request stays in mCurrentMap, and the
                // connectivity callback registered by initialize starts it through
                // startOrResumeWaterfalls once a network is reported.
                adRequestObj.adRequestInitStatus = AdRequestInitStatus.UN_INITIALIZED
                initialize(context)
            } else {
                if (isNetworkAvailable()) {
                    adRequestObj.adRequestInitStatus = AdRequestInitStatus.WATERFALL_STARTED
                    CoroutineScope(Dispatchers.IO).launch {
                        // When the repository has no profiles for the zone, start is not called
                        // and the status stays WATERFALL_STARTED.
                        repository.getAdProfiles(zoneStr)?.let {
                            adRequestObj.start(it)
                        }
                    }
                } else {
                    // Left unstarted in mCurrentMap. startOrResumeWaterfalls starts it when the
                    // network comes back, because its waterfall is neither paused nor finished.
                    adRequestObj.adRequestInitStatus = AdRequestInitStatus.WATERFALL_NO_NETWORK
                }
            }
            adRequestObj
        } catch (e: Exception) {
            // A null result passes through loadAd unchanged, because the final list assignment is
            // null-safe.
            return null
        }
    }

    private var customAdViewList: List<CustomAdView> = listOf()

    /**
     * Sets the custom views used for native layouts
     */
    @JvmStatic
    fun setCustomViewList(data: List<CustomAdView>) {
        customAdViewList = data
    }

    /**
     * Call this every time you need an ad
     * Check setCampaignListener to get campaign events
     *
     * @param context Application or activity context
     * @param zoneStrParameter The zone name from Dora to load the ad from
     * @param externalIdStr An external id passed on to the ad request
     * @param allowCache Allows to use a previously fetched ad request to get the ad
     * @param adRequestListener All events from the ad waterfall are sent to this listener
     * @return AdRequest instance to work with
     */
    @JvmStatic
    fun loadAd(context: Context, zoneStrParameter: String, externalIdStr: String, allowCache: Boolean, adRequestListener: AdRequestListener): AdRequest? {
        CLog.d(TAG, "loadAd")
        var zoneStr = zoneStrParameter
        var adRequestObj: AdRequest? = null
        var bolLoadFromCache = false

        // Special case to cycle through in_app zones
        if (zoneStr == "in_app") {
            zoneStr = mNextInAppZone
            // Each "in_app" call swaps to the other zone, so three calls load in_app_1, in_app_2,
            // then in_app_1 again. Any other zone name passes through unchanged.
            mNextInAppZone = if (zoneStr == "in_app_1") "in_app_2" else "in_app_1"
        }

        // Get current ad request
        adRequestObj = getCurrentAd(zoneStr)
        try {
            // If there was no current adRequest in the map we'll try to look for cached adRequest
            if (adRequestObj == null && allowCache) {
                CLog.d(TAG, "No current ad request. Looking for cached ad request")

                val adRequestObjCached = getCachedAd(zoneStr)
                if (adRequestObjCached != null) {
                    // We found cached adRequest too. Now we'll check if it was successfull
                    if (adRequestObjCached.waterfallObj.isSuccess && adRequestObjCached.isValid()) {
                        bolLoadFromCache = true
                        adRequestObj = adRequestObjCached
                        CLog.d(TAG, "Cached ad request FOUND")
                    } else CLog.d(TAG, "Cached ad request found was not successfull")
                } else CLog.d(TAG, "No cached ad request found")
            }

            // If there was already a current adRequest we should check first if it has already been successfull and has ad available
            else if (adRequestObj != null && allowCache) {

                // Check if the current ad request was successful
                if (!adRequestObj.waterfallObj.isSuccess) {
                    CLog.d(TAG, "Current ad request found but is was not SUCCESSFULL Yet. Looking for cached ad request")

                    val adRequestObjCached = getCachedAd(zoneStr)
                    if (adRequestObjCached != null) {
                        // We've found a valid cached ad request
                        if (adRequestObjCached.waterfallObj.isSuccess && adRequestObjCached.isValid()) {
                            CLog.d(TAG, "Valid cached ad request FOUND")
                            bolLoadFromCache = true

                            // Depending on prioritized we might want to cancel showing current ad request and return cached ad request instead
                            if (mBolCachePrioritized) {
                                adRequestObj.waterfallObj.cancel()
                            }
                            adRequestObj = adRequestObjCached
                        } else CLog.d(TAG, "Cached ad request found was not successfull")
                    } else CLog.d(TAG, "No cached ad request found")
                } else CLog.d(TAG, "Current ad request with status SUCCESS")
            }
            
            // A successful cached ad request was found
            if (bolLoadFromCache && adRequestObj != null) {
                CLog.d(TAG, "Returning CACHED_AD_AVAILABLE")
                adRequestObj.adRequestListener = adRequestListener
                adRequestObj.adRequestInitStatus = AdRequestInitStatus.CACHED_AD_AVAILABLE

            }
            
            // Update the request listener for the new "owner" of a running, paused or successful request
            else if (adRequestObj != null) {
                if (adRequestObj.waterfallObj.isStarted) {
                    CLog.d(TAG, "Returning WATERFALL_RUNNING")
                    adRequestObj.adRequestListener = adRequestListener
                    adRequestObj.adRequestInitStatus = AdRequestInitStatus.WATERFALL_RUNNING
                }
                else if (adRequestObj.waterfallObj.isPaused && !isNetworkAvailable()) {
                    CLog.d(TAG, "Returning WATERFALL_PAUSED")
                    adRequestObj.adRequestListener = adRequestListener
                    adRequestObj.adRequestInitStatus = AdRequestInitStatus.WATERFALL_NO_NETWORK
                }
                else if (adRequestObj.waterfallObj.isPaused && isNetworkAvailable()) {
                    CLog.d(TAG, "Returning WATERFALL_RUNNING")
                    startOrResumeWaterfalls()
                    adRequestObj.adRequestListener = adRequestListener
                    adRequestObj.adRequestInitStatus = AdRequestInitStatus.WATERFALL_RUNNING
                }
                else if (adRequestObj.waterfallObj.isSuccess) {
                    CLog.d(TAG, "Returning AD_AVAILABLE")
                    adRequestObj.adRequestListener = adRequestListener
                    adRequestObj.adRequestInitStatus = AdRequestInitStatus.AD_AVAILABLE
                }
                // In any other case we'll start a new waterfall
                else if (adRequestObj.waterfallObj.isFinished) {
                    CLog.d(TAG, "adrequest was finished. Start new instead")
                    adRequestObj = null
                } else {
                    CLog.d(TAG, "adrequest had status " + adRequestObj.getWaterfallState().name + ". Start new instead")
                    adRequestObj = null
                }
            }

            // Did we have current OR cached request?
            if (adRequestObj == null) {
                if (mIsConfigSet) {
                    CLog.d(TAG, "Starting NEW ad request")
                    adRequestObj = startNewRequest(context, zoneStr, externalIdStr, adRequestListener, customAdViewList)
                } else {
                    // No cached or current ad request available and config not set so return empty adRequest.
                    CLog.d(TAG, "No ad request available and no config available")

                    // This placeholder is stored in neither map, so a loadAd made after the config
                    // arrives starts a real request.
                    adRequestObj = AdRequest(context, zoneStr, externalIdStr = externalIdStr, adRequestListener = adRequestListener, customAdViewList = customAdViewList)
                    adRequestObj.adRequestInitStatus = AdRequestInitStatus.WATERFALL_NO_CONFIG
                }
            }
        } catch (e: Exception) {
            CLog.d(TAG, "prepareAd Exception " + e.message)
            adRequestObj!!.adRequestInitStatus = AdRequestInitStatus.REQUEST_ERROR
            adRequestObj.waterfallObj.message = "prepareAd Exception " + e.message
        }
        // Every returned request, cached ones included, gets the list from the latest
        // setCustomViewList call.
        adRequestObj?.customAdViewList = this@AdsAPI.customAdViewList
        return adRequestObj
    }

    @JvmStatic
    fun setCampaignListener(campaignCallback: (String) -> Unit) {
        DoraSDK.setCampaignListener { campaign ->
            campaignCallback(campaign)
        }
    }

    /**
     * Sends an event to the Dora console
     *
     * @param name The event name
     */
    @JvmStatic
    fun sendEvent(name: String) {
        DoraSDK.sendEvent(name, "IN_APP_AD_EVENT")
    }

    /**
     * Sends an event to the Dora console
     *
     * @param name The event name
     * @param params A hashmap containing any custom parameters you wish to track.
     */
    @JvmStatic
    fun sendEvent(name: String, params: HashMap<String, String>) {
        DoraSDK.sendEvent(name, "IN_APP_AD_EVENT", params)
    }

    /**
     * Sends an event to the Dora console
     *
     * @param value The money value of the purchase
     * @param currencyCode The currency code (EUR, USD or similar)
     * @param valueCount The amount of items added
     * @param name The event name
     * @param customParams A hashmap containing any custom parameters you wish to track
     * @param type You shouldn't really supply this unless you know what you're doing
     */
    @JvmStatic
    fun sendPurchaseEvent(name: String = Constants.IN_APP_PURCHASE_DEFAULT_STAT_NAME, type: String = Constants.STAT_TYPE_IN_APP, value: Long, currencyCode: String, valueCount: Int = 1, customParams: HashMap<String, String>) {
        DoraSDK.sendPurchaseEvent(name, type, value, currencyCode, valueCount, customParams)
    }

    @JvmStatic
    fun getDoraClientKey() = DoraSDK.getClientKey()

    /**
     * Will return an ad if successfull otherwise nothing.
     *
     * @param zoneStr The zone name to load from
     * @return The ad data to fill into view
     */
    fun consumeAd(context: Context, zoneStr: String): AdRequest? {
        return try {
            var adRequestObj = getCurrentAd(zoneStr)
            // With no current request, null is returned and the cache is not consulted.
            if (adRequestObj == null) {

            } else if (adRequestObj.isValid()) {
                adRequestObj.consume()
                // The request also stays in mCurrentMap. getCurrentAd clears that slot once
                // adConsumedCount is above zero.
                setCachedAd(zoneStr, adRequestObj)
            } else {
                setCurrentAd(zoneStr, null)
                adRequestObj.waterfallObj.cancel()
                adRequestObj = null
            }
            adRequestObj
        } catch (e: Exception) {
            null
        }
    }

    fun getAdSizeFromLoadedZoneName(zone: String): AdsCardSize {
        return repository.getAdSizeFromLoadedZoneName(zone)
    }

    ////////////////////////////////////
    // Technical methods
    ////////////////////////////////////
    fun setIsTestDevice(isTestDevice: Boolean) {
        AdsUtils.setTestDevice(isTestDevice)
    }

    /**
     * Sends an in-app ad event to Dora without its name and type fields in the payload.
     *
     * @param mapEventsData Usually this is the returned hashmap coming from AdRequestListener event.
     */
    private fun sendInAppAdEvent(mapEventsData: HashMap<String, String>) {
        // Create a copy but remove name and type
        val eventMapCopy = HashMap<String, String>()
        // A copy is used so that removing name and type does not change the map handed to the user
        // listener afterwards.
        eventMapCopy.putAll(mapEventsData)
        val eventNameStr = eventMapCopy["name"]
        val eventTypeStr = eventMapCopy["type"]
        eventMapCopy.remove("name")
        eventMapCopy.remove("type")

        // Fire the event with the remaining data
        DoraSDK.sendEvent(eventNameStr, eventTypeStr, eventMapCopy)
    }

    /**
     * Whenever we trigger an event we send that event to our own simpleEventListener to log it
     *
     * @param mapEventsData Event data
     * @return true if the listener was invoked
     */
    private fun invokeSimpleEventsListener(mapEventsData: HashMap<String, String>): Boolean {
        return try {
            // A type already present is kept. Without one, a zone starting with "in_app" in any
            // case gets IN_APP_AD_EVENT, and a name starting with "cdo_" is renamed. For example,
            // zone "in_app_2" with name "cdo_ad_clicked" gives "in_app_ad_clicked". Every other
            // event gets CDO_STAT_V7_AD.
            if (!mapEventsData.containsKey("type")) when {
                    mapEventsData.containsKey("zone")
                    && mapEventsData["zone"]?.startsWith("in_app", ignoreCase = true) == true -> {
                    mapEventsData["type"] = "IN_APP_AD_EVENT"

                    if (mapEventsData.containsKey("name") && mapEventsData["name"] != null) {
                        var eventNameStr = mapEventsData["name"]
                        if (eventNameStr?.startsWith("cdo_", ignoreCase = true) == true) {
                            // replace is case-sensitive, so a name starting with "CDO_" passes the
                            // check above but keeps its text.
                            eventNameStr = eventNameStr.replace("cdo_", "in_app_")
                            mapEventsData["name"] = eventNameStr
                        }
                    }
                }
                else -> mapEventsData["type"] = "CDO_STAT_V7_AD"
            }

            // Send in-app events to Dora
            if (mapEventsData["type"] == "IN_APP_AD_EVENT") sendInAppAdEvent(mapEventsData)

            // Send all events to user's listener
            mSimpleEventsListener.invoke(mapEventsData)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
	fun setAllowPersonalizedAds(context: Context, isAllowed: Boolean) {
        // The preference is written with apply, so the disk write happens in the background.
        context.getSharedPreferences("cdo_preferences",Context.MODE_PRIVATE)
            .edit().putBoolean("shouldShowPersonalisedAds", isAllowed).apply()
    }
    
    
    
    
    ////////////////////////
    // USER LISTENER
    ////////////////////////
    interface AdRequestListener {
        fun onWaterfallStarted(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            // The default name is added only when absent, so a name supplied by the caller is
            // kept.
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_waterfall_started"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onWaterfallSuccess(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            // Fill time is recorded before the event is dispatched.
            adRequest.setFillTime()
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_waterfall_success"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onWaterfallFailed(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_waterfall_failed"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onWaterfallCancelled(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_waterfall_cancelled"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onWaterfallPaused(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_waterfall_paused"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onWaterfallResumed(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_waterfall_resumed"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onWaterfallError(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_waterfall_error"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdRequested(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_requested"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdSuccess(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_success"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdFailed(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_failed"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdTimeout(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_timeout"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdCancelled(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_cancelled"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdDisplayedSuccess(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_displayed"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdDisplayedError(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_display_error"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdError(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_error"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdImpression(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_impression"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdViewed(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_viewed"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdClicked(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_clicked"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdLoaded(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_loaded"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdClosed(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_closed"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdClickedReturned(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_clicked_returned"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdOverlayClicked(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_overlay_clicked"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdRevenue(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_revenue"
            invokeSimpleEventsListener(mapPayload)
        }

        /**
         * Revenue params are not forwarded to the events listener by default.
         */
        fun onAdRevenueParams(adRequest: AdRequest, params: Bundle) {}

        fun onAdProviderInitialized(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] =
                "cdo_ad_provider_initialized"
            invokeSimpleEventsListener(mapPayload)
        }

        fun onAdRewarded(adRequest: AdRequest, mapPayload: HashMap<String, String>) {
            if (!mapPayload.containsKey("name")) mapPayload["name"] = "cdo_ad_rewarded"
            invokeSimpleEventsListener(mapPayload)
        }
    }

}
