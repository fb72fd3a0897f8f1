package com.alremex.common.activities

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.andreabaccega.widget.FormEditText
import com.alremex.common.Resource
import com.alremex.common.utils.Analytics
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.KUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.propertyforcecore.R

/**
 * Collects the agent's contact details, validates them, and saves them both locally and remotely.
 */
class ContactInfoActivity : FragmentActivity() {
    
    private var done = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle ?: Bundle())
        setContentView(R.layout.enter_contact_info)
        val topLayout = findViewById<View>(R.id.TopLayout)
        findViewById<View>(R.id.okBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                save()
            }
        })
        Resource.setBranding(topLayout, this)

        val firstName = findViewById<TextView>(R.id.firstNameText)
        val lastName = findViewById<TextView>(R.id.lastNameText)
        val phone = findViewById<TextView>(R.id.phoneText)
        val email = findViewById<TextView>(R.id.emailText)
        val confirm = findViewById<TextView>(R.id.emailConfirm)
        val company = findViewById<TextView>(R.id.companyText)

        Resource.setTextColor(topLayout, this, firstName, lastName, phone, email, confirm, company)

        val settings = Settings(this)
        // Fields are prefilled only when an agent name is already stored.
        if (StringUtilities.isNotBlank(settings.agentName)) {
            firstName.text = settings.agentFirstName
            lastName.text = settings.agentLastName
            phone.text = settings.agentPhone
            email.text = settings.agentEmail
            company.text = settings.agentCompany
        }
    }

    override fun onResume() {
        super.onResume()
        done = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While done is false, the back key is consumed and does nothing. Other keys get the
            // default handling.
            !done
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    private fun save() {
        // The order matters, because the steps below use fixed indices: 0 first, 1 last, 2 email,
        // 3 confirm, 4 company, 5 phone.
        val editFields = arrayOf(findViewById<FormEditText>(R.id.firstNameText),
                findViewById<FormEditText>(R.id.lastNameText),
                findViewById<FormEditText>(R.id.emailText),
                findViewById<FormEditText>(R.id.emailConfirm),
                findViewById<FormEditText>(R.id.companyText),
                findViewById<FormEditText>(R.id.phoneText))

        val instance = DialogUtils.getInstance()

        var isValid = true

        // There is no early exit, so every field gets tested, not just those before the first
        // failure.
        for (editField in editFields) {
            if (!editField.testValidity()) {
                isValid = false
            }
        }

        if (!isValid) {
            return
        }

        val email = editFields[2].text
        val emailConfirm = editFields[3].text

        if (email.toString() != emailConfirm.toString()) {
            instance.showDialog(this, R.string.error_email_mismatch)
            return
        }

        val settings = Settings(this)
        settings.setAgentFirstName(editFields[0].text.toString())
        settings.setAgentLastName(editFields[1].text.toString())
        settings.setAgentEmail(editFields[2].text.toString())
        settings.setAgentCompanyName(editFields[4].text.toString())
        settings.setAgentPhone(editFields[5].text.toString())
        settings.saveAgentSettingsRemotely(this)

        // The info is marked confirmed only after validation and the email match have passed.
        settings.setInfoConfirmed(true)

        Analytics.track("app", "personal_info_entered", this)

        // The next screen opens only when the confirmation dialog is clicked.
        instance.showDialog(this, R.string.contact_info_confirm_text, R.string.contact_info_confirm_title, KUtils.getDialogClickListener { _, _-> nextStep() })
    }

    private fun nextStep() {
        startActivity(AppUtils.getInstance(this).getContactInfoNextStep(this))
        finish()
    }
}
