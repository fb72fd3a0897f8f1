/*
 * Default net sheet service; adds nothing to AbstractNetSheetService.
 */
package com.alremex.common.utils

import android.content.Context

class NetSheetService(context: Context) : AbstractNetSheetService(context)
