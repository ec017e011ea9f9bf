/*
 * Turns one ad profile into a concrete loader by matching the profile's provider string, then its
 * ad type. The context, finish listener and profile are handed straight to the chosen loader's
 * constructor. Provider and type pairs that match no branch leave the result null. Only the
 * AppLovin native loader also receives the caller's custom views, after they are converted to
 * AppLovin's own view form. A constructor that throws is logged and also gives null, so callers
 * cannot tell an unsupported pair from a failed creation.
 */
package com.calldorado.ads.adsapi.models

import android.content.Context

import com.calldorado.ads.dfp.DFPAppOpenLoader
import com.calldorado.ads.dfp.DFPBannerLoader
import com.calldorado.ads.dfp.DFPBiddingBannerLoader
import com.calldorado.ads.dfp.DFPBiddingNativeLoader
import com.calldorado.ads.dfp.DFPInterstitialLoader
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.AdLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.AdProvider
import com.calldorado.base.models.AdType
import com.calldorado.base.models.CustomAppLovinNativeAdsView
import com.calldorado.base.providers.AppLovinBannerBiddingLoader
import com.calldorado.base.providers.applovin.AppLovinAppOpenBiddingLoader
import com.calldorado.base.providers.applovin.AppLovinInterstitialBiddingLoader
import com.calldorado.base.providers.applovin.AppLovinNativeBiddingLoader
import com.calldorado.base.providers.applovin.AppLovinRewardedBiddingLoader

class AdLoaderFactory {

    companion object {

        // Returns null when the provider/type combination is not supported or creation fails
        fun createAdLoader(context: Context, adProfileModel: AdProfileModel, listener: OnAdLoaderFinishedListener, customAdViewList: List<CustomAdView>): AdLoader? {
            // Stays null unless a branch assigns it; for example, provider dfp with type NATIVE
            // matches no case and the method returns null.
            var adLoader: AdLoader? = null
            try {
                // Compares the profile's provider string with the enum constant's name, so the
                // match must be exact and case-sensitive.
                if (adProfileModel.provider == AdProvider.dfp.name) {
                    when (adProfileModel.type) {
                        AdType.BANNER -> {
                            // Argument order differs here: the banner loader takes the profile
                            // before the listener, while every other loader takes the listener
                            // first.
                            adLoader = DFPBannerLoader(context, adProfileModel, listener)
                        }

                        AdType.INTERSTITIAL -> {
                            adLoader = DFPInterstitialLoader(context, listener, adProfileModel)
                        }

                        AdType.APPOPEN -> {
                            adLoader = DFPAppOpenLoader(context, listener, adProfileModel)
                        }
                    }
                } else if (adProfileModel.provider == AdProvider.dfp_open_bidding.name) {
                    // Open-bidding DFP handles only native and banner types; any other type leaves
                    // the loader null.
                    when (adProfileModel.type) {
                        AdType.NATIVE -> {
                            adLoader = DFPBiddingNativeLoader(context, listener, adProfileModel)
                        }
                        AdType.BANNER -> {
                            adLoader = DFPBiddingBannerLoader(context, listener, adProfileModel)
                        }
                    }
                } else if (adProfileModel.provider == AdProvider.applovin.name) {

                    // AppLovin covers five types, and only the native branch passes custom views.
                    when (adProfileModel.type) {
                        AdType.NATIVE -> {
                            adLoader = AppLovinNativeBiddingLoader(context, listener, adProfileModel, convertAdsViewList(customAdViewList))
                        }
                        AdType.BANNER -> {
                            adLoader = AppLovinBannerBiddingLoader(context, listener, adProfileModel)
                        }
                        AdType.INTERSTITIAL -> {
                            adLoader = AppLovinInterstitialBiddingLoader(context, listener, adProfileModel)
                        }
                        AdType.REWARDED -> {
                            adLoader = AppLovinRewardedBiddingLoader(context, listener, adProfileModel)
                        }

                        AdType.APPOPEN -> {
                            adLoader = AppLovinAppOpenBiddingLoader(context, listener, adProfileModel)
                        }
                    }

                }
            } catch (e: Exception) {
                // Any exception from a loader constructor ends here and returns null, the same
                // result as an unsupported pair.
                CLog.d("AdloaderFactory", "createAdLoader Exception ${e.message}")
                return null
            }
            return adLoader
        }

        /**
         * Converts each entry in order into a new list, so an empty input gives an empty list.
         */
        private fun convertAdsViewList(customAdViewList: List<CustomAdView>): List<CustomAppLovinNativeAdsView> {

            val res = ArrayList<CustomAppLovinNativeAdsView>()
             customAdViewList.forEach {
                 res.add(it.convertToCustomAppLovinNative())
             }
                return res
        }
    }
}
