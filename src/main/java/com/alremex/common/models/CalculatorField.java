package com.alremex.common.models;

import android.content.Context;

import com.alremex.common.utils.AppUtils;
import com.alremex.common.utils.RepConstants;
import com.alremex.common.utils.StringUtilities;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;
import org.parceler.ParcelProperty;
import org.parceler.Transient;

/**
 * <p>Core class used by all "cells" in a calculator worksheet.
 *
 * <p>When a Number is passed to setValue(), the type <b>must</b> match the field's type.
 */
@Parcel
public class CalculatorField {

    /**
     * <p>The field types that are supported by {@code CalculatorField}.  Note that the {@code type} value decides
     * how a field is displayed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FieldType {
        String LABEL = "label";
        String TEXT = "text";
        String INTEGER = "integer";
        String CURRENCY = "currency";
        String BOOLEAN = "boolean";
        String PERCENT = "percent";
        String DATE = "date";
    }

    /**
     * Decides both parsing in setValue(String) and display in defaultFormatter; isNumeric() treats
     * only currency, percent and integer as numbers.
     */
    protected String type;                              // The Strings types defined in FieldType
    protected String fieldName;                         // Name the field is registered under
    protected String suffix = "";                       // Optional string suffix that will be appended when the value is displayed
    protected String outputTitle;                       // Label used when no outputTitleId is set
    protected int outputTitleId;                        // Localized label, takes precedence over outputTitle
    protected String[] labelArguments;                  // Optional args when formatting the label.  Must be strings!
    protected boolean isTotal;
    private BigDecimal numericValue;                    // For numeric fields only; percents are stored as fractions
    private Date dateValue;                             // Date variant of the value
    private boolean isDirty;                            // True once a value has been set
    private boolean isCalculated;                       // True when the value was set without marking the field dirty
    private String value;                               // Input value as passed from the UI.  Values are stored w/o currency symbol for numerics.
    private String defaultValue;					    // Default value as String

    // Registry of fields by name
    private static final Map<String, CalculatorField> fieldMap = new HashMap<>();

    /**
     * Skipped when parceling, so a restored field gets defaultFormatter from this initializer and
     * a formatter passed to setFormatter is lost.
     */
    @Transient
    private FieldFormatter formatter = defaultFormatter;
    /**
     * Locale.US keeps this pattern independent of the device locale; the instance is written to
     * and read back from the parcel.
     */
    DateFormat storageFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Every public constructor ends here, as does parcel restore, which therefore replaces the
     * registry entry for the name. For numeric types defaultValue must be a decimal string such as
     * "0" or null, which leaves the number unset; text BigDecimal rejects throws here.
     */
    @ParcelConstructor
    private CalculatorField(@ParcelProperty("outputTitleId") int outputTitleId, @ParcelProperty("type") String type, @ParcelProperty("defaultValue") String defaultValue, @ParcelProperty("fieldName") String fieldName) {
        this.outputTitleId = outputTitleId;
        this.type = type;
        setFieldName(fieldName);
        value = defaultValue;
        this.defaultValue = defaultValue;
        if (isNumeric(this.type) && value != null) {
            setNumericValue(new BigDecimal(value));
        }
    }

    /**
     * A currency field with outputTitleId 0, so the label comes from outputTitle, and a null
     * defaultValue. A non-null amount marks it dirty.
     */
    public CalculatorField(String label, Number amount, String fieldName) {
        this.outputTitle = label;
        this.type = FieldType.CURRENCY;
        setFieldName(fieldName);
        setValue(amount);
    }

    /**
     * Constructor for a field on the label/data worksheet type.
     *
     * @param outputTitleId The resource ID of the string that will show as the label
     */
    public CalculatorField(int outputTitleId, boolean unused) {
        // The empty string lands in the fieldName parameter, so every field built here is
        // registered under "" and replaces the previous one. The boolean only selects this
        // overload.
        this(outputTitleId, FieldType.LABEL, "");
    }

