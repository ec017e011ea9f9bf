/*
 * Stand-in for the Google Mobile Ads SDK's app-open ad, which no registry here serves: only the
 * members that dfp calls. Loads go through StubAdServer; no ad server is reached.
 */
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.StubAdServer
import com.google.android.gms.ads.admanager.AdManagerAdRequest

class AppOpenAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        fun load(context: Context, adUnitId: String, adRequest: AdManagerAdRequest, orientation: Int, callback: AppOpenAdLoadCallback) {
            // Any non-blank ad unit loads without a server request, unlike the real SDK.
            StubAdServer.load(adUnitId, { callback.onAdLoaded(AppOpenAd(adUnitId)) }, callback::onAdFailedToLoad)
        }
    }
}
