/*
 * AdProfilesRepository builds these profiles from a zone's JSON. requestTime and zone are set
 * after construction; because they are declared in the body, equals, hashCode, copy and toString
 * leave them out. DEFAULT_TIMEOUT is 10,000 ms, and DEFAULT_EXPIRATION is 60 × 60 × 1000 =
 * 3,600,000 ms, one hour.
 */
package com.calldorado.base.models

/**
 * One ad profile of a zone's waterfall. provider is matched against AdProvider names, type against
 * AdType, size against BannerSize names. expiration is how long a filled ad stays valid (ms).
 */
data class AdProfileModel(
    val provider: String,
    val type: String,
    val adUnit: String,
    val size: String = "",
    val template: Int = 0,
    val timeout: Timeout = Timeout(),
    val nickname: String = "",
    val conditions: String = "",
    val expiration: Long = DEFAULT_EXPIRATION
) {
    var requestTime: Long = 0
    var zone: String = ""

    data class Timeout(val baseMilliseconds: Long = DEFAULT_TIMEOUT)

    companion object {
        const val DEFAULT_TIMEOUT = 10_000L
        const val DEFAULT_EXPIRATION = 60 * 60 * 1000L
    }
}
