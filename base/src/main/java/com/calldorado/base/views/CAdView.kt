/*
 * Wraps an ad view in a FrameLayout. The constructor moves the view out of any former parent,
 * because a view can have only one parent; an overlay added later sits above it. Attach, detach
 * and window-visibility changes go to the VisibilityTracker once one is set.
 */
package com.calldorado.base.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.calldorado.base.AdClickOverlay
import com.calldorado.base.VisibilityTracker

/**
 * Holds a loader's ad view, tells its visibility tracker when it is shown and hidden, and keeps
 * the click overlay on top of the ad.
 */
@SuppressLint("ViewConstructor")
class CAdView(context: Context, adView: View) : FrameLayout(context) {
    private var mVisibilityTracker: VisibilityTracker? = null
    private var mAdOverlay: AdClickOverlay? = null

    init {
        (adView.parent as? ViewGroup)?.removeView(adView)
        addView(adView)
    }

    fun setVisibilityTracker(visibilityTracker: VisibilityTracker) {
        mVisibilityTracker = visibilityTracker
        // Covers a tracker set after attachment, when onAttachedToWindow has already run.
        if (isAttachedToWindow) visibilityTracker.onShown()
    }

    fun setAdOverlay(adOverlay: AdClickOverlay?) {
        // The old overlay is removed first, so at most one overlay is ever a child. Adding the new
        // one last places it above the ad.
        mAdOverlay?.let { removeView(it) }
        mAdOverlay = adOverlay
        adOverlay?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mVisibilityTracker?.onShown()
    }

    override fun onDetachedFromWindow() {
        mVisibilityTracker?.onHidden()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        mVisibilityTracker?.onWindowVisibilityChanged(visibility == View.VISIBLE)
    }
}
