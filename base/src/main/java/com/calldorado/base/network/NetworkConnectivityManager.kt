/*
 * Tracks whether the device has a network and reports it to a callback as true or false.
 * waitForNetwork reads the current state synchronously, stores it in networkState and calls the
 * callback once. It then registers a default-network callback that reports later changes, passing
 * a state on only when it differs from the stored one.
 */
package com.calldorado.base.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

class NetworkConnectivityManager(context: Context) {
    private val mConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Volatile
    var networkState: NetworkState = NetworkState.UNAVAILABLE
        private set

    /**
     * Reports the current state at once, then each change: true when a network is available.
     */
    fun waitForNetwork(callback: (Boolean) -> Unit) {
        @Suppress("DEPRECATION")
        val isConnected = mConnectivityManager.activeNetworkInfo?.isConnected == true
        networkState = if (isConnected) NetworkState.AVAILABLE else NetworkState.UNAVAILABLE
        callback(isConnected)
        mConnectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onChanged(NetworkState.AVAILABLE)

            override fun onLost(network: Network) = onChanged(NetworkState.UNAVAILABLE)

            private fun onChanged(state: NetworkState) {
                // For example, an onAvailable that arrives right after an initial AVAILABLE report
                // is ignored.
                if (networkState == state) return
                networkState = state
                callback(state == NetworkState.AVAILABLE)
            }
        })
    }
}
