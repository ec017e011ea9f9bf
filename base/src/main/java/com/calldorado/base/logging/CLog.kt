/*
 * Wraps android.util.Log.d behind one switch that enableAll turns on or off. The switch lives in
 * the companion, so every caller shares it and d() works without an instance.
 */
package com.calldorado.base.logging

import android.content.Context
import android.util.Log

/**
 * The module's debug log: lines reach the Android log only while logging is enabled.
 */
class CLog private constructor() {
    fun enableAll(isEnabled: Boolean) {
        mIsEnabled = isEnabled
    }

    companion object {
        @Volatile
        private var mIsEnabled = false
        private val instance = CLog()

        fun getInstance(context: Context): CLog = instance

        fun d(tag: String?, message: String) {
            if (mIsEnabled) Log.d(tag, message)
        }
    }
}
