/*
 * An ad error in which every field has a default, so each caller passes only what its network
 * reports.
 */
package com.calldorado.base.models

data class CalldoradoAdsError(
    val code: Int = 0,
    val message: String? = null,
    val domain: String? = null,
    val adNetworkName: String? = null,
    val adUnit: String? = null,
    val exception: String? = null
)
