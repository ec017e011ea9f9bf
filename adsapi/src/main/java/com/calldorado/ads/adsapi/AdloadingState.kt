/*
 * Lists the seven states an ad load can report, from not started to cancelled.
 */
package com.calldorado.ads.adsapi

enum class AdloadingState {
    ERROR,
    NOT_STARTED,
    REQUESTED,
    SUCCESS,
    FAILED,
    TIMEOUT,
    CANCELLED
}