    /**
     * Constructor for a field on the label/data worksheet type.
     *
     * @param outputTitleId The resource ID of the string that will show as the label
     */
    public CalculatorField(int outputTitleId) {
        // null is passed as the fieldName; HashMap accepts a null key, so these fields share one
        // registry entry.
        this(outputTitleId, FieldType.LABEL, null);
    }

    /**
     * Constructor for many/most worksheet fields.
     *
     * @param type          The field type from FieldType
     * @param fieldName     The name the field is registered under
     * @param outputTitleId The resource ID of the string that will show as the label
     */
    public CalculatorField(int outputTitleId, @FieldType String type, String fieldName) {
        // Numeric types get a default of "0"; other types drop the 0 and default to "".
        this(outputTitleId, type, 0, fieldName);
    }

    public CalculatorField(int outputTitleId, String fieldName) {
        // The int 0 boxes to Integer and selects the Number overload: a currency field defaulting
        // to "0".
        this(outputTitleId, 0, fieldName);
    }

    public CalculatorField(int outputTitleId, Number defaultAmount, String fieldName) {
        this(outputTitleId, FieldType.CURRENCY, defaultAmount, fieldName);
    }

    public CalculatorField(int outputTitleId, Date defaultDate, String fieldName) {
        // Calls the parcel constructor with the date already in RepConstants.DATE_FORMAT; DATE is
        // not numeric, so nothing is parsed.
        this(outputTitleId, FieldType.DATE, RepConstants.DATE_FORMAT.format(defaultDate), fieldName);
    }

    public CalculatorField(int outputTitleId, @FieldType String type, Number defaultValue, String fieldName) {
        // Numeric types need a non-null defaultValue: Integer 0 becomes "0", BigDecimal 12.50
        // becomes "12.50".
        this(outputTitleId, type, CalculatorField.isNumeric(type) ? defaultValue.toString() : "", fieldName);
    }

    public interface FieldFormatter {

        String getFieldValue(CalculatorField field, boolean round);

        String getLabel(CalculatorField field, Context context);
    }

    public static final FieldFormatter defaultFormatter = new FieldFormatter() {

        public String getFieldValue(CalculatorField field, boolean round) {
            String fieldType = field.getType();
            String displayValue;
            if (fieldType.equals(FieldType.CURRENCY)) {
                // Only currency honours round. round() is overridable, so CalculatedNumericField
                // passes two decimals here instead of whole units.
                displayValue = StringUtilities.formatCurrency(round ? field.round() : field.getNumericValue(), round);
            } else if (fieldType.equals(FieldType.PERCENT)) {
                // setValue(String) and setPercentFromInput store fractions (0.075 for 7.5);
                // setValue(Number) stores its argument unchanged.
                displayValue = StringUtilities.formatPercent(field.getNumericValue());
            } else if (fieldType.equals(FieldType.DATE)) {
                Date date = field.getDateValue();
                displayValue = date == null ? "" : StringUtilities.formatDate(date);
            } else {
                // String concatenation turns a null raw value into "null"; a null suffix on the
                // next line does the same.
                displayValue = field.getRawValue();
            }

            return displayValue + field.getSuffix();
        }

        public String getLabel(CalculatorField field, Context context) {
            String[] suffix = field.getLabelArguments();
            int resourceId = field.getOutputTitleId();
            if (suffix != null) {
                // A resourceId of 0 or less means outputTitle is used. The cast spreads the array
                // into separate format arguments instead of one object.
                return resourceId > 0 ? StringUtilities.format(context, resourceId, suffix) : String.format(field.getOutputTitle(), (Object[]) suffix);
            } else {
                return resourceId > 0 ? context.getString(resourceId) : field.getOutputTitle();
            }
        }
    };

    public static CalculatorField getLinkedField(CalculatorField dataSource, int outputId, String fieldName) {
        return new LinkedCalculatorField(dataSource, outputId, fieldName);
    }

    /**
     * Retrieve a calculator field given by name.
     *
     * @param fieldName The name the field was registered under.
     * @return The requested CalculatorField instance, or null if no such field exists.
     */
    public static CalculatorField getFieldByName(String fieldName) {
        // Each construction overwrites the entry, so this returns the most recently built field
        // with that name.
        return fieldMap.get(fieldName);
    }


