/*
 * Holds the input and output fields shared by property calculators, together with helpers to total
 * additional expenses, to sum fields and to apply per-1000 tax rates. init creates each field and
 * registers the inputs in a list, and in a map keyed by view resource id, so the fields can be
 * looked up and printed in order. Subclasses supply getType and override the empty calculate
 * hooks. The class is parcelled through its wrapper, which copies only fields that are not
 * transient.
 */
package com.alremex.common.models;

import android.content.Context;

import com.alremex.common.Resource;
import com.alremex.common.utils.RepConstants;
import com.alremex.propertyforcecore.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.parceler.Parcel;
import org.parceler.ParcelProperty;

@Parcel
public class CalculatorsCommon {
    public static final BigDecimal TAX_RATE_DEFAULT = new BigDecimal("1.3");
    /**
     * Private and set only through setFileName, but the parcel wrapper reaches it by reflection
     * under this exact name.
     */
    private String fileName;

    public CalculatorField.ComboField propertyTax;
    public int countyIndex;
    /**
     * Set only by the two-argument constructor; the other constructors leave it null until a
     * parcel read fills it.
     */
    protected CALC_TYPE calcType;

    public CalculatorField purchasePrice;
    public CalculatorField stateDeedTaxRate;
    public CalculatorField additionalExpensesAmount;

    public CalculatorField closingFee;
    public CalculatorField conservationFee;
    public CalculatorField duesPayableAtClosing;
    public CalculatorField specialAssessmentsPending;
    public CalculatorField homeWarranty;
    public CalculatorField mortgageRegistrationTaxRate;

    public CalculatorField nameOne;
    public CalculatorField nameTwo;
    public CalculatorField closingDate;

    /**
     * init replaces this with an empty list, and calculateAdditionalExpenses sums it.
     */
    public List<Expense> additionalExpenses;

    public CalculatorField addressLineOne;
    public CalculatorField addressLineTwo;

    /**
     * These transient collections are never parcelled; after a parcel read they stay empty,
     * because that path does not call init.
     */
    private final transient List<CalculatorField> outputFields = new ArrayList<CalculatorField>();
    private final transient List<CalculatorField> inputFields = new ArrayList<CalculatorField>();
    private final transient Map<Integer, CalculatorField> inputsById = new HashMap<Integer, CalculatorField>();
	public int stateIndex;
	/**
	 * Only stateIndex and countyIndex cross a parcel; these objects are null after a read and are
	 * cleared again by init.
	 */
	public transient State state = null;
	public transient County county = null;
	public CalculatorField city;
	public CalculatorField zip;

    /**
     * Used by the parcel read; it creates no fields, so every CalculatorField stays null until the
     * wrapper assigns it.
     */
    public CalculatorsCommon() {
    }

    CalculatorsCommon(Context context) {
        init(context);
    }

    protected CalculatorsCommon(CALC_TYPE calcType, Context context) {
        this.calcType = calcType;
        init(context);
    }

    public void setOutputFields(Collection<? extends CalculatorField> outputFields) {
        // The final list is cleared and refilled, so views obtained earlier from getOutputFields
        // see the new contents.
        this.outputFields.clear();
        this.outputFields.addAll(outputFields);
    }

    public List<CalculatorField> getOutputFields() {
        // The returned view follows later changes to the list, but callers cannot modify it.
        return Collections.unmodifiableList(outputFields);
    }

    <T extends CalculatorField> T addInputField(T field, int resourceId) {
        // A resourceId of 0 or below, such as the -1 used in init, lists the field without making
        // it findable by id. A repeated id replaces the earlier map entry, but both fields stay in
        // the list.
        if (field == null) throw new IllegalArgumentException("addInputField field is required");

        if (resourceId > 0) {
            inputsById.put(resourceId, field);
        }

        inputFields.add(field);
        return field;
    }

    public CalculatorField getFieldForInput(int resourceId) {
        // Returns null for unknown ids and for fields registered with -1, such as closingFee.
        return inputsById.get(resourceId);
    }
	
