package com.calldorado.ads.adsapi

/**
 * Public top-level constant, visible to any file in or importing this package.
 */
const val TAG = "7.0_AdsAPI"
