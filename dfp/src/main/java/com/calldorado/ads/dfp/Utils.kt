/*
 * Helpers for Google Ad Manager requests. getDfpAdSize maps a profile's size name to an AdSize.
 * getAdRequest registers this device as a test device when AdsUtils says it is one.
 * getDeviceHashOrEmulator, md5 and isEmulator produce the id that this registration uses.
 */
package com.calldorado.ads.dfp

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.calldorado.base.AdsUtils
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.BannerSize
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import java.security.MessageDigest
import java.util.Locale

/**
 * Unknown or missing size names fall back to SMART_BANNER.
 */
fun getDfpAdSize(adProfileModel: AdProfileModel): AdSize {
    // Matching is exact and case-sensitive on the enum names: "LEADERBOARD" gives
    // AdSize.LEADERBOARD, while "leaderboard" or "" gives SMART_BANNER.
    return when (adProfileModel.size) {
        BannerSize.BANNER.name -> {
            AdSize.BANNER
        }
        BannerSize.LARGE_BANNER.name -> {
            AdSize.LARGE_BANNER
        }
        BannerSize.MEDIUM_RECTANGLE.name -> {
            AdSize.MEDIUM_RECTANGLE
        }
        BannerSize.FULL_BANNER.name -> {
            AdSize.FULL_BANNER
        }
        BannerSize.LEADERBOARD.name -> {
            AdSize.LEADERBOARD
        }
        else -> {
            AdSize.SMART_BANNER
        }
    }
}

fun getAdRequest(context: Context, adProfileModel: AdProfileModel): AdManagerAdRequest {
    // The configuration is set on MobileAds for the whole app, so it also covers later requests.
    // On other devices nothing changes.
    if (AdsUtils.isTestDevice()) {
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder().setTestDeviceIds(listOf(getDeviceHashOrEmulator(context))).build()
        )
    }
    return AdManagerAdRequest.Builder().build()
}


/**
 * Returns an empty string if anything throws, for example when ANDROID_ID is unavailable.
 */
@SuppressLint("HardwareIds")
fun getDeviceHashOrEmulator(context: Context): String {
    return try {
        // Emulators use a fixed id. Real devices use the uppercase MD5 hex of ANDROID_ID.
        if (isEmulator()) {
            "B3EEABB8EE11C2BE770B684D95219ECB"
        } else {
            val androidId =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // md5 returns "" on failure, and "" stays ""; otherwise the result is 32 uppercase hex
            // characters.
            md5(androidId).uppercase(Locale.ROOT)
        }
    } catch (e: Exception) {
        ""
    }
}

fun md5(s: String): String {
    return try { // Create MD5 Hash
        // getInstance throws NoSuchAlgorithmException where MD5 is unavailable, and the catch
        // turns that into an empty result.
        val digest = MessageDigest.getInstance("MD5")
        // Kotlin's toByteArray encodes as UTF-8, so the hash is stable across device locales.
        digest.update(s.toByteArray())
        // digest() returns the 16-byte hash and resets the MessageDigest.
        val messageDigest = digest.digest()

        // Create Hex String
        val hexString = StringBuffer()
        for (i in messageDigest.indices) {
            // Masking with 0xFF maps the signed byte into 0..255, so -1 gives "ff" rather than
            // "ffffffff".
            var h = Integer.toHexString(0xFF and messageDigest[i].toInt())
            // Pads to two digits, so 0x0A becomes "0a" and the 16-byte digest always yields 32
            // characters.
            while (h.length < 2) h = "0$h"
            hexString.append(h)
        }
        // For example, "abc" yields "900150983cd24fb0d6963f7d28e17f72", in lower case until the
        // caller uppercases it.
        hexString.toString()
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}


/**
 * Check whether the app is running in an emulator
 */
fun isEmulator(): Boolean {
    // Returns true if any pattern matches. && binds tighter than ||, so BRAND and DEVICE must both
    // start with "generic".
    return (Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.contains("Genymotion")
            || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
            || "google_sdk" == Build.PRODUCT)
}
