package com.obreza.mobile.domain.model

/**
 * Domain model for network connectivity state.
 */
enum class ConnectionState {
    /**
     * Only two states; unvalidated networks count as DISCONNECTED.
     */
    CONNECTED,
    DISCONNECTED
}
