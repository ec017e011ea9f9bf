/*
 * The ad networks that a profile's provider text can name, matched against these lowercase
 * constant names.
 */
package com.calldorado.base.models

enum class AdProvider {
    dfp,
    dfp_open_bidding,
    applovin
}
