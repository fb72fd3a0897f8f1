/*
 * Maps alert type keys to drawable resource ids for alert icons. The static block fills the map
 * once when the class loads, and getIcon only reads it afterwards.
 */
package com.alremex.common.views;

import com.alremex.propertyforcecore.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for getting icons for AlertTypes.
 */
class AlertType {
    /**
     * Keys are matched exactly and case-sensitively against the type passed to getIcon, so "MLS"
     * or "mls" would not find the MLS icon, which is stored under "mls_listings".
     */
    static final String ARM_RESET = "arm_reset";
    static final String BANKRUPTCY = "bankruptcy";
    static final String FORECLOSURE = "foreclosure";
    static final String LIEN_JUDGMENT = "lien_judgment";
    static final String LIEN_RESET = "lien_reset";
    static final String MLS = "mls_listings";
    static final String MORTGAGE_CHANGE = "mortgage_change";
    static final String NEW_LOAN = "new_loan";
    static final String OWNERSHIP = "ownership_change";
    static final String TAX_DELINQUENT = "tax_delinquent";
    static final String VALUE = "value_change";

    /**
     * Filled only by the static block below and read only by getIcon; each key holds exactly one
     * drawable id.
     */
    private static Map<String, Integer> icons = new HashMap<>();

    static {
        icons.put(ARM_RESET, R.drawable.alerts_armreset);
        icons.put(BANKRUPTCY, R.drawable.alerts_bankrupt);
        icons.put(FORECLOSURE, R.drawable.foreclosure_flag);
        icons.put(MLS, R.drawable.alerts_mls);
        icons.put(OWNERSHIP, R.drawable.alerts_ownership);
        icons.put(VALUE, R.drawable.alerts_value);
        icons.put(LIEN_JUDGMENT, R.drawable.alerts_lienjudgment);
        icons.put(LIEN_RESET, R.drawable.alerts_lienreset);
        icons.put(NEW_LOAN, R.drawable.alerts_newloan);
        icons.put(TAX_DELINQUENT, R.drawable.alerts_taxdelinquent);

        // mortgage_change reuses the new_loan icon
        icons.put(MORTGAGE_CHANGE, R.drawable.alerts_newloan);
    }
    /**
     * Looks the type up in the map and falls back to the generic alert icon for any key that was
     * never registered. A null type also gets the generic icon, since HashMap.get(null) returns
     * null here.
     */
    static int getIcon(String type) {
        Integer icon = icons.get(type);
        return icon == null ? R.drawable.alerts_generic : icon;
    }
}