    /**
     * <p>Clear this field's value and dirty state.
     */
    public void clear() {
        // value becomes null rather than defaultValue, and isCalculated keeps its state.
        value = null;
        dateValue = null;
        setNumericValue(null);
        isDirty = false;
    }

    /**
     * <p>For a boolean field, this will set the underlying String value to the given
     * value as a string.
     *
     * @param newValue The new value for this field.
     */
    public void setValue(boolean newValue) {
        // Touches neither isDirty nor the type; any field type accepts it.
        value = String.valueOf(newValue);
    }

    /**
     * <p>Normal raw String parsing.  Out-of-bounds values and other unexpected values will likely cause
     * numeric parsing failures.
     *
     * <p> For numeric fields, the value is stored without currency symbols; a blank value leaves the numeric value unchanged.
     *
     * @param newValue the value to set
     */
    public void setValue(String newValue) {
        String cleaned = StringUtilities.cleanCurrencyString(newValue);
        // Null or empty input skips parsing and keeps the number, yet still replaces value and
        // marks the field dirty below.
        if (newValue != null && newValue.length() > 0) {
            switch (type) {
                case FieldType.CURRENCY:
                    try {
                        setNumericValue(new BigDecimal(cleaned));
                    } catch (Exception ignored) {
                        // Unparseable text reverts the number to defaultValue, while value below
                        // still keeps the cleaned text.
                        setNumericValue(this.defaultValue == null ? null : new BigDecimal(this.defaultValue));
                    }

                    break;
                case FieldType.PERCENT:
                    // Input is in user units and kept as a fraction of scale 6: "7.5" becomes
                    // 0.075000. Unlike currency, a parse failure propagates.
                    numericValue = new BigDecimal(cleaned).divide(new BigDecimal("100"), 6, RepConstants.ROUNDING_MODE_INTERNAL);
                    break;
                case FieldType.INTEGER:
                    setNumericValue(new BigDecimal(cleaned));
                    break;
                case FieldType.DATE:
                    DateFormat dateFormat;
                    dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                    try {
                        dateValue = dateFormat.parse(newValue);
                    } catch (ParseException e) {
                        // Fall back to a fixed format
                        dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                        try {
                            dateValue = dateFormat.parse(newValue);
                        } catch (ParseException pe) {
                            // Both formats failed; date, text and dirty state are left as they
                            // were.
                            throw new IllegalArgumentException(newValue + " cannot be parsed as a date");
                        }
                    }
                    value = newValue;
                    break;
                default:
                    break;
            }
        }

        // Numeric fields keep the cleaned text, so value carries no currency symbol; others keep
        // the input as given.
        if (isNumeric()) value = cleaned;
        else value = newValue;
        // Set even for blank input and unparsed types; isCalculated is not touched.
        isDirty = true;
    }

    public void setValue(Number newValue) {
        // The public setter always marks dirty; only the private overload can mark a value
        // calculated.
        setValue(newValue, true);
    }

    /**
     * <p>
     * Set the new value of this field.  The field's type <b>must</b> already be defined.  It will always be used
     * to set the underlying String object using Number.toString().  For number fields, the raw Number is saved
     * to the numericValue member.
     *
     * @param number         The new value of this field represented as some class derived from {@link Number}.
     * @param notifyDirtyBits The new dirty state of the field; the field counts as calculated when false
     */
    private void setValue(Number number, boolean notifyDirtyBits) {
        // A null Number changes nothing, not even the dirty state.
        if (number == null) return;

        value = String.valueOf(number);
        // Kept as given for every type: a percent passed as a Number is not divided by 100.
        numericValue = new BigDecimal(value);
        isDirty = notifyDirtyBits;
        isCalculated = !isDirty;
    }

