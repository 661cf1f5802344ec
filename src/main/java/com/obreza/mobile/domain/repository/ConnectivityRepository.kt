package com.obreza.mobile.domain.repository

import com.obreza.mobile.domain.model.ConnectionState
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository interface for network connectivity operations.
 */
interface ConnectivityRepository {
    /** Observable flow of current connection state */
    val connectionState: StateFlow<ConnectionState>

    /** Check if currently connected */
    fun isConnected(): Boolean

    /** Start monitoring network changes */
    fun startMonitoring()

    /** Stop monitoring network changes */
    fun stopMonitoring()
}
