/*
 * Shows the current user's farm alert settings and saves the changes made to them. On create it
 * inflates the layout, fetches the user in the background and sets the email and push switches
 * from the user's fields; the auto-subscribe switch is shown only when a resource flag allows it.
 * The fragment gets clicks from MainActivity only between onStart and onStop. When the done button
 * is clicked, it copies changed switch values onto the user, updates all alert subscriptions if
 * needed, saves the user, and then closes the screen or shows an error.
 */
package com.alremex.common.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.parse.GetCallback
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.User
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.FarmReportHelper
import com.alremex.propertyforcecore.R
import java.util.concurrent.CountDownLatch
import org.apache.commons.lang3.mutable.MutableBoolean

class FarmAlertSettings : BaseFragment(), View.OnClickListener {

    /**
     * The current Parse user, stored once in onCreateView; both the fetch callback and onClick
     * read and change this same object.
     */
    private var user: User? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.alert_settings, container, false)

        user = ParseUser.getCurrentUser() as User

        // The switches are set only after the fetch finishes; the callback ignores its object and
        // error arguments and reads from the stored user.
        user!!.fetchIfNeededInBackground(GetCallback<ParseObject> { _, _ ->
            val rootView = rootView!!

            // email notifications
            val emailNotifs = rootView.findViewById<Switch>(R.id.email_notifications_enabled)
            emailNotifs.isChecked = user!!.farmAlertEmailNotifications

            // push notifications
            val pushNotifs = rootView.findViewById<Switch>(R.id.push_notifications_enabled)
            pushNotifs.isChecked = user!!.farmAlertPushNotifications

            // auto subscribe
            val autoSubscribeView = rootView.findViewById<Switch>(R.id.alerts_enabled)
            // If the fragment is no longer attached, stop here; the email and push switches have
            // already been set.
            val currentActivity = activity ?: return@GetCallback
            if (Resource.getBoolean(currentActivity, R.bool.auto_subscribe_farm_alerts)) {
                autoSubscribeView.isChecked = user!!.autoSubscribeFarmAlerts

                // The listener is added after the stored value is applied, so loading that value
                // does not run it. Turning the switch off disables and unchecks both notification
                // switches; turning it back on only enables them again.
                autoSubscribeView.setOnCheckedChangeListener { _, isChecked ->
                    emailNotifs.isEnabled = isChecked
                    pushNotifs.isEnabled = isChecked

                    if (!isChecked) {
                        emailNotifs.isChecked = false
                        pushNotifs.isChecked = false
                    }
                }
            }
            else {
                // With the flag off, the switch and its label are hidden, and onClick ignores this
                // switch because it checks the same flag.
                autoSubscribeView.visibility = View.GONE

                val autoSubscribeLabel = rootView.findViewById<View>(R.id.alerts_enabled_label)
                autoSubscribeLabel.visibility = View.GONE
            }
        })

        return rootView
    }

    override fun onStart() {
        // Registering here and unregistering in onStop means done clicks reach this fragment only
        // while it is started.
        getMainActivity { activity: MainActivity -> activity.registerClickListener(this@FarmAlertSettings) }

        super.onStart()
    }

    override fun onStop() {
        getMainActivity { activity: MainActivity -> activity.unregisterClickListener(this@FarmAlertSettings) }

        super.onStop()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.doneButton -> {
                getMainActivity { activity: MainActivity ->
                    var needsSave = false
                    val isError = MutableBoolean(false)
                    // One count is for the subscription step and one is for the save. For example,
                    // if only push changed, the else branch leaves 1, and the save callback brings
                    // it to 0.
                    val countDownLatch = CountDownLatch(2)

                    val rootView = rootView!!

                    // email notifications
                    val emailNotifs = rootView.findViewById<Switch>(R.id.email_notifications_enabled)
                    val emailChecked = emailNotifs.isChecked

                    if (emailChecked != user!!.farmAlertEmailNotifications) {
                        needsSave = true
                        user!!.farmAlertEmailNotifications = emailChecked
                    }

                    // push notifications
                    val pushNotifs = rootView.findViewById<Switch>(R.id.push_notifications_enabled)
                    val pushChecked = pushNotifs.isChecked
                    if (pushChecked != user!!.farmAlertPushNotifications) {
                        needsSave = true
                        user!!.farmAlertPushNotifications = pushChecked
                    }

                    // subscribe
                    val autoSubscribeView = rootView.findViewById<Switch>(R.id.alerts_enabled)
                    val autoSubscribe = autoSubscribeView.isChecked
                    // All alerts are subscribed or unsubscribed only when the feature is on and
                    // the value actually changed; that change also forces a save.
                    if (Resource.getBoolean(activity, R.bool.auto_subscribe_farm_alerts) &&
                        autoSubscribe != user!!.autoSubscribeFarmAlerts) {
                        needsSave = true
                        user!!.autoSubscribeFarmAlerts = autoSubscribe

                        FarmReportHelper.subscribeAllAlerts(activity, autoSubscribe, {
                            countDownLatch.countDown()
                        }, { _ ->
                            if (!isError.booleanValue()) isError.value = true
                            countDownLatch.countDown()
                        })
                    }
                    else {
                        countDownLatch.countDown()
                    }

                    // Any subscription change sets needsSave, so the latch is only awaited when
                    // both counts will arrive.
                    if (needsSave) {
                        val dialogUtils = DialogUtils.getInstance()

                        dialogUtils.showProgress("Saving...", activity, true)

                        user!!.saveInBackground(SaveCallback { e ->
                            if (e != null) {
                                logger!!.severe("Error saving user", e)
                                if (!isError.booleanValue()) isError.value = true
                            }

                            countDownLatch.countDown()

                        })

                        // continue once the save and the subscription update are done
                        AsyncUtils.await(countDownLatch) {
                            dialogUtils.hideProgress()

                            // A failed save or a failed subscription update keeps the user on this
                            // screen with an error dialog.
                            if (isError.booleanValue()) {
                                dialogUtils.showDialog(activity, "Error - unable to save settings")
                            } else {
                                activity.onBackPressed()
                            }
                        }
                    } else {
                        // Nothing changed, so the screen closes without saving.
                        activity.onBackPressed()
                    }

                }
            }
        }
    }

}
