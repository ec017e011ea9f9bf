package com.calldorado.ads.adsapi

import android.content.Context
import android.widget.FrameLayout

/**
 * A loaded banner's view, as BannerListener.onBannerAdLoaded reports it.
 */
class CBannerAdView(context: Context) : FrameLayout(context)
