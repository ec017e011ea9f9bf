/*
 * Calls onClick when a touch starts and returns false to decline it. A view that refuses
 * ACTION_DOWN gets no later events of that gesture, so the whole touch falls through to the ad and
 * onClick runs once per touch.
 */
package com.calldorado.base

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.calldorado.base.loaders.AdLoader

/**
 * A transparent view laid over an ad: it reports each touch on the ad and lets the touch through
 * to the ad below.
 */
@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class AdClickOverlay(adLoader: AdLoader, private val onClick: () -> Unit) : View(adLoader.context) {
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) onClick()
        return false
    }
}
