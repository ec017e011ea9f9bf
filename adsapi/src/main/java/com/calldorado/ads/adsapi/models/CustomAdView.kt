/*
 * Bundles the resource ids for a custom native ad layout and its title, body, media,
 * call-to-action, icon and options views, plus a zone name, and converts them into the base
 * module's AppLovin native view model.
 */
package com.calldorado.ads.adsapi.models

import androidx.annotation.IntegerRes
import com.calldorado.base.models.CustomAppLovinNativeAdsView

data class CustomAdView(@IntegerRes val layout: Int,
                        @IntegerRes val title: Int,
                        @IntegerRes val body: Int,
                        @IntegerRes val mediaContent: Int,
                        @IntegerRes val callToAction: Int,
                        @IntegerRes val icon: Int,
                        @IntegerRes val options: Int,
                        val zoneName: String) {
    /**
     * Arguments are passed by position in this class's declaration order, so that order must match
     * the target constructor's parameter order.
     */
    fun convertToCustomAppLovinNative(): CustomAppLovinNativeAdsView {
        return CustomAppLovinNativeAdsView(
            layout,
            title,
            body,
            mediaContent,
            callToAction,
            icon,
            options,
            zoneName
        )
    }
}
