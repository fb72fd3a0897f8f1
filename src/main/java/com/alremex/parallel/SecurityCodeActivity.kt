/*
 * A security code screen where every call to showExternalLogin throws IllegalStateException.
 */
package com.alremex.parallel

import com.alremex.common.activities.BaseSecurityCodeActivity
import com.alremex.common.models.RepData

class SecurityCodeActivity : BaseSecurityCodeActivity() {
    override fun showExternalLogin(repData: RepData) {
        throw IllegalStateException("External login not supported in legacy app")
    }
}
