/*
 * Stand-in for DoraSDK, the analytics and remote-config client whose package and server can't be
 * had here: only the members that AdsAPI calls. The remote config is read from the local JSON file
 * that the system property "dora.config" names (no values when it is not set), and each event is
 * written to the Android log under the tag "DoraSDK" where a client would send it to its server.
 */
package com.calldorado.doralytics.sdk

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.util.UUID

object DoraSDK {
    const val CONFIG_FILE_PROPERTY = "dora.config"
    private const val TAG = "DoraSDK"

    private var mConfig = JSONObject()
    private var mIsReady = false
    private var mClientKey = ""
    private var mCampaignListener: ((String) -> Unit)? = null

    fun init(context: Context, apiToken: String, appKey: String, onReady: () -> Unit) {
        val path = System.getProperty(CONFIG_FILE_PROPERTY)
        mConfig = if (path.isNullOrEmpty()) JSONObject() else JSONObject(File(path).readText())
        val prefs = context.getSharedPreferences("dora_sdk", Context.MODE_PRIVATE)
        mClientKey = prefs.getString("client_key", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("client_key", it).apply() }
        Log.i(TAG, "init apiToken=$apiToken appKey=$appKey clientKey=$mClientKey")
        mIsReady = true
        onReady()
        reportCampaign()
    }

    /** A value of the config's section; an object or array comes back as its JSON text. */
    fun getConfigValue(section: String, key: String, defaultValue: String): String {
        return mConfig.optJSONObject(section)?.opt(key)?.toString() ?: defaultValue
    }

    /** The listener gets the config's "campaign" once init is done. */
    fun setCampaignListener(listener: (String) -> Unit) {
        mCampaignListener = listener
        reportCampaign()
    }

    private fun reportCampaign() {
        val campaign = mConfig.optString("campaign")
        if (mIsReady && campaign.isNotEmpty()) mCampaignListener?.invoke(campaign)
    }

    fun sendEvent(name: String?, type: String?, params: HashMap<String, String> = HashMap()) {
        Log.i(TAG, "event name=$name type=$type params=$params clientKey=$mClientKey")
    }

    fun sendPurchaseEvent(name: String, type: String, value: Long, currencyCode: String, valueCount: Int, customParams: HashMap<String, String>) {
        Log.i(TAG, "purchase name=$name type=$type value=$value currency=$currencyCode count=$valueCount params=$customParams clientKey=$mClientKey")
    }

    fun getClientKey() = mClientKey
}
