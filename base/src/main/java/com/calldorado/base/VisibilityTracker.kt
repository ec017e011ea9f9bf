/*
 * Turns show, hide and window-visibility calls into OnSeenInterface callbacks. A non-zero
 * mShownAtLng is the only sign of being on screen, from onShown until onHidden. onDisplayed and
 * the process-wide displayed handler fire only on the first show in the tracker's life. onViewed
 * gets the span on screen, e.g. shown at 1000 and hidden at 4000 gives 3000.
 */
package com.calldorado.base

import com.calldorado.base.listeners.DisplayedListenerHandler

/**
 * Follows an ad view on screen: displayed the first time it is shown, viewed (with the time it was
 * on screen) each time it leaves, paused and resumed as its window hides and comes back.
 */
class VisibilityTracker(private val onSeenInterface: OnSeenInterface) {
    private var mIsDisplayed = false
    private var mIsPaused = false
    private var mShownAtLng = 0L

    fun onShown() {
        // A second onShown while already shown is ignored, so the start time isn't moved forward.
        if (mShownAtLng > 0) return
        mShownAtLng = System.currentTimeMillis()
        if (!mIsDisplayed) {
            mIsDisplayed = true
            onSeenInterface.onDisplayed()
            DisplayedListenerHandler.onAdDisplayed()
        }
    }

    fun onHidden() {
        if (mShownAtLng == 0L) return
        onSeenInterface.onViewed(System.currentTimeMillis() - mShownAtLng)
        mShownAtLng = 0
        // Clears the pause so the next show starts unpaused; no onResumed follows a hide.
        mIsPaused = false
    }

    fun onWindowVisibilityChanged(isVisible: Boolean) {
        // Window changes count only while shown, and repeated hidden or visible calls are absorbed
        // by mIsPaused.
        if (mShownAtLng == 0L) return
        if (!isVisible && !mIsPaused) {
            mIsPaused = true
            onSeenInterface.onPaused()
        } else if (isVisible && mIsPaused) {
            mIsPaused = false
            onSeenInterface.onResumed()
        }
    }
}
