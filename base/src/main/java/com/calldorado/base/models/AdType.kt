/*
 * These are strings rather than an enum, so they compare directly with AdProfileModel.type.
 */
package com.calldorado.base.models

/**
 * The ad types a profile names, as text.
 */
object AdType {
    const val BANNER = "BANNER"
    const val INTERSTITIAL = "INTERSTITIAL"
    const val APPOPEN = "APPOPEN"
    const val NATIVE = "NATIVE"
    const val REWARDED = "REWARDED"
}
