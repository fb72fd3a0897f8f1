/*
 * Central helper for showing alert, multi-select, password-expiry, terms and progress dialogs
 * through one shared DialogUtils obtained from getInstance. Alert requests flow from the
 * resource-id showDialog into the string showDialog. That overload hides any progress dialog,
 * builds an AlertDialog.Builder, and passes it to the builder showDialog, which moves creation
 * onto the main thread when it can. The progress dialog and its optional expiry Timer are the
 * shared state, guarded by synchronized(this), and showProgress hides the previous one before
 * showing a new one. Dialogs created here get an OnShowListener from setButtonTextColor that
 * recolors their buttons.
 */
package com.alremex.common.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alremex.common.ApplicationCommon
import com.alremex.common.PasswordChange
import com.alremex.common.Resource
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.common.views.ChangePasswordDialog
import com.alremex.propertyforcecore.R
import java.util.Timer
import java.util.TimerTask

/**
 * Private constructor, so callers share the one instance from getInstance; that sharing lets
 * TermsDialog and later calls hide a progress dialog another caller started.
 */
class DialogUtils private constructor() {
    /**
     * Currently shown progress fragment, or null; hideProgress and the expiry task read and clear
     * it under synchronized(this), so only one of them dismisses it.
     */
    private var progressDialog: DialogFragment? = null
    /**
     * Expiry timer of the current progress dialog, set only when showProgress got a seconds value;
     * the expiry task compares it by identity to tell whether its own dialog is still current.
     */
    private var progressTimer: Timer? = null
    /**
     * Created with the instance, so ApplicationCommon.application must already be set when
     * getInstance first runs, or the !! throws.
     */
    private val logger: RemoteLogger = RemoteLogger.Instance.getLogger(ApplicationCommon.application!!)

    fun setAppropriateFocus(widgetID: Int, activity: FragmentActivity) {
        // findViewById gives null when the id is not in the activity's layout, and the safe call
        // then does nothing.
        val view = activity.findViewById<View>(widgetID)
        view?.requestFocus()
    }

    @JvmOverloads
    fun showDialog(
        context: Context, message: Int, title: Int = -1, yesButton: DialogInterface.OnClickListener? = null,
        noButton: DialogInterface.OnClickListener? = null, yesText: Int = -1, noText: Int = -1, html: Boolean = false
    ) {
        // A title of -1 (the default) becomes an empty string, which the string overload treats as
        // no title; message must be a valid string resource.
        val titleString = if (title > -1) context.getString(title) else ""
        val messageString = context.getString(message)
        showDialog(context, messageString, titleString, yesButton, noButton, yesText, noText, html)
    }

    @JvmOverloads
    fun showDialog(
        context: Context, message: String, title: String? = "", yesButton: DialogInterface.OnClickListener? = null,
        noButton: DialogInterface.OnClickListener? = null, yesText: Int = -1, noText: Int = -1, html: Boolean = false
    ) {
        hideProgress()     // make sure the progress dialog isn't showing
        val builder = AlertDialog.Builder(context)
        if ((title != null) && (title.isNotEmpty())) {
            builder.setTitle(title)
        }
        // With html true the message is parsed as HTML markup into styled text before display.
        if (html) {
            builder.setMessage(Html.fromHtml(message))
        } else {
            builder.setMessage(message)
        }
        // Not cancelable, so back press or an outside touch cannot close it; the user must tap a
        // button.
        builder.setCancelable(false)
        // Negative defaults pick the platform labels: yesText -1 shows android.R.string.ok and
        // noText -1 shows android.R.string.cancel.
        val yesTextActual = if (yesText < 0)
            android.R.string.ok
        else
            yesText
        val noTextActual = if (noText < 0)
            android.R.string.cancel
        else
            noText
        val resources = context.resources
        builder.setPositiveButton(resources.getString(yesTextActual), yesButton)
        // The negative button appears only with a positive noText or a noButton listener. For
        // example, the defaults give a lone OK button, while noButton with noText -1 gives Cancel.
        // A missing listener is replaced by doNothingListener, so tapping the button just closes
        // the dialog.
        if ((noText > 0) || (noButton != null)) {
            builder.setNegativeButton(
                resources.getString(noTextActual), noButton ?: doNothingListener
            )
        }
        showDialog(context, builder)
    }

