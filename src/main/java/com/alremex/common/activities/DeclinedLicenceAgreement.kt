package com.alremex.common.activities

import android.app.Activity
import android.os.Bundle

import com.alremex.common.utils.AppUtils
import com.alremex.propertyforcecore.R

class DeclinedLicenceAgreement : Activity() {

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.declined_licence_agreement)
    }

    override fun onPause() {
        super.onPause()
        // Leaving this screen reports RESULT_OK and clears the declined flag, so the next startup
        // no longer routes here.
        setResult(Activity.RESULT_OK)

        AppUtils.getInstance(this).hasDeclined = false
    }

    override fun onStop() {
        super.onStop()
        // Finishing on stop keeps this screen out of the back stack.
        finish()
    }
}