    /**
     * Sets a percent field from user input.  The value is saved as a fraction with 6 positions.
     *
     * @param finalValue The adjusted input value for the field with the percent in "user" format (the same as the raw input)
     */
    public void setPercentFromInput(BigDecimal finalValue) {
        if (finalValue == null) return;

        // setScale(6) without a rounding mode throws ArithmeticException past 6 decimals. The
        // division keeps scale 6: 7.5 becomes 7.500000 / 100 = 0.075000.
        BigDecimal actualValue = finalValue.setScale(6).divide(RepConstants.ONE_HUNDRED, RoundingMode.HALF_EVEN);

        setNumericValue(actualValue);

        // value holds the fraction ("0.075000"), not the typed text.
        value = actualValue.toString();
        isDirty = true;
    }

    void setDateValue(Date date) {
        dateValue = date;

        // Written in RepConstants.DATE_FORMAT, the format setDateValue(String) parses.
        value = RepConstants.DATE_FORMAT.format(date);

        isDirty = true;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(String value) throws ParseException {
        // On ParseException nothing is assigned, so the previous date, text and dirty state
        // remain.
        dateValue = RepConstants.DATE_FORMAT.parse(value);
        this.value = value;
        isDirty = true;
    }

    /**
     * Returns a field's value formatted as a String for display purposes.  The implementation is
     * field-type dependent.
     *
     * @param round True if the field values should be displayed as whole values.  Only used for currency fields.
     * @return The field value as a String with UI formatting
     */
    public String getValue(boolean round) {
        // Tolerates setFormatter(null) by falling back to defaultFormatter.
        if (formatter == null) formatter = defaultFormatter;
        return formatter.getFieldValue(this, round);
    }

    /**
     * Convenience method that calls getValue(true) - ie: returns the field's value as a whole number for numeric fields.
     *
     * @return The equivalent of getValue(true)
     */
    public String getValue() {
        return getValue(true);
    }

    String getRawValue() {
        return value;
    }

    public BigDecimal getNumericValue() {
        return numericValue;
    }

    private void setNumericValue(BigDecimal numericValue) {
        this.numericValue = numericValue;
    }

    /**
     * Return the value of this number field as a whole number.
     *
     * @return The value in whole number format.  The value is <i>rounded</i>.  (Null if the value has not yet been set.)
     */
    public BigDecimal round() {
        if (numericValue == null) return null;
        return numericValue.setScale(0, RepConstants.ROUNDING_MODE_FINAL);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns true if a value has been set for this field.
     *
     * @return True if the field's value has been set, false otherwise.
     */
    public boolean isDirty() {
        return isDirty;
    }

    /**
     * Returns true if this field's value has been calculated.  It does not check the value.
     *
     * @return Returns true if this field has been calculated.
     */
    public boolean isCalculated() {
        return isCalculated;
    }

    /**
     * Return the value (rounded to 4 decimal places) for this % field.
     *
     * @return The value formatted as a percent.
     */
    public String getPercentString() {
        if (!type.equals(FieldType.PERCENT)) {
            throw new IllegalStateException("Cannot get percent string for a " + type + " field");
        }

        return getPercentString(getNumericValue());
    }

    static String getPercentString(BigDecimal percentValue) {
        // An unset value shows as zero.
        BigDecimal bd = percentValue == null ? BigDecimal.ZERO : percentValue;
        // Four places of the fraction: 0.075 becomes 0.0750.
        bd = bd.setScale(4, RepConstants.ROUNDING_MODE_INTERNAL);
        return RepConstants.PERCENT_FORMAT.format(bd);
    }

    /**
     * Set the name of this field to the given String and register the field under that name.
     *
     * @param value The new name of this field
     */
    void setFieldName(String value) {
        CalculatorField.this.fieldName = value;
        // Replaces any field of the same name. Runs from the base constructor, so subclass fields
        // are not yet assigned when registered.
        fieldMap.put(value, CalculatorField.this);
    }

    /**
     * Equality and hashCode use only outputTitleId. The field is read directly rather than through
     * getOutputTitleId(), so a LinkedCalculatorField equals its source.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof CalculatorField)) return false;
        CalculatorField that = (CalculatorField) obj;
        return that.outputTitleId == outputTitleId;

    }

    @Override
    public int hashCode() {
        return outputTitleId;
    }

    void setFormatter(FieldFormatter f) {
        formatter = f;
    }

    public String getType() {
        return type;
    }

    public String getLabel(Context context) {
        if (formatter == null) formatter = defaultFormatter;
        return formatter.getLabel(this, context);
    }

    int getOutputTitleId() {
        return outputTitleId;
    }

    String getOutputTitle() {
        return outputTitle;
    }

    public void setOutputTitle(String value) {
        outputTitle = value;
    }

    public void setOutputTitle(int id) {
        outputTitleId = id;
    }

    private boolean isNumeric() {
        return isNumeric(type);
    }

    public boolean isTotal() {
        return isTotal;
    }

    public void setIsTotal(boolean isTotal) {
        this.isTotal = isTotal;
    }

    @Override
    public String toString() {
        // Without an application context no label can be resolved; the value shown is rounded.
        Context context = AppUtils.Companion.getContext();
        return context == null ? "Unable to generate text" : getLabel(context) + ": " + getValue();
    }

    private String[] getLabelArguments() {
        return labelArguments;
    }

    /**
     * <p>Set the arguments for string formatting of the label.  Must be strings
     * or else you'll get a {@code java.util.IllegalFormatConversionException}.
     *
     * @param newValue The new arguments for the field's label. Must be String[]!
     */
    public void setLabelArguments(String[] newValue) {
        labelArguments = newValue;
    }

    String getSuffix() {
        return suffix;
    }

    public void setSuffix(String value) {
        suffix = value;
    }

    /**
     * DATE, BOOLEAN, TEXT and LABEL are non-numeric; a null type throws NullPointerException.
     */
    private static boolean isNumeric(String type) {
        return type.equals(FieldType.CURRENCY) || type.equals(FieldType.PERCENT) || type.equals(FieldType.INTEGER);
    }

    @Parcel
    public static class ComboField extends CalculatorField {

        @ParcelConstructor
        ComboField(@ParcelProperty("outputTitleId") int titleId, @ParcelProperty("fieldName") String fieldName) {
            super(titleId, fieldName);
        }

        @Override
        public void setValue(String value) {
            String cleaned = StringUtilities.cleanCurrencyString(value);
            // Blank input goes to the base setter with the type unchanged.
            if (StringUtilities.isBlank(cleaned)) {
                super.setValue(value);
                return;
            }

            BigDecimal enteredData = new BigDecimal(cleaned);

            // Values over 100 are treated as currency, otherwise as percents
            if (enteredData.compareTo(RepConstants.ONE_HUNDRED) > 0) type = FieldType.CURRENCY;
            else type = FieldType.PERCENT;

            // A percent goes through setValue(String), which stores 7.5 as 0.075; a currency
            // amount goes through setValue(Number).
            if (type.equals(FieldType.PERCENT)) super.setValue(value);
            else super.setValue(enteredData);
        }

        public BigDecimal getCurrencyValue(BigDecimal foo) {
            BigDecimal dollarValue = super.getNumericValue();
            if (type.equals(FieldType.CURRENCY)) return dollarValue;
            // Checked after the type, so a currency entry returns its amount even when foo is zero
            // or negative.
            if (foo.compareTo(BigDecimal.ZERO) <= 0) return BigDecimal.ZERO;

            return foo.multiply(dollarValue);
        }

        public BigDecimal getPercentValue(BigDecimal foo) {
            BigDecimal percentValue = super.getNumericValue();
            if (type.equals(FieldType.PERCENT)) return percentValue;
            if (foo.compareTo(BigDecimal.ZERO) <= 0) return BigDecimal.ZERO;

            // Three decimals: 500 with foo 200 gives 2.500. The check above keeps foo from being
            // zero.
            return percentValue.divide(foo, 3, RepConstants.ROUNDING_MODE_INTERNAL);
        }
    }

    /**
     * <p>Special field that can be used for amounts that are computed from existing amount
     * fields.  Do NOT use with other, non-number field types, such as booleans and strings.</p>
     */
    public static abstract class CalculatedNumericField extends CalculatedField {

        public CalculatedNumericField(int outputTitleId, String fieldName) {
            this(outputTitleId, FieldType.CURRENCY, fieldName);
        }

        CalculatedNumericField(int outputTitleId, String type, String fieldName) {
            super(outputTitleId, type, fieldName);
        }

        @Override
        public String getValue(boolean round) {
            // Uses defaultFormatter directly, so a formatter passed to setFormatter is ignored.
            return CalculatorField.defaultFormatter.getFieldValue(this, round);
        }

        @Override
        public String getValue() {
            return getValue(true);
        }

        @Override
        public String getRawValue() {
            BigDecimal value = getNumericValue();
            return value == null ? null : value.toString();
        }

        @Override
        public BigDecimal round() {
            // Calculated fields are rounded to dollars and cents (null until a value is set)
            BigDecimal value = getNumericValue();
            if (value == null) return null;
            return value.setScale(2, RepConstants.ROUNDING_MODE_FINAL);
        }

        @Override
        public Date getDateValue() {
            throw new UnsupportedOperationException("Not a date field");
        }

        @Override
        public String getPercentString() {
            throw new UnsupportedOperationException("Not a percent field");
        }

        @Override
        public String getDefaultValue() {
            // Reports null although the constructor stored "0".
            return null;
        }
    }

    /**
     * <p>Special field whose value is computed from existing fields.  Its value cannot be set directly and it is
     * never dirty.</p>
     */
    public static abstract class CalculatedField extends CalculatorField {

        CalculatedField(int outputTitleId, @FieldType String type, String fieldName) {
            super(outputTitleId, type, fieldName);
        }

        @Override
        public boolean isDirty() {
            // Always false, even after setValue(Number) or setPercentFromInput, which still write
            // the internal flag.
            return false;
        }

        @Override
        public void setValue(String newValue) {
            // Only the String setter is blocked; the inherited Number and boolean setters still
            // work.
            throw new UnsupportedOperationException("Cannot set value of calculated field");
        }

        public boolean isPaired() {
            return false;
        }

        public void setPair(CalculatorField field) {
            throw new UnsupportedOperationException();
        }

        public void setPairFieldName(String newPairFieldName) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCalculated() {
            return true;
        }
    }

    /**
     * Reads delegate to dataSource while the label uses outputId; the overridden setters throw.
     */
    private static class LinkedCalculatorField extends CalculatorField {
        final CalculatorField dataSource;
        final int outputId;

        LinkedCalculatorField(CalculatorField source, int displayId, String fieldName) {
            // Builds its own currency field defaulting to "0", registered under fieldName, keeping
            // the source's outputTitleId that equals() compares.
            super(source.outputTitleId, fieldName);
            outputId = displayId;
            dataSource = source;
        }

        @Override
        public BigDecimal getNumericValue() {
            return dataSource.getNumericValue();
        }

        @Override
        public Date getDateValue() {
            return dataSource.getDateValue();
        }

        @Override
        public void setDateValue(String value) {
            throw new UnsupportedOperationException("Cannot modify value of a linked netsheet field");
        }

        @Override
        public String getType() {
            return dataSource.getType();
        }

        @Override
        public String getDefaultValue() {
            return dataSource.getDefaultValue();
        }

        @Override
        public int getOutputTitleId() {
            // With outputId 0 or less, defaultFormatter calls getOutputTitle, which throws here.
            return outputId;
        }

        @Override
        public String getOutputTitle() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getPercentString() {
            return dataSource.getPercentString();
        }

        @Override
        public String getSuffix() {
            return dataSource.getSuffix();
        }

        @Override
        public void setSuffix(String value) {
            throw new UnsupportedOperationException("Cannot modify value of a linked netsheet field");
        }

        @Override
        public String getValue() {
            return dataSource.getValue();
        }

        @Override
        public void setValue(Number newValue) {
            throw new UnsupportedOperationException("Cannot modify value of a linked netsheet field");
        }

        @Override
        public String getRawValue() {
            return dataSource.getRawValue();
        }

        @Override
        public String getValue(boolean round) {
            return dataSource.getValue(round);
        }

        @Override
        public void setPercentFromInput(BigDecimal finalValue) {
            throw new UnsupportedOperationException("Cannot modify value of a linked netsheet field");
        }
    }
}
