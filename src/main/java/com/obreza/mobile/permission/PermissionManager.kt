/*
 * Requests Android runtime permissions for app-level permission kinds. Each kind maps to zero or
 * more manifest permission strings, depending on the OS version. One result launcher, registered
 * at construction, carries every request. The request methods drop strings already granted, store
 * the callback and the outstanding strings, then launch. The result handler reports whether all
 * stored strings were granted and clears that state, so only one request can be pending at a time.
 * Since registerForActivityResult must run before the activity is started, the manager must be
 * created early in the activity's lifecycle.
 */
package com.obreza.mobile.permission

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.obreza.mobile.domain.model.AppPermission

/**
 * Central manager for requesting and handling runtime permissions.
 * Add new permissions by updating AppPermission enum and this class.
 */
class PermissionManager(private val activity: ComponentActivity) {

    /**
     * Set just before a launch and cleared in the result handler, so a later result never reaches
     * an earlier caller.
     */
    private var pendingCallback: ((Boolean) -> Unit)? = null
    private var pendingPermissions: Array<String> = emptyArray()

    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val granted = pendingPermissions.all { results[it] == true }
        pendingCallback?.invoke(granted)
        pendingCallback = null
        pendingPermissions = emptyArray()
    }

    /**
     * Checks whether the given permission is already granted.
     */
    fun hasPermission(permission: AppPermission): Boolean {
        // Uses all on a possibly empty array, so a kind with no strings on this OS version (for
        // example, NOTIFICATION below API 33) reports true.
        return getPermissionsFor(permission).all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Requests a single permission. Invokes onResult(true) if granted.
     * If already granted, calls onResult(true) immediately.
     */
    fun requestPermission(permission: AppPermission, onResult: (Boolean) -> Unit) {
        val perms = getPermissionsFor(permission).filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        // Empty when every string is already granted or the kind needs none, so the callback runs
        // at once without showing a dialog.
        if (perms.isEmpty()) {
            onResult(true)
            return
        }

        // Replaces any earlier pending callback, which will then never be invoked.
        pendingCallback = onResult
        pendingPermissions = perms
        permissionLauncher.launch(perms)
    }

    /**
     * Requests multiple permissions at once.
     * Invokes onResult(true) only if ALL are granted.
     */
    fun requestPermissions(permissions: List<AppPermission>, onResult: (Boolean) -> Unit) {
        // Strings shared between kinds are deduplicated before filtering, so listing LOCATION
        // twice sends each location string only once.
        val perms = permissions.flatMap { getPermissionsFor(it).toList() }.distinct()
            .filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
            .toTypedArray()

        if (perms.isEmpty()) {
            onResult(true)
            return
        }

        pendingCallback = onResult
        pendingPermissions = perms
        permissionLauncher.launch(perms)
    }

    companion object {
        fun getPermissionsFor(permission: AppPermission): Array<String> {
            return when (permission) {
                AppPermission.CAMERA -> arrayOf(Manifest.permission.CAMERA)
                // Both strings are requested, and hasPermission is true only when fine and coarse
                // are both granted.
                AppPermission.LOCATION -> arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                // Write access is requested only on API 28 and below; newer versions map STORAGE
                // to no strings.
                AppPermission.STORAGE -> if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    emptyArray()
                }
                AppPermission.NOTIFICATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    emptyArray()
                }
            }
        }
    }
}