    /**
     * Shows the builder's dialog on the main thread. Off the main thread, only a FragmentActivity
     * context can post the work with runOnUiThread; any other context logs a warning and shows
     * nothing. Errors are logged, not thrown, both here and inside the posted task, since that
     * task runs later outside this try.
     */
    fun showDialog(context: Context, builder: AlertDialog.Builder) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On main thread already, so go ahead and create it
                create(builder)
            } else {
                if (context is FragmentActivity) {
                    // not on the main thread, so ensure it runs on the main thread
                    val activity = context as FragmentActivity
                    activity.runOnUiThread {
                        try {
                            create(builder)
                        } catch (ex: Exception) {
                            logger.severe("Error showing dialog", ex)
                        }
                    }
                } else {
                    logger.warning("Attempted to create dialog from background thread, and context is a " + context.javaClass.name + ", so Activity is not available to run task on main thread.")
                }
            }
        } catch (ex: Exception) {
            logger.severe("Error showing dialog", ex)
        }
    }

    /**
     * Registers the button-color OnShowListener before show() so that it fires for this showing.
     */
    private fun create(builder: AlertDialog.Builder): AlertDialog {
        val dialog = builder.create()
        setButtonTextColor(dialog)
        dialog.show()
        return dialog
    }

    fun showDialogFragment(dialogFragment: DialogFragment, name: String, activity: FragmentActivity?) {
        // A null activity makes the elvis return early, so nothing is shown.
        dialogFragment.show(activity?.supportFragmentManager ?: return, name)
    }

    /**
     * Packs the agreement HTML, its version and the caller's id into the arguments that
     * TermsDialog reads back under the keys text, version and id.
     */
    fun showTermsError(result: WebServiceResult<*>, id: Long, activity: FragmentActivity) {
        val text = result.agreementHtml
        val newVersion = result.agreementVersion
        val termsDialog = TermsDialog()
        val b = Bundle()
        b.putString("text", text)
        b.putString("version", newVersion)
        b.putLong("id", id)
        termsDialog.arguments = b
        termsDialog.show(activity.supportFragmentManager, "terms_dialog")
    }

    fun reportSystemError(context: Context?) {
        // A null context is ignored without raising.
        if (context != null) {
            showDialog(context, R.string.error_system)
        }
    }

    /**
     * Boxes start checked for items already in selectedItems. Each toggle adds or removes the item
     * in that same list at once, so the caller's list changes even if the user then taps Cancel.
     * selectedItems must be non-null whenever items is non-empty. On OK the callback gets the list
     * joined with commas; for example, [A, B] becomes "A,B," and is trimmed to "A,B", while an
     * empty list gives "".
     */
    fun showMultiSelectDialog(items: Array<String>, selectedItems: MutableList<String>?, title: Int, context: Context, callback: (String) -> Unit) {
        val checkedItems = BooleanArray(items.size)
        for (i in items.indices) {
            checkedItems[i] = selectedItems!!.contains(items[i])
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            // pass back the selected items
            if ((selectedItems == null) || (selectedItems.size == 0)) {
                callback("")
            } else {
                val sb = StringBuilder()
                for (selectedItem in selectedItems) {
                    sb.append(selectedItem).append(",")
                }
                // The list is non-empty in this branch, so there is always one trailing comma to
                // drop.
                sb.replace(sb.length - 1, sb.length, "")
                callback(sb.toString())
            }
        }
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
        builder.setMultiChoiceItems(items as Array<CharSequence>, checkedItems) { _, which, isChecked ->
            if (isChecked) {
                selectedItems!!.add(items[which])
            } else {
                selectedItems!!.remove(items[which])
            }
        }
        val dialog = builder.create()
        setButtonTextColor(dialog)
        dialog.show()

        // white to black for title
        val resources = context.resources
        // Looks up the platform title view by name at runtime, after show() so the dialog's views
        // are in place.
        val idDivider = resources.getIdentifier("alertTitle", "id", "android")
        val dividerText = dialog.findViewById<TextView>(idDivider)
        dividerText.setTextColor(resources.getColor(android.R.color.black))
    }

    fun promptForPasswordChange(user: String, password: String, activity: FragmentActivity) {
        // Posts to the main looper so callers on any thread can use it; activity must implement
        // PasswordChange or the cast inside throws.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            val pc = activity as PasswordChange
            // Yes opens ChangePasswordDialog with the user and password in its arguments and
            // reports true to passwordPromptSelection; No dismisses the prompt and reports false.
            showDialog(activity, R.string.change_password_prompt, R.string.password_expired,
                getListener { _, _ ->
                    // change prompt selected - shift to password change dialog
                    val changePswd = ChangePasswordDialog()
                    val b = Bundle()
                    b.putString("username", user)
                    b.putString("password", password)
                    changePswd.arguments = b
                    showDialogFragment(changePswd, "change_password", activity)
                    pc.passwordPromptSelection(true)
                },
                getListener { di, _ ->
                    di?.dismiss()
                    pc.passwordPromptSelection(false)
                }
            )
        }
    }

    /**
     * Cancels and clears the expiry timer before dismissing, so a pending task finds progressTimer
     * changed and skips timeExpired; any exception from dismiss is swallowed.
     */
    fun hideProgress() {
        try {
            synchronized(this) {
                progressTimer?.cancel()
                progressTimer = null
                progressDialog?.dismiss()
                progressDialog = null
            }
        } catch (ex: Exception) {
            // nop
        }
    }

    fun showProgress(activity: FragmentActivity) {
        // Default form: no message, cancelable, no time limit.
        showProgress(null, activity, true)
    }

    fun showProgress(activity: FragmentActivity, cancelable: Boolean) {
        showProgress(null, activity, cancelable)
    }

    /**
     * The resource-id form is always cancelable; seconds and timeExpired pass through unchanged.
     */
    fun showProgress(messageResource: Int, activity: FragmentActivity, seconds: Int? = null, timeExpired: (() -> Unit)? = null ) {
        showProgress(activity.getString(messageResource), activity, true, seconds, timeExpired)
    }

    fun showProgress(message: String?, activity: FragmentActivity, cancelable: Boolean, seconds: Int? = null, timeExpired: (() -> Unit)? = null ) {
        try {
            // Ensure a previous progress dialog is hidden first
            hideProgress()
            val fm = activity.supportFragmentManager
            // Stored before show so that hideProgress and the expiry task can reach it.
            progressDialog = com.alremex.common.utils.DialogUtils.ProgressDialog()
            progressDialog!!.isCancelable = cancelable
            val b = Bundle()
            if (message != null) {
                b.putString("errorMessage", message)
            }
            b.putBoolean("setBranding", true)     // assume full branding
            progressDialog!!.arguments = b
            progressDialog!!.show(fm, "progress")
            // A timer starts only when seconds is set; without it the dialog stays until
            // hideProgress runs or, when cancelable, the user dismisses it.
            if (seconds != null) {
                // start a timer to keep from waiting forever
                val timer = Timer("Progress")
                synchronized(this) {
                    progressTimer = timer
                }
                // For example, seconds = 30 gives a 30000 ms delay.
                val delayMillis = seconds * 1000L
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // One-shot: cancelling ends the Timer's thread once the task runs.
                        timer.cancel()
                        val expired = synchronized(this@DialogUtils) {
                            // Identity check: if hideProgress ran or a newer showProgress replaced
                            // the timer, this task leaves the newer dialog alone and skips
                            // timeExpired.
                            if (progressTimer === timer && progressDialog != null) {
                                // progress hasn't been hidden - finish it and reenable for next call
                                progressTimer = null
                                progressDialog?.dismiss()
                                progressDialog = null
                                true
                            } else {
                                false
                            }
                        }
                        // The callback runs outside the lock and on the Timer thread, not the main
                        // thread.
                        if (expired) {
                            timeExpired?.invoke()
                        }
                    }
                }, delayMillis)
            }
        } catch (e: Exception) {
            // Failures are logged and not rethrown.
            Log.e("PropertyForce", "Error showing progress dialog", e)
        }
    }

        /********************* end of non-static *******************/

    class ProgressDialog : DialogFragment() {
        /**
         * Reads errorMessage and setBranding from the arguments that showProgress builds;
         * setBranding defaults to true when absent.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Hides the window's title area; it is requested before the content view is returned.
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

            var message: String? = null
            var setBranding = true
            arguments?.let {
                message = it.getString("errorMessage")
                setBranding = it.getBoolean("setBranding", true)
            }
            val activity = activity!!
            val root: View
            if (setBranding) {
                root = inflater.inflate(R.layout.progress, container, false)

                val progress = root.findViewById<View>(R.id.progress_bar) as ProgressBar
                val progressDrawable = progress.indeterminateDrawable
                // Tints the spinner, and below it the top layout's background, with the drawer
                // colors.
                progressDrawable.setColorFilter(Resource.getColor(activity, R.color.drawer_text), PorterDuff.Mode.SRC_IN)

                root.findViewById<View>(R.id.TopLayout).setBackgroundColor(Resource.getColor(activity, R.color.drawer_background))
                // the following code will allow for alternate logos
                var imageView = root.findViewById<ImageView>(R.id.logo)
                // Uses the logo view if the layout has one, otherwise logo_light; isDefault
                // records which view was found and is passed to Resource.getLogoDrawable.
                var isDefault = true
                if (imageView == null) {
                    imageView = root.findViewById(R.id.logo_light)
                    isDefault = false
                }
                imageView.setImageDrawable(Resource.getLogoDrawable(activity, isDefault))
            } else {
                root = inflater.inflate(R.layout.progress_no_branding, container, false)
            }
            val messageWidget = root.findViewById<TextView>(R.id.message)
            if (setBranding) {
                messageWidget.setTextColor(Resource.getColor(activity, R.color.drawer_text))
            }
            // Without a message, the layout's own text stays.
            message?.let {
                messageWidget.text = it
            }
            return root
        }

        override fun onResume() {
            super.onResume()
            val window = dialog?.window
            val layoutParams = window?.attributes
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, giving full width and a height fitted to
            // the content; this is reapplied on each resume.
            layoutParams?.width = -1
            layoutParams?.height = -2
            window?.attributes = layoutParams
        }
    }

    class TermsDialog : DialogFragment() {
        /**
         * Shows the terms HTML in a WebView with Accept and Decline buttons, each reporting
         * through closeDialog; arguments must be set, as showTermsError does, or args!! throws.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments
            val builder = AlertDialog.Builder(activity)
            val inflater = activity!!.layoutInflater
            val text = args!!.getString("text")
            val messageId = args.getLong("id")
            val version = args.getString("version")
            val layoutView = inflater.inflate(R.layout.dialog_terms, null)
            val wv = layoutView.findViewById<WebView>(R.id.terms_content)
            wv.loadData(text, "text/html; charset=UTF-8", null)
            builder.setView(layoutView)
            builder.setPositiveButton(R.string.accept, DialogInterface.OnClickListener { _, _ -> closeDialog(true, version, messageId) })
            builder.setNegativeButton(R.string.decline, DialogInterface.OnClickListener { _, _ -> closeDialog(false, version, messageId) })
            val dialog = builder.create()
            setButtonTextColor(dialog)
            return dialog
        }

        /**
         * Broadcasts the choice locally with accepted, version and id extras for any receiver
         * registered for this action, then hides the shared progress dialog through the singleton.
         */
        private fun closeDialog(value: Boolean, version: String?, messageId: Long) {
            val intent = Intent("com.alremex.bkfs-terms-complete")
            intent.putExtra("accepted", value)
            intent.putExtra("version", version)
            intent.putExtra("id", messageId)
            LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
            getInstance().hideProgress()
        }
    }

    companion object {
        /**
         * Holds the shared instance once getInstance has first run.
         */
        private var instance: DialogUtils? = null

        /**
         * Fallback negative-button listener for showDialog; it does nothing, so the dialog just
         * closes.
         */
        val doNothingListener: DialogInterface.OnClickListener = getListener { _, _ -> }

        /**
         * Creates the instance on the first call and returns that same one afterwards.
         */
        fun getInstance(): DialogUtils {
            var tempInstance = instance
            if (tempInstance == null) {
                tempInstance = DialogUtils()
                instance = tempInstance
            }
            if (tempInstance != null) {
                return tempInstance
            } else {
                throw NullPointerException()
            }
        }

        @JvmOverloads
        fun setButtonTextColor(alert: AlertDialog, color: Int = R.color.primaryTextContrast) {
            alert.setOnShowListener {
                setButtonTextColorFromListener(alert, color)
            }
        }

        @JvmOverloads
        fun setButtonTextColorFromListener(alert: AlertDialog, color: Int = R.color.primaryTextContrast) {
            alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(color)
            alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(color)
            alert.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(color)
        }

        /**
         * AppCompat variant that always uses black for all three buttons.
         */
        fun setButtonTextColor(alert: androidx.appcompat.app.AlertDialog) {
            alert.setOnShowListener {
                alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)
                alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)
                alert.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(Color.BLACK)
            }
        }

        // short-cut to create a listener
        fun getListener(func: (DialogInterface, Int) -> Unit): DialogInterface.OnClickListener {
            // Wraps a Kotlin lambda as an OnClickListener, forwarding the dialog and the clicked
            // button's number.
            return DialogInterface.OnClickListener { dalog, number -> func(dalog, number)
            }
        }
    }
}
