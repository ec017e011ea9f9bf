/*
 * Loaders report through this contract: a load's success or failure, the SDK's start time, the
 * ad's revenue and its revenue parameters, and rewards.
 */
package com.calldorado.base.listeners

import android.os.Bundle
import com.calldorado.base.loaders.AdLoader
import com.calldorado.base.models.CalldoradoAdsError

interface OnAdLoaderFinishedListener {
    fun onAdLoaderSuccess(adLoader: AdLoader, detailsStr: String)

    /**
     * adLoader may be null here, unlike in onAdLoaderSuccess.
     */
    fun onAdLoaderFailed(adLoader: AdLoader?, error: CalldoradoAdsError)

    fun onAdRevenuePaid(adLoader: AdLoader?, adRevenueDbl: Double, placementIdStr: String)

    fun onAdRevenueParams(adLoader: AdLoader?, eventParams: Bundle)

    fun onAdRewarded(adLoader: AdLoader?, adRewardInt: Int, labelStr: String)

    fun onAdLoaderInitialized(adLoader: AdLoader, providerStr: String, initTimeLng: Long)
}
