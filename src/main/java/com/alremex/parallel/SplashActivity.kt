/*
 * Legacy splash screen: any security-code request opens SecurityCodeActivity and ignores the given
 * code, while external login throws.
 */
package com.alremex.parallel

import com.alremex.common.activities.BaseSplashActivity
import com.alremex.common.models.RepData

class SplashActivity: BaseSplashActivity() {
    override fun getSecurityCode(code: String?) {
        requestCreds(SecurityCodeActivity::class.java)
    }

    override fun showExternalLogin(repData: RepData) {
        throw IllegalStateException("External login not supported in legacy app")
    }
}
