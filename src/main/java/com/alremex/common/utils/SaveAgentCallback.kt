/*
 * Handles the result of a login started from Settings. On success it saves the current user's
 * settings, then saves the user remotely with retries and logs whether that save worked. On a
 * login error it either starts one more remote save with retry switched off, or logs the error
 * when retry is already off.
 */
package com.alremex.common.utils

import android.content.Context
import android.util.Log
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback
import com.alremex.common.models.User
import com.alremex.common.utils.services.ParseDotComService

internal class SaveAgentCallback(private val settings: Settings,
                        private val context: Context,
                        private val tag: String,
                        private val retry: Boolean) : LogInCallback {

    override fun done(user: ParseUser?, e: ParseException?) {
        if (e == null) {
            val user = ParseUser.getCurrentUser() as User?

            if (user == null) {
                settings.logger.severe("Just logged in, but parse current user is null.  What??")
            } else {
                user.saveSettings(context) {
                    ParseDotComService.saveWithRetry(user, context, object : SaveCallback {
                        override fun done(ex: ParseException?) {
                            if (ex == null) {
                                Log.d(tag, "Save of user " + user.username + " successful")
                            } else {
                                Log.e(tag, "Error saving user", ex)
                            }
                        }
                    })
                }
            }
        } else {
            // Passing false makes the next callback log instead of retrying, so a failing login is
            // attempted at most twice.
            if (retry) {
                settings.saveAgentSettingsRemotely(context, false)
            } else {
                Log.e(tag, "Error saving user", e)
            }
        }
    }
}
