/*
 * One response entry of an AdDebugLog, carrying error details when isError is true.
 */
package com.calldorado.base.models.debug

data class AdDebugResponse(
    val result: String,
    val source: String,
    val isError: Boolean,
    val errorCode: Int?,
    val errorMessage: String?
)
