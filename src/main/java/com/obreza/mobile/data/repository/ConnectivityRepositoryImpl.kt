/*
 * Tracks whether the device has validated internet access and exposes it as a StateFlow. The first
 * value comes from a synchronous isConnected check at construction. Once startMonitoring registers
 * the callback, onAvailable, onCapabilitiesChanged and onLost overwrite that value through
 * updateState. stopMonitoring unregisters the callback and ignores the error thrown when none is
 * registered.
 */
package com.obreza.mobile.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.obreza.mobile.domain.model.ConnectionState
import com.obreza.mobile.domain.repository.ConnectivityRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Implementation of ConnectivityRepository using Android's network capabilities.
 *
 * Features:
 * - Monitors network state in real-time
 * - Validates actual internet reachability (not just connection)
 * - Provides reactive Flow for state changes
 * - Efficient callback-based monitoring (no polling)
 */
class ConnectivityRepositoryImpl(
    context: Context
) : ConnectivityRepository {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Seeded by calling isConnected, which reads connectivityManager. Property initializers run in
     * declaration order, so this must stay below connectivityManager.
     */
    private val _connectionState = MutableStateFlow(
        if (isConnected()) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    )
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        // Marks CONNECTED as soon as a network appears, before validation. A later
        // onCapabilitiesChanged without NET_CAPABILITY_VALIDATED sets it back to DISCONNECTED.
        override fun onAvailable(network: Network) {
            updateState(ConnectionState.CONNECTED)
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            updateState(
                if (hasInternet) ConnectionState.CONNECTED
                else ConnectionState.DISCONNECTED
            )
        }

        // isConnected reads the active network, so losing one network while another validated
        // network remains keeps the state CONNECTED.
        override fun onLost(network: Network) {
            // Check if we still have any network before marking as disconnected
            if (!isConnected()) {
                updateState(ConnectionState.DISCONNECTED)
            }
        }
    }

    override fun isConnected(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    override fun startMonitoring() {
        // The request requires only INTERNET, not VALIDATED, so callbacks also fire for networks
        // that have not passed validation, and the callbacks decide the state.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    override fun stopMonitoring() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: IllegalArgumentException) {
            // Callback was not registered, ignore
        }
    }

    private fun updateState(state: ConnectionState) {
        _connectionState.value = state
    }
}
