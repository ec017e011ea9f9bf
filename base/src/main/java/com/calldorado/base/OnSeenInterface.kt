/*
 * Receives VisibilityTracker's callbacks; onViewed gets the on-screen time in milliseconds.
 */
package com.calldorado.base

interface OnSeenInterface {
    fun onDisplayed()
    fun onViewed(timeViewed: Long)
    fun onPaused()
    fun onResumed()
}
