/*
 * Displays a licence agreement page in a WebView. The page is the bundled asset by default, or a
 * file path passed as an intent extra. Accept returns LICENCE_OK with the incoming repData,
 * decline returns LICENCE_CANCEL, and close just finishes. Passing "buttons" as false switches to
 * close-only mode through the shared companion flag adButtons, which onResume reads and then
 * resets to true.
 */
package com.alremex.common.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.alremex.common.models.RepData
import com.alremex.common.utils.Analytics
import com.alremex.propertyforcecore.R

class LicenceAgreement : AppCompatActivity() {

    /**
     * Received from the caller's extras and handed back unchanged on accept. It stays null if the
     * caller did not pass it.
     */
    private var repData: RepData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A null saved state is replaced with an empty Bundle before it reaches super.onCreate.
        var savedInstanceState = savedInstanceState
        if (savedInstanceState == null) {
            savedInstanceState = Bundle()
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.licenceagreement)

        val wv = findViewById<WebView>(R.id.la_webkit)
        wv.setBackgroundResource(R.color.light_blue_bg)

        // Default URL is the bundled agreement page
        var url = "file:///android_asset/agreement.html"

        // Check for passed file
        val extras = getIntent().extras
        if (extras != null) {
            if (extras.containsKey("agreement_file")) {
                url = "file:///" + extras.getString("agreement_file")!!
            }

            // Only an explicit false disables the accept and decline buttons. A missing key leaves
            // the flag as it is.
            if (extras.containsKey("buttons") && !extras.getBoolean("buttons")) {
                // adButtons lives in the companion object, so one value is shared by every
                // instance of this activity in the process.
                adButtons = false
            }

            repData = extras.getSerializable("repData") as RepData?
        }

        // Load the requested URL
        wv.loadUrl(url)

        val acceptBtn = findViewById<Button>(R.id.la_accept) as Button?
        if (acceptBtn != null) {
            acceptBtn.setOnClickListener(
                View.OnClickListener {
                    Analytics.track("eula", "accept", this@LicenceAgreement)
                    val i = Intent()
                    val b = Bundle()
                    b.putSerializable("repData", repData)
                    i.putExtras(b)
                    // The caller receives repData in the result extras.
                    setResult(LICENCE_OK, i)
                    finish()
                })
        }

        val declineBtn = findViewById<Button>(R.id.la_decline) as Button?
        if (declineBtn != null) {
            declineBtn.setOnClickListener(
                View.OnClickListener {
                    Analytics.track("eula", "decline", this@LicenceAgreement)
                    // Decline sends the result code with no data.
                    setResult(LICENCE_CANCEL)
                    finish()
                })
        }

        val closeBtn = findViewById<Button>(R.id.la_close) as Button?
        if (closeBtn != null) {
            closeBtn.setOnClickListener(
                View.OnClickListener {
                    // No result is set, so the caller gets the activity's default result code.
                    finish()
                })
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.track("eula", "screen_view", this)
        val acceptBtn = findViewById<Button>(R.id.la_accept) as Button?
        val declineBtn = findViewById<Button>(R.id.la_decline) as Button?
        val closeBtn = findViewById<Button>(R.id.la_close) as Button?
        if (adButtons) {
            // Normal mode shows accept and decline and hides close.
            if (acceptBtn != null) acceptBtn.setVisibility(View.VISIBLE)
            if (declineBtn != null) declineBtn.setVisibility(View.VISIBLE)
            if (closeBtn != null) closeBtn.setVisibility(View.GONE)
        } else {
            // Close-only mode. Accept is INVISIBLE, so it keeps its space in the layout, while
            // decline is GONE.
            if (acceptBtn != null) acceptBtn.setVisibility(View.INVISIBLE)
            if (declineBtn != null) declineBtn.setVisibility(View.GONE)
            if (closeBtn != null) closeBtn.setVisibility(View.VISIBLE)
            // Resetting the flag means any later resume or new instance shows accept and decline
            // again, unless its extras disable them.
            adButtons = true
        }
    }

    companion object {
        /**
         * Result codes checked by the caller. The private setters make them read-only outside this
         * class.
         */
        var LICENCE_OK = 4112
            private set
        var LICENCE_CANCEL = 4113
            private set
        private var adButtons = true
    }
}
