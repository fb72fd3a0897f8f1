/*
 * A messaging service with no effect: setFirebaseId returns a task that completes with null, and
 * handleNotification ignores every notification.
 */
package com.alremex.parallel

import android.content.Context
import android.os.Bundle
import bolts.Task
import com.alremex.common.models.User
import com.alremex.common.utils.FirebaseMessageService

class MyFirebaseMessagingService() : FirebaseMessageService {
    override fun setFirebaseId(user: User?): Task<Any> {
        return Task.call { null }
    }

    override fun handleNotification(bundle: Bundle, context: Context) {
    }
}
