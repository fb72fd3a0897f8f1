/*
 * Lists the widgets a settings screen must expose: name and agent fields as FormEditText, password
 * and security code texts with hide toggle images, and version and support texts in a scroll view.
 */
package com.alremex.common.views

import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.andreabaccega.widget.FormEditText

interface SettingsScreenView {
    val topLayout: ScrollView
    val username: TextView
    val firstName: FormEditText
    val lastName: FormEditText
    val passwordText: TextView
    val hidePasswordButton: ImageView
    val securityCodeText: TextView
    val hideCodeButton: ImageView
    val agentCompany: FormEditText
    val agentNumber: FormEditText
    val agentEmail: FormEditText
    val version: TextView
    val supportLink: TextView
}
