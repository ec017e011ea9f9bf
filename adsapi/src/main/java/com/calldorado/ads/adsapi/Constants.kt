/*
 * Holds the default stat type and event name that AdsAPI.sendPurchaseEvent uses when callers omit
 * them.
 */
package com.calldorado.ads.adsapi

object Constants {
    const val STAT_TYPE_IN_APP = "IN_APP_EVENT"
    const val IN_APP_PURCHASE_DEFAULT_STAT_NAME = "app_iap"
}
