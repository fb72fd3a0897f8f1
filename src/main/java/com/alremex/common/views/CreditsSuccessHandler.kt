/*
 * Applies a farm-credits web result to the credits TextView, showing the formatted count or hiding
 * the view.
 */
package com.alremex.common.views

import android.view.View
import android.widget.TextView
import com.alremex.common.models.FarmCount
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceResult
import java.text.NumberFormat

class CreditsSuccessHandler(private val tv: TextView) : (WebServiceResult<FarmCount>?) -> Unit {
    override fun invoke(result: WebServiceResult<FarmCount>?) {
        // With a null result, body or count the view is hidden. With a count present but the error
        // code not OK or the count below zero, the text is left as it was and the view stays
        // visible.
        if (result != null && result.body != null && result.body!!.count != null) {
            if (result.error == PropertyInfoService.ErrorCode.OK &&
                result.body!!.count != null &&
                result.body!!.count!! > -1
            ) {
                // The count is formatted with the default locale's grouping; for example, 1234 in
                // a US locale gives "1,234 Credits".
                val formatted = NumberFormat.getInstance().format(result.body!!.count)
                tv.text = "$formatted Credits"
            }
            return
        }
        tv.visibility = View.GONE
    }
}
