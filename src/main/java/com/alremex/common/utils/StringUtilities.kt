package com.alremex.common.utils

import android.content.Context
import android.text.Editable

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Date

import kotlin.jvm.JvmStatic

import org.apache.commons.lang3.StringUtils

/**
 * String tests hand on to commons-lang3 StringUtils. Currency, percent and date text uses the
 * RepConstants locale and formats.
 */
object StringUtilities {

    @JvmStatic
    fun isBlank(value: CharSequence?): Boolean = StringUtils.isBlank(value)

    @JvmStatic
    fun isNotBlank(value: CharSequence?): Boolean = StringUtils.isNotBlank(value)

    @JvmStatic
    fun isEmpty(value: CharSequence?): Boolean = StringUtils.isEmpty(value)

    @JvmStatic
    fun isAnyBlank(vararg values: CharSequence?): Boolean = StringUtils.isAnyBlank(*values)

    @JvmStatic
    fun isAllBlank(vararg values: CharSequence?): Boolean = StringUtils.isAllBlank(*values)

    @JvmStatic
    fun isNoneBlank(vararg values: CharSequence?): Boolean = StringUtils.isNoneBlank(*values)

    /**
     * Digits only, as commons-lang3 defines it: "12" is numeric, "12.5" and "" are not.
     */
    @JvmStatic
    fun isNumeric(value: CharSequence?): Boolean = StringUtils.isNumeric(value)

    @JvmStatic
    fun right(value: String, length: Int): String = StringUtils.right(value, length)

    @JvmStatic
    fun substringBefore(value: String, separator: String): String = StringUtils.substringBefore(value, separator)

    @JvmStatic
    fun join(items: Iterable<*>, separator: String): String = StringUtils.join(items, separator)

    @JvmStatic
    fun join(items: Array<out Any?>, separator: Char): String = StringUtils.join(items, separator)

    /**
     * Index of the nth (1-based) occurrence of search, or -1.
     */
    @JvmStatic
    fun nthIndexOf(value: String, search: String, n: Int): Int = StringUtils.ordinalIndexOf(value, search, n)

    @JvmStatic
    fun insert(value: String, insertion: String, position: Int): String =
            value.substring(0, position) + insertion + value.substring(position)

    /**
     * Keeps digits, the decimal point and a minus sign, e.g. "$1,234.50" gives "1234.50". Null
     * gives "".
     */
    @JvmStatic
    fun cleanCurrencyString(value: String?): String = value?.filter { isCurrencyChar(it) } ?: ""

    /**
     * Cleans the editable in place (used from text watchers) and returns the cleaned text.
     */
    @JvmStatic
    fun cleanCurrencyString(editable: Editable): String {
        var i = editable.length - 1
        while (i >= 0) {
            if (!isCurrencyChar(editable[i])) {
                editable.delete(i, i + 1)
            }
            i--
        }
        return editable.toString()
    }

    private fun isCurrencyChar(c: Char) = Character.isDigit(c) || c == '.' || c == '-'

    /**
     * Blank text parses as zero.
     */
    @JvmStatic
    fun parseCurrency(value: String): BigDecimal {
        val cleaned = cleanCurrencyString(value)
        return if (cleaned.isEmpty()) BigDecimal.ZERO else BigDecimal(cleaned)
    }

    /**
     * Dollars and cents, e.g. "$1,234.50". Null gives "".
     */
    @JvmStatic
    fun formatCurrency(value: BigDecimal?): String = formatCurrency(value, false)

    /**
     * With round the value is shown with its own scale (at most cents), so a value already
     * rounded to whole dollars shows "$1,235"; without it, always with cents.
     */
    @JvmStatic
    fun formatCurrency(value: BigDecimal?, round: Boolean): String {
        value ?: return ""
        val digits = if (round) value.scale().coerceIn(0, 2) else 2
        return currencyFormat(digits).format(value.setScale(digits, RepConstants.ROUNDING_MODE_INTERNAL))
    }

    /**
     * Whole dollars from a service number string, e.g. "350000.00" gives "$350,000". Blank or
     * non-numeric text is returned as it is (null as "").
     */
    @JvmStatic
    fun formatCurrencyShort(value: String?): String {
        val cleaned = cleanCurrencyString(value)
        if (isBlank(value) || cleaned.isEmpty()) {
            return value ?: ""
        }
        return try {
            currencyFormat(0).format(BigDecimal(cleaned).setScale(0, RoundingMode.HALF_UP))
        } catch (e: NumberFormatException) {
            value!!
        }
    }

    /**
     * A fraction as a percent with up to three decimals, e.g. 0.075 gives "7.5%". Null gives "".
     */
    @JvmStatic
    fun formatPercent(value: BigDecimal?): String {
        value ?: return ""
        val format = RepConstants.PERCENT_FORMAT.clone() as NumberFormat
        format.maximumFractionDigits = 3
        return format.format(value)
    }

    /**
     * A fraction as a whole percent, e.g. 0.456f gives "46%".
     */
    @JvmStatic
    fun formatPercentShort(value: Float): String = synchronized(RepConstants.PERCENT_FORMAT) {
        RepConstants.PERCENT_FORMAT.format(value.toDouble())
    }

    @JvmStatic
    fun formatDate(date: Date): String = synchronized(RepConstants.DATE_FORMAT) {
        RepConstants.DATE_FORMAT.format(date)
    }

    @JvmStatic
    fun format(context: Context, resourceId: Int, args: Array<out Any?>): String =
            context.getString(resourceId, *args)

    private fun currencyFormat(digits: Int): NumberFormat {
        val format = NumberFormat.getCurrencyInstance(java.util.Locale.US)
        format.minimumFractionDigits = digits
        format.maximumFractionDigits = digits
        return format
    }
}
