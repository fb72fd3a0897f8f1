/*
 * A settings fragment that inflates a data-bound layout, gives the binding this fragment and a
 * Settings instance, and exposes the binding's views through overridden properties for the base
 * screen to use. Saving checks connectivity, shows progress, logs the press and finishes data
 * entry. It then compares the typed security code with the stored one: an unchanged code goes
 * straight to credential validation, while a changed code is first checked through a rep-data
 * request. Every view property dereferences binding with !!, and settings is lateinit, so both
 * need onCreateView to have run first.
 */
package com.alremex.parallel

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.databinding.DataBindingUtil

import com.andreabaccega.widget.FormEditText
import com.alremex.common.R
import com.alremex.common.activities.MainActivity
import com.alremex.common.databinding.SettingScreenLegacyBinding
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.OrderTitle
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.services.LoginService
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.views.AbstractSettingsScreen
import com.alremex.common.views.SettingsScreenView

class SettingsScreen : AbstractSettingsScreen(), SettingsScreenView {

    var binding: SettingScreenLegacyBinding? = null

    private lateinit var settings: Settings
    /**
     * Needs an attached activity, and falls back to "Unknown" when the app utility returns no
     * version.
     */
    fun getVersionString(): String {
        return "Version: ${AppUtils.getInstance(activity!!).getVersion(activity!!) ?: "Unknown"}"
    }

    override val hidePasswordButton: ImageView get() {
        return binding!!.hidePasswordBtn
    }

    override val hideCodeButton: ImageView get() {
        return binding!!.hideCodeBtn

    }
    override val lastName: FormEditText get() {
        return binding!!.lastName
    }
    override val firstName: FormEditText get() {
        return binding!!.firstName
    }


    override val agentNumber: FormEditText get() {
        return binding!!.agentNumTxt
    }


    /**
     * Shows the account label when an external user id exists; otherwise it shows the login info
     * label.
     */
    fun getUserNameLabel(): String {
        return getString(if ( settings.hasExternalUserId() ) {
           R.string.account
        } else {
           R.string.login_info
        })
    }

    override val version: TextView get() {
        return binding!!.versionStr
    }

    override val supportLink: TextView get() {
        return binding!!.supportLink
    }

    fun isOrderTitleEnabled():Boolean{
        return OrderTitle.isOrderTitleEnabled(activity!!)
    }

    override val topLayout: ScrollView get() {
        return binding!!.TopLayout
    }

    /**
     * With a non-blank external user id, the agent email is shown as the user name and the
     * password is blank; otherwise the stored username and password are shown.
     */
    fun getUserName(): String? = if ( StringUtilities.isNotBlank(settings.externalUserId) ) settings.agentEmail else settings.username
    fun getPassword(): String? = if ( StringUtilities.isNotBlank(settings.externalUserId) ) "" else settings.password

    override val securityCodeText: TextView get() {
        return binding!!.securityCodeTxt
    }

    override val passwordText: TextView get() {
        return binding!!.passwordTxt
    }

    override val username: TextView get() {
        return binding!!.usernameTxt
    }

    override val agentCompany: FormEditText get() {
        return binding!!.agentCompanyName
    }

    override val agentEmail: FormEditText get() {
        return binding!!.agentEmailTxt
    }


    /**
     * settings is created before it is handed to the binding and before create(this), because
     * getters such as getUserName read it and it is lateinit.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.setting_screen_legacy, container, false)
        settings = Settings(activity!!)

        binding!!.fragment = this
        binding!!.settings = settings

        rootView = binding!!.root

        create(this)

        return rootView
    }

    private fun getTextValue(textView: TextView): String {
        return textView.text.toString()
    }

    private fun saveSuccessful(activity: Context) {
        DialogUtils.getInstance().showDialog(activity, R.string.settings_success)
    }

    override fun saveClicked() {
        validateOnExit = false
        val mainActivity =  this.activity as MainActivity
        val activity = this.activity!!

        if (AppUtils.getInstance(activity).isOnline(activity)) {
            mainActivity.showProgress()
            mainActivity.track("settings", "button_press", "save", null)
            doneEnteringData()

            // The stored code comes from a fresh Settings read. If it equals the typed text, the
            // rep-data request is skipped. For example, stored "123" and typed "123" go straight
            // to validation.
            val oldCode = Settings(activity).securityCode
            val securityCode = getTextValue(securityCodeText)

            if (securityCode==oldCode) {
                validateLoginCredentials()
            }
            else {
                // The rep-data result is ignored here. Success only triggers validation, and a
                // thrown failure reports the typed code as invalid.
                updateRepData({
                    validateLoginCredentials()
                }, {
                    DialogUtils.getInstance().showDialog(activity, String.format(mainActivity.getString(R.string.error_seccode_invalid), securityCode))
                })
            }
        }
        else {
            DialogUtils.getInstance().showDialog(activity, R.string.error_network)
        }
    }



    /**
     * A result whose error is neither null nor OK never reaches callback. INVALID_SECURITY_CODE
     * shows the invalid-code dialog, and any other error code reports a system error. An exception
     * while handling the result, or a request failure, goes to failure.
     */
    private fun updateRepData(callback: ((LoginService.RepDataResult) -> Unit)?, failure: (Throwable)->Unit) {
        getMainActivity { mainActivity ->

            mainActivity.showProgress()

            val securityCode = getTextValue(securityCodeText)

            val loginService = LoginService(mainActivity)
            loginService.requestRepData(securityCode, mainActivity, { result ->
                try {
                    if ( result!!.error!=null && result.error!=PropertyInfoService.ErrorCode.OK ) {
                        if (result.error == PropertyInfoService.ErrorCode.INVALID_SECURITY_CODE) {
                            DialogUtils.getInstance().showDialog(mainActivity, String.format(mainActivity.getString(R.string.error_seccode_invalid), securityCode))
                        } else {
                            commFailed()
                        }
                    } else {
                        callback?.invoke(result)
                    }
                }
                catch ( e: Exception ) {
                    failure(e)
                }
                // Runs after the try/catch, so progress is hidden whether the result was handled
                // or threw.
                mainActivity.hideProgress()
            }, { e->
                failure(e!!)
                mainActivity.hideProgress()
            })

        }
    }

    fun commFailed() {
        DialogUtils.getInstance().reportSystemError(activity)
    }

    /**
     * Focus is reset to the rep phone number field on every resume, not only the first.
     */
    override fun onResume() {
        super.onResume()
        DialogUtils.getInstance().setAppropriateFocus( R.id.titleRepPhoneNumTxt, activity!! );
    }
}
