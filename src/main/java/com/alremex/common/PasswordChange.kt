/*
 * Contract for password-change interaction: prompting, the ok choice, progress display, and
 * completion with a WebServiceBody or failure.
 */
package com.alremex.common

import com.alremex.common.utils.services.WebServiceBody

interface PasswordChange {

    fun passwordChangeComplete(body: WebServiceBody)

    fun passwordChangeFailure()

    fun passwordPromptSelection(ok: Boolean)

    fun promptForPasswordChange()

    fun showProgress()

    fun hideProgress()
}
