/*
 * Fills a user card with the agent details from a net sheet response. setAgent stores the response
 * and then calls setUserText. setUserText writes the agent's name, company, phone and email into
 * their TextViews, and it hides any view whose value is an empty string.
 */
package com.alremex.common.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.alremex.common.models.NetSheetResponse
import com.alremex.propertyforcecore.R

class NetSheetUserLayout : UserLayout {
    private var response : NetSheetResponse? = null

    constructor(c: Context): this(c, null)
    constructor(c: Context, attrs: AttributeSet?): super(c, attrs)

    fun setAgent(netSheetResponse: NetSheetResponse, context: Context) {
        this.response = netSheetResponse
        setUserText(context)
    }

    override fun setUserText(context: Context) {
        // Returns early when no response has been stored yet, so a call before setAgent leaves
        // every view as inflated.
        if (this.response == null) return
        val response = this.response!!
        val agent = response.header.agent

        val nameTextView = findViewById<TextView>(R.id.name)
        // Name, phone and email are force-unwrapped here, so a null value throws instead of hiding
        // the view; company is read directly as a non-null string.
        if (agent.name!!.length > 0) {
            nameTextView.text = agent.name
        } else {
            nameTextView.visibility = View.GONE
        }

        val companyTextView = findViewById<TextView>(R.id.company)
        if (agent.company.length > 0) {
            companyTextView.text = agent.company
        } else {
            companyTextView.visibility = View.GONE
        }

        val phoneTextView = findViewById<TextView>(R.id.phone)
        if (agent.phone!!.length > 0) {
            phoneTextView.text = agent.phone
        } else {
            phoneTextView.visibility = View.GONE
        }

        val emailTextView = findViewById<TextView>(R.id.email)
        if (agent.email!!.length > 0) {
            emailTextView.text = agent.email
        } else {
            emailTextView.visibility = View.GONE
        }
    }
}
