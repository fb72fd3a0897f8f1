/*
 * Declares a contract for handling notification bundles and asynchronously setting a user's
 * Firebase ID.
 */
package com.alremex.common.utils

import android.content.Context
import android.os.Bundle

import bolts.Task

import com.alremex.common.models.User

interface FirebaseMessageService {
    fun handleNotification(data: Bundle, context: Context)
    fun setFirebaseId(user: User?): Task<*>
}
