package com.obreza.mobile.domain.model

/**
 * Domain model for app permissions.
 */
enum class AppPermission {
    /**
     * Enum names only; no Android permission strings are attached.
     */
    CAMERA,
    LOCATION,
    NOTIFICATION,
    STORAGE
}
