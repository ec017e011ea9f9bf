/*
 * Holds a single app-wide slot: setAdDisplayedListener replaces any earlier callback, and
 * onAdDisplayed does nothing until one is set.
 */
package com.calldorado.base.listeners

/**
 * Keeps the host's listener for displayed ads and calls it each time an ad is displayed.
 */
object DisplayedListenerHandler {
    @Volatile
    private var mAdDisplayedListener: (() -> Unit)? = null

    fun setAdDisplayedListener(adDisplayed: () -> Unit) {
        mAdDisplayedListener = adDisplayed
    }

    fun onAdDisplayed() {
        mAdDisplayedListener?.invoke()
    }
}
