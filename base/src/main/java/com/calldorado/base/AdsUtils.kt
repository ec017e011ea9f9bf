/*
 * Process-wide helpers: reading the host app's DoraSDK credentials from manifest meta-data, and a
 * test-device flag that any thread may set or read.
 */
package com.calldorado.base

import android.content.Context
import android.content.pm.PackageManager

object AdsUtils {
    /**
     * Names of the host app's manifest meta-data that hold its DoraSDK credentials.
     */
    const val META_DORA_API_TOKEN = "dora_api_token"
    const val META_DORA_APP_KEY = "dora_app_key"

    /**
     * Volatile, so a change made on one thread is seen by readers on others; it starts false.
     */
    @Volatile
    private var mIsTestDevice = false

    fun getDoraApiToken(context: Context): String = getMetaData(context, META_DORA_API_TOKEN)

    fun getDoraAppKey(context: Context): String = getMetaData(context, META_DORA_APP_KEY)

    // A missing value or an unreadable manifest gives an empty string.
    private fun getMetaData(context: Context, key: String): String {
        return try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(key) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun setTestDevice(isTestDevice: Boolean) {
        mIsTestDevice = isTestDevice
    }

    fun isTestDevice(): Boolean = mIsTestDevice
}
