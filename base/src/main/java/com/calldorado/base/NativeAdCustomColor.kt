package com.calldorado.base

/**
 * Colours (ARGB) that a zone's native ads are shown in.
 */
data class NativeAdCustomColor(
    val backgroundColor: Int,
    val titleColor: Int,
    val bodyColor: Int,
    val callToActionColor: Int,
    val callToActionTextColor: Int
)
