/*
 * Maps each of six lead statuses to its own display string, color and three drawables, with every
 * constant overriding the same abstract members. The drawables come as a plain map marker, a
 * marker variant whose resource name carries a badge suffix, and an indicator. The companion
 * supplies a fallback status and turns displayed text back into a constant, which relies on each
 * constant's text being distinct in the current locale.
 */
package com.alremex.common.models

import android.content.Context

import com.alremex.propertyforcecore.R

enum class LeadStatus {

    /**
     * Every constant follows one pattern: one string, one color and three drawables, all named
     * with the same status suffix.
     */
    NO_CONTACT {
        override fun getDescription(context: Context): String {
            return context.resources.getString(R.string.walking_farm_status_not_contacted)
        }

        override val mapMarker: Int
            get() = R.drawable.marker_not_contacted

        override val mapMarkerWithAlert: Int
            get() = R.drawable.marker_not_contacted_badge

        override val indicator: Int
            get() = R.drawable.walking_farm_not_contacted

        override fun getColor(context: Context): Int {
            return context.resources.getColor(R.color.walking_farm_status_not_contacted)
        }
    },
    NOT_HOME {
        override fun getDescription(context: Context): String {
            return context.resources.getString(R.string.walking_farm_status_not_home)
        }

        override val mapMarker: Int
            get() = R.drawable.marker_not_home

        override val mapMarkerWithAlert: Int
            get() = R.drawable.marker_not_home_badge

        override val indicator: Int
            get() = R.drawable.walking_farm_not_home

        override fun getColor(context: Context): Int {
            return context.resources.getColor(R.color.walking_farm_status_not_home)
        }
    },
    NOT_INTERESTED {
        override fun getDescription(context: Context): String {
            return context.resources.getString(R.string.walking_farm_status_not_interested)
        }

        override val mapMarker: Int
            get() = R.drawable.marker_not_interested

        override val mapMarkerWithAlert: Int
            get() = R.drawable.marker_not_interested_badge

        override val indicator: Int
            get() = R.drawable.walking_farm_not_interested

        override fun getColor(context: Context): Int {
            return context.resources.getColor(R.color.walking_farm_status_not_interested)
        }
    },
    ON_MARKET {
        override fun getDescription(context: Context): String {
            return context.resources.getString(R.string.walking_farm_status_on_market)
        }

        override val mapMarker: Int
            get() = R.drawable.marker_on_market

        override val mapMarkerWithAlert: Int
            get() = R.drawable.marker_on_market_badge

        override val indicator: Int
            get() = R.drawable.walking_farm_on_market

        override fun getColor(context: Context): Int {
            return context.resources.getColor(R.color.walking_farm_status_on_market)
        }
    },
    PROSPECT {
        override fun getDescription(context: Context): String {
            return context.resources.getString(R.string.walking_farm_status_prospect)
        }

        override val mapMarker: Int
            get() = R.drawable.marker_prospect

        override val mapMarkerWithAlert: Int
            get() = R.drawable.marker_prospect_badge

        override val indicator: Int
            get() = R.drawable.walking_farm_prospect

        override fun getColor(context: Context): Int {
            return context.resources.getColor(R.color.walking_farm_status_prospect)
        }
    },
    LEAD {
        override fun getDescription(context: Context): String {
            return context.resources.getString(R.string.walking_farm_status_lead)
        }

        override val mapMarker: Int
            get() = R.drawable.marker_lead

        override val mapMarkerWithAlert: Int
            get() = R.drawable.marker_lead_badge

        override val indicator: Int
            get() = R.drawable.walking_farm_lead

        override fun getColor(context: Context): Int {
            return context.resources.getColor(R.color.walking_farm_status_lead)
        }
    };

    /**
     * The three drawable properties return R.drawable IDs for the caller to load, while getColor
     * and getDescription resolve their values through the Context passed in, so those two results
     * follow that Context's configuration, such as locale or theme.
     */
    abstract val mapMarker: Int
    abstract val mapMarkerWithAlert: Int
    abstract fun getColor(context: Context): Int
    abstract fun getDescription(context: Context): String
    abstract val indicator: Int

    companion object {
        /**
         * Fallback constant, NO_CONTACT; getFromDescription does not use it and returns null on a
         * miss instead.
         */
        val defaultStatus = NO_CONTACT

        /**
         * Reverse lookup by localized text: each constant's description is resolved with the same
         * Context and compared with ==, which in Kotlin is structural string equality, so matching
         * is exact and case-sensitive. Example: text resolved for NOT_HOME under one locale,
         * passed with a Context in another locale, matches nothing and yields null. If two
         * constants ever resolved to the same text, the first in declaration order would win.
         */
        fun getFromDescription(description: String, context: Context): LeadStatus? {
            // A linear scan over the six constants in declaration order.
            for (status in LeadStatus.values()) {
                if (status.getDescription(context) == description) {
                    return status
                }
            }
            return null
        }
    }
}
