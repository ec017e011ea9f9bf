/*
 * The two states that NetworkConnectivityManager stores and turns into the callback's true or
 * false.
 */
package com.calldorado.base.network

enum class NetworkState {
    AVAILABLE,
    UNAVAILABLE
}
