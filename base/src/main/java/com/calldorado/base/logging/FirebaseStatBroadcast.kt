/*
 * sendFirebaseStatIfPossible builds an Intent with ACTION_FIREBASE_STAT and the name and params
 * extras. setPackage limits delivery to the app's own package, so receivers in other apps do not
 * get it. Any exception from sending is caught and only logged through CLog, so a failed stat
 * never reaches the caller.
 */
package com.calldorado.base.logging

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Hands a stat to the host app, which logs it to its own Firebase Analytics: a broadcast to the
 * app's own package with the stat's name and parameters.
 */
object FirebaseStatBroadcast {
    const val ACTION_FIREBASE_STAT = "com.calldorado.base.FIREBASE_STAT"
    const val EXTRA_NAME = "name"
    const val EXTRA_PARAMS = "params"

    fun sendFirebaseStatIfPossible(context: Context, name: String, params: Bundle) {
        try {
            context.sendBroadcast(
                Intent(ACTION_FIREBASE_STAT)
                    .setPackage(context.packageName)
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_PARAMS, params)
            )
        } catch (e: Exception) {
            CLog.d("FirebaseStatBroadcast", "sendFirebaseStatIfPossible Exception " + e.message)
        }
    }
}
