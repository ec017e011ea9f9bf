/*
 * Lists the eight states a waterfall can take, from not started through paused and resumed to
 * cancelled.
 */
package com.calldorado.ads.adsapi

enum class WaterfallState {
    ERROR,
    NOT_STARTED,
    STARTED,
    PAUSED,
    RESUMED,
    SUCCESS,
    FAILED,
    CANCELLED
}
