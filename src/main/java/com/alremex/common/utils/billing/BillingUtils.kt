/*
 * Concrete billing helper that uses the base behaviour unchanged.
 */
package com.alremex.common.utils.billing

import android.content.Context

class BillingUtils(context: Context,
                   listener: BaseBillingUtils.ProductUpdateListener) : BaseBillingUtils(context, listener)
