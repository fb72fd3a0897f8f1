/*
 * Receives whether the permission request tagged with requestCode was granted.
 */
package com.alremex.common

interface PermissionHandler {
    val requestCode: Int

    fun permissionResult(granted: Boolean)
}
