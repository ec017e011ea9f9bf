/*
 * Lists the states an ad request can report, with negative codes for error and missing-setup
 * states, zero for uninitialized, and positive codes for available-ad and waterfall progress
 * states.
 */
package com.calldorado.ads.adsapi.models

/**
 * codeInt is a plain constructor parameter, not a property, so a constant's code cannot be read
 * back from it.
 */
enum class AdRequestInitStatus(codeInt: Int) {
    REQUEST_ERROR(-3) {
        override fun state(): AdRequestInitStatus {
            return this
        }
    },
    WATERFALL_NO_NETWORK(-2) {
        override fun state(): AdRequestInitStatus {
            return this
        }
    },
    WATERFALL_NO_CONFIG(-1) {
        override fun state(): AdRequestInitStatus {
            return this
        }

    },
    UN_INITIALIZED(0) {
        override fun state(): AdRequestInitStatus {
            return this
        }
    },
    AD_AVAILABLE(1) {
        override fun state(): AdRequestInitStatus {
            return this
        }
    },
    CACHED_AD_AVAILABLE(2) {
        override fun state(): AdRequestInitStatus {
            return this
        }

    },
    WATERFALL_RUNNING(3) {
        override fun state(): AdRequestInitStatus {
            return this
        }
    },
    WATERFALL_STARTED(4) {
        override fun state(): AdRequestInitStatus {
            return this
        }
    };

    /**
     * Every constant overrides this and returns itself.
     */
    abstract fun state(): AdRequestInitStatus
}
