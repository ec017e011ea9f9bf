/*
 * One ad unit's network debug record, as AdLoader.getNetworkResponse returns it.
 */
package com.calldorado.base.models.debug

data class AdDebugLog(
    val adUnit: String,
    val description: String,
    val network: String?,
    val responses: List<AdDebugResponse>
)
