/*
 * setZone stores each zone's profiles as raw JSON text in this instance. getAdProfiles parses that
 * text into AdProfileModel objects and returns null for a zone never set.
 * getAdSizeFromLoadedZoneName builds on that parsing to size a card. The colour map lives in the
 * companion, so every instance shares it.
 */
package com.calldorado.base.repository

import com.calldorado.base.NativeAdCustomColor
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.AdsCardSize
import com.calldorado.base.models.BannerSize
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps each zone's profiles as JSON text and parses them anew on each request, so every waterfall
 * gets its own profile objects.
 */
class AdProfilesRepository {
    private val mZoneMap = ConcurrentHashMap<String, String>()

    // Shared by every repository, so that the loaders see the colours the host set.
    val customColorList: MutableMap<String, NativeAdCustomColor>
        get() = sCustomColorMap

    fun setZone(name: String, profilesJson: String) {
        mZoneMap[name] = profilesJson
    }

    fun getAdProfiles(zone: String): List<AdProfileModel>? {
        // Text that is not a JSON array makes JSONArray throw JSONException to the caller.
        val profiles = JSONArray(mZoneMap[zone] ?: return null)
        return (0 until profiles.length()).map { parseProfile(profiles.getJSONObject(it)) }
    }

    fun getAdSizeFromLoadedZoneName(zone: String): AdsCardSize {
        val sizes = getAdProfiles(zone).orEmpty().mapNotNull { profile ->
            BannerSize.values().firstOrNull { it.name == profile.size }
        }
        // Width and height are maximised separately. For example, BANNER (320 x 50) and
        // MEDIUM_RECTANGLE (300 x 250) give 320 x 250, and no matching size gives 0 x 0.
        return AdsCardSize(sizes.maxOfOrNull { it.width } ?: 0, sizes.maxOfOrNull { it.height } ?: 0)
    }

    /**
     * Missing fields fall back: strings to "", template to 0, and timeout and expiration to the
     * model defaults. requestTime and zone stay unset.
     */
    private fun parseProfile(json: JSONObject): AdProfileModel {
        return AdProfileModel(
            provider = json.optString("provider"),
            type = json.optString("type"),
            adUnit = json.optString("adUnit"),
            size = json.optString("size"),
            template = json.optInt("template"),
            timeout = AdProfileModel.Timeout(
                json.optJSONObject("timeout")?.optLong("baseMilliseconds", AdProfileModel.DEFAULT_TIMEOUT)
                    ?: AdProfileModel.DEFAULT_TIMEOUT
            ),
            nickname = json.optString("nickname"),
            conditions = json.optString("conditions"),
            expiration = json.optLong("expiration", AdProfileModel.DEFAULT_EXPIRATION)
        )
    }

    companion object {
        private val sCustomColorMap = ConcurrentHashMap<String, NativeAdCustomColor>()
    }
}
