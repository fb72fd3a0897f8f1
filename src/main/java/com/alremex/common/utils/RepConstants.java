/*
 * Collects app-wide constants: a fixed US locale, BigDecimal helpers and rounding modes, data
 * provider codes, intent extra keys, preference keys and shared formatters. PRICE_LIMIT is the
 * only value not fixed at compile time. The static block sets it once when the class first loads,
 * so the application context must be available before any member of this class is touched.
 */
package com.alremex.common.utils;

import android.content.Context;

import com.alremex.common.ApplicationCommon;
import com.alremex.common.Resource;
import com.alremex.propertyforcecore.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RepConstants {

    public static final Locale LOCALE = Locale.US;

    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");
    public static final BigDecimal TWELVE = new BigDecimal("12");
    /**
     * UP rounds away from zero, while HALF_EVEN rounds to the nearest neighbour with ties going to
     * the even digit. At two decimals, 1.231 becomes 1.24 under UP but 1.23 under HALF_EVEN, and
     * 1.225 becomes 1.22 under HALF_EVEN.
     */
    public static final RoundingMode ROUNDING_MODE_FINAL = RoundingMode.UP;
    public static final RoundingMode ROUNDING_MODE_INTERNAL = RoundingMode.HALF_EVEN;
    public static final String REP_TYPE_AUTOFILL = "AUTOFILL";

    public static final String DATA_PROVIDER_BKFS = "LPS";
    public static final String DATA_PROVIDER_CORELOGIC = "CoreLogic";
    public static final String DATA_PROVIDER_DT = "DataTrace";
    public static final String DATA_PROVIDER_GPS = "GPS";

    // these are for intent.extras key
    public static final String EXTRAS_ADDRESS_FIELDNAME = "com.alremex.common.propertyAddress";
    public static final String EXTRAS_ADDRESS_TYPE_FIELDNAME = "com.alremex.common.addressType";
    public static final String EXTRAS_PROPERTY_DATA_FIELDNAME = "com.alremex.common.propertyData";
    public static final String EXTRAS_QUERY_WEBSERVICE = "com.alremex.common.queryWebservice";
    public static final String EXTRAS_PREQUERY = "com.alremex.common.preQuery";


    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy", LOCALE);

    public static final java.text.NumberFormat PERCENT_FORMAT = NumberFormat.getPercentInstance();

    public static final String WEB_SERVICE_KEY = "YOUR_WEB_SERVICE_KEY";

    public static BigDecimal PRICE_LIMIT = null;

    public static final String TERMS_COMPLETE = "com.alremex.bkfs-terms-complete";

    public static final String DONT_SHOW_FARM_FILTERS = "dont_show_farm_filters";
    public static final String SUPPRESS_FARM_HELP = "suppress_farm_help";

    static {
        Context ctx = ApplicationCommon.Companion.getApplication();
        Resource resource = Resource.INSTANCE;

        // The app name is lowercased but the app key is compared as it is, so the 5000000 limit
        // applies only when the key resource is itself all lowercase and equal to the name; any
        // other pair gives 10000000.
        String sparkPropertyPublicKey = resource.getString(ctx, R.string.parse_app_name).toLowerCase();
        String appKey = ctx.getString(R.string.landmark_app_key);

        if (sparkPropertyPublicKey.equals(appKey)) {
            PRICE_LIMIT = new BigDecimal("5000000");
        } else {
            PRICE_LIMIT = new BigDecimal("10000000");
        }
    }
}
