package com.calldorado.base.models

/**
 * A host's layout for AppLovin native ads of one zone: the layout id, then its views' ids.
 */
data class CustomAppLovinNativeAdsView(
    val layout: Int,
    val title: Int,
    val body: Int,
    val mediaContent: Int,
    val callToAction: Int,
    val icon: Int,
    val options: Int,
    val zoneName: String
)