	/**
	 * Example: line one "1 Main St", an empty line two, city "Springfield", abbreviation "MN" and
	 * zip "55401" give "1 Main St\nSpringfield, MN 55401", or the same text with a space in place
	 * of the newline for a PDF.
	 */
	private String getAddress(final boolean formatForPdf)  {
		final StringBuilder addressValue = new StringBuilder();

		addressValue.append(addressLineOne.getValue());

        if(addressValue.length() > 0)
        	addressValue.append(formatForPdf ? " " : "\n");

        final String two = addressLineTwo.getValue();
        if(two != null && two.length() > 0){
        	addressValue.append(two);
        	addressValue.append(formatForPdf ? " " : "\n");
        }

        String stateAbbreviation = "";
		if (state != null) {
			stateAbbreviation = state.getAbbreviation();
		}

		// city and zip must have non-null values, because length is called on them directly.
		if (city.getValue().length() > 0) {
			addressValue.append(city.getValue());
			if(stateAbbreviation.length() > 0) addressValue.append(", ");
			else addressValue.append(" ");
		}

		addressValue.append(stateAbbreviation);

        if(zip.getValue().length() > 0) {
        	addressValue.append(" ");
            addressValue.append(zip.getValue());
        }
		
        return addressValue.toString();
	}

    @ParcelProperty("fileName")
    String getFileName(@SuppressWarnings("unused") final Context context) {
        return fileName;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void init(Context context) {
        // State and county are cleared first, so re-running init on an object also drops any
        // earlier selection.
        state = null;
        county = null;

        propertyTax = addInputField(new CalculatorField.ComboField(R.string.property_tax_monthly, "propertyTaxes"), R.id.propertyTaxAmt);
        // The label arguments take the field's value at creation time and do not follow later
        // edits.
        propertyTax.setLabelArguments(new String[]{propertyTax.getValue()});
        // shows a zero or credit without the "-" sign and switches the label for credits
        propertyTax.setFormatter(new CalculatorField.FieldFormatter() {
            @Override
            public String getFieldValue(CalculatorField field, boolean formatForPdf) {
                if(field.getNumericValue().compareTo(BigDecimal.ZERO) > 0)
                    return CalculatorField.defaultFormatter.getFieldValue(field, formatForPdf);
                else {
                    // value is a 0% rate or a credit - show its absolute value under the "no rate" label
                    CalculatorField zeroRate = new CalculatorField(R.string.property_tax_no_rate, 0.0, "propertyTax");
                    // The temporary field exists only for formatting, so for example -120 displays
                    // as 120 while the real field keeps its negative value.
                    zeroRate.setValue(field.getNumericValue().abs());
                    return CalculatorField.defaultFormatter.getFieldValue(zeroRate, formatForPdf);
                }
            }
            // a negative value is labelled as a credit
            @Override
            public String getLabel(CalculatorField field, Context context) {
                // The field's own title is left alone, so it shows again once the value is not
                // negative.
                if(field.getNumericValue().compareTo(BigDecimal.ZERO) < 0)
                    return context.getString(R.string.property_tax_credit_no_rate);
                // Zero and positive values keep the field's normal label.
                return CalculatorField.defaultFormatter.getLabel(field, context);
            }
        });
        Calendar cal = Calendar.getInstance();
        int daysFromToday = Resource.INSTANCE.getInteger(context, R.integer.closing_date_default);
        // Adding days to DAY_OF_MONTH rolls across month and year ends, so with a setting of 10, a
        // date ten days from now becomes the default.
        cal.add(Calendar.DAY_OF_MONTH, daysFromToday);
        closingDate = addInputField(new CalculatorField(R.string.closing_date, cal.getTime(), "closingDate"), R.id.closing_date);
        nameOne = addInputField(new CalculatorField(R.string.buyer_name_one, "text", "buyerSellerNameOne"), R.id.nameOne);
        nameTwo = addInputField(new CalculatorField(R.string.buyer_name_two, "text", "buyerSellerNameTwo"), R.id.nameTwo);
		addressLineOne = addInputField(new CalculatorField(R.string.property_address_one, "text", "addressLineOne"), R.id.addressLineOne);
		addressLineTwo = addInputField(new CalculatorField(R.string.property_address_two, "text", "addressLineTwo"), R.id.addressLineTwo);
        city = addInputField(new CalculatorField(R.string.property_address_city, "text", "city"), R.id.city);
		zip = addInputField(new CalculatorField(R.string.property_address_zip, "text", "zip"), R.id.zip);
        // conservationFee and mortgageRegistrationTaxRate are never added as inputs, so they do
        // not appear in toString(false) or in getFieldForInput.
        conservationFee = new CalculatorField(R.string.conservation_fee, "conservationFee");
        closingFee = addInputField(new CalculatorField(R.string.closing_fee, 325, "closingFee"), -1);

        // The list must exist before calculateAdditionalExpenses runs, because that method
        // iterates it without a null check.
        additionalExpenses = new ArrayList<>();
        additionalExpensesAmount = addInputField(new CalculatorField(R.string.additional_expenses_amount, "additionalFeesTotal"), -1);
        
        mortgageRegistrationTaxRate = new CalculatorField(R.string.mortgage_registration_tax_rate, "percent", 2.3, "mortgageRegistrationTaxRate");
		stateDeedTaxRate = addInputField(new CalculatorField(R.string.state_deed_tax_rate, "percent", 3.3, "stateDeedTaxRate"), -1);
    }
	
	public void setState(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}
	
	public void setCounty(County county) {
		this.county = county;
	}
	
	public County getCounty() {
		return county;
	}

    // tax rates are applied per 1000
    public BigDecimal getMortgageRegistrationTaxPercentage(BigDecimal loanAmount) {
        // If the rate reads as 2.3, a loan of 200000 gives 460000.0 / 1000 = 460.0; divide keeps
        // the product's scale and rounds with the internal mode.
        return loanAmount.multiply(mortgageRegistrationTaxRate.getNumericValue()).divide(new BigDecimal("1000"), RepConstants.ROUNDING_MODE_INTERNAL);
    }
	
	public BigDecimal getStateDeedTaxPercentage(BigDecimal amount) {
		return amount.multiply(stateDeedTaxRate.getNumericValue()).divide(new BigDecimal("1000"), RepConstants.ROUNDING_MODE_INTERNAL);
	}

    /**
     * These hooks and calculateConservationFee below are intentionally empty here; subclasses
     * override them.
     */
    public void calculateMortgageRegistrationTaxRate() {}
	void calculateStateDeedTaxRate() {}

    public void calculateAdditionalExpenses() {
        // An empty list gives zero. Each expense needs a non-null value, and for example 50 +
        // 25.50 sets the amount to 75.50.
        BigDecimal value = BigDecimal.ZERO;
        for(Expense expense : additionalExpenses) {
            value = value.add(expense.value);
        }
        additionalExpensesAmount.setValue(value);
    }
	
	private String getUserDetails(final boolean formatForPdf, Context context) {
		String userDetails = "";
		
		if(nameOne != null) userDetails += nameOne.getValue();
        if(nameTwo != null) userDetails += " " + nameTwo.getValue();
		
	 	// With two empty names the text is a single " ", which is reset to empty; "Ann" and "Lee"
	 	// give "Ann Lee" followed by a newline unless it is formatted for a PDF.
	 	if(!userDetails.equals(" ")){
            if(!formatForPdf) userDetails += "\n";
	 	} else userDetails = "";

        if(closingDate.getDateValue() != null) {
            userDetails += context.getString(R.string.closing_date);
            if(!formatForPdf) userDetails += "\n";
            userDetails += closingDate.getValue();
		}
		return userDetails;
	}

    protected void add(CalculatorField field, CalculatorField... addFields) {
        BigDecimal value = BigDecimal.ZERO;
        for(CalculatorField addField : addFields) {
            // Fields that were edited or calculated contribute their rounded value, and untouched
            // inputs count at their default. With no addFields the target is set to zero.
            value = value.add((addField.isDirty() || addField.isCalculated()) ? addField.round() : new BigDecimal(addField.getDefaultValue()));
        }
        field.setValue(value);
    }

    public CALC_TYPE getType() {
        // Always throws unless a subclass overrides it.
        throw new NotImplementedException("Must implement getType in subclass");
    }

    public String toString(boolean outputFields, Context context) {
        StringBuilder sb = new StringBuilder();
        // Prints the registered lists in insertion order; after a parcel read both lists are
        // empty, so the result is "".
        List<CalculatorField> fields = outputFields ? this.outputFields : this.inputFields;
        for(CalculatorField  field : fields) {
            sb.append(field.getLabel(context));
            sb.append(": ");
            sb.append(field.getValue());
            sb.append("\n");
        }
        return sb.toString();
    }

    public void calculateConservationFee() {
    }
    /**
     * Returns true here; subclasses may override it to report unrounded results.
     */
    public boolean roundResults() { return true; }

    @Parcel public static class Expense {
        public String label;
        public BigDecimal value;
        /**
         * The parcel read builds each Expense through this no-argument constructor.
         */
        public Expense() {}
        public Expense(String label, BigDecimal value) {
            this.label = label;
            this.value = value;
        }
    }
}
