/*
 * Holds a mortgage calculator's fields and fills in the derived ones in one of two modes chosen by
 * calcType. PITI mode computes monthly principal and interest in Java with the amortization
 * formula, turns the property tax into a monthly figure, and gets PMI from a JavaScript routine.
 * It then sums the rounded parts into totalMonthlyPayment. Affordability mode passes the current
 * inputs as strings to a JavaScript calc function through JavascriptBridge and writes six of its
 * results back into fields. getPITIFields and getAffordabilityFields order the fields for display,
 * and toString prints them.
 */
package com.alremex.common.models;

import android.content.Context;
import android.util.Log;

import com.alremex.common.ApplicationCommon;
import com.alremex.common.utils.AppUtils;
import com.alremex.common.utils.JavascriptBridge;
import com.alremex.common.utils.RepConstants;
import com.alremex.common.utils.logging.RemoteLogger;
import com.alremex.propertyforcecore.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.parceler.Parcel;
import org.parceler.Transient;

/*
 * Encapsulates data related to the property The methods here are responsible
 * for performing the calculations necessary for this object, and populating the
 * 'derived' fields. If additional calculations are added to this class, they
 * should be added to the derived fields, if appropriate, and if necessary a
 * method should be added to perform the calculation.
 */
@Parcel
public class MortgageInfo extends CalculatorsCommon {

	/**
	 * Result keys requested from the JavaScript calc function. calcAffordability reads six of
	 * them: finalHomePrice, mortgagePayment, monthlyInsurance, monthlyTaxes, monthlyPMI and
	 * totalMonthlyPayment.
	 */
	private static final List<String> affordCalcKeys = Arrays.asList(
			"totalEstimatedAmount",
			"annualTaxes",
			"annualInsurance",
			"finalHomePrice",
			"downPayment",
			"percentDown",
			"mortgageAmount",
			"mortgagePayment",
			"monthlyTaxes",
			"monthlyInsurance",
			"monthlyPMI",
			"totalMonthlyPayment" );

	public CalculatorField details;

	public CalculatorField interestRate;
	public CalculatorField monthlyPrincipalAndInterest;
	public CalculatorField yearlyInsurance;
	public CalculatorField downPayment;
	public CalculatorField mortgageAmount;
	public CalculatorField monthlyPMI;
	public CalculatorField totalMonthlyPayment;
	public CalculatorField monthlyInsurance;
	public CalculatorField term;

	/**
	 * Marked Transient, so it is not parceled and is null after a parcel read. toString then falls
	 * back to the application context.
	 */
	@Transient
	private WeakReference<Context> contextRef;

	/**
	 * No-argument constructor, used by the Parcelable reader before it assigns every field from
	 * the parcel.
	 */
	MortgageInfo() {
		super();
	}

	/**
	 * The context is held only through a WeakReference, so the model does not keep it reachable.
	 */
	public MortgageInfo(CALC_TYPE type, Context context) {
		super(context);
		this.calcType = type;
		contextRef = new WeakReference<>(context);
	}

	@Override
	protected void init(Context context) {
		super.init(context);

		details = new CalculatorField(R.string.details, "details");

		purchasePrice = addInputField(new CalculatorField(R.string.purchase_price,
				"purchasePrice"), R.id.purchase_price);
		monthlyPrincipalAndInterest = new CalculatorField(R.string.principal_and_interest,
				"principalAndInterest");
		yearlyInsurance = addInputField(new CalculatorField(R.string.yearly_insurance,
				"yearlyInsurance"), R.id.insurance_amt);
		downPayment = addInputField(new CalculatorField(R.string.down_payment,
				.10, "downPayment"), R.id.down_pmt_amt);
		monthlyPMI = new CalculatorField(R.string.pmi, "pmiAmount");

		totalMonthlyPayment = new CalculatorField(R.string.monthly_payment,
				"monthlyPaymentAmount");

		interestRate = addInputField(new CalculatorField(R.string.interest_rate,
				"percent", .0375, "interestRate"), R.id.interest_rate);
		term = addInputField(new CalculatorField(R.string.mortgageLength,
				"integer", 30, "mortgageTerm"), -1);
		term.setSuffix(" years");

		// Computed on each read as yearly insurance divided by twelve, for example 1200 gives 100.
		// The flag passed to super.getValue is true only in PITI mode.
		monthlyInsurance = new CalculatorField.CalculatedNumericField(
				R.string.homeowners_insurance, "homeownersInsuranceAmount") {

			@Override
			public String getValue() {
				return super.getValue(calcType == CALC_TYPE.PITI);
			}

			@Override
			public BigDecimal getNumericValue() {
				return yearlyInsurance.getNumericValue().divide(
						RepConstants.TWELVE, RepConstants.ROUNDING_MODE_INTERNAL);
			}
		};

		// Computed on each read as price minus down payment, for example 300000 - 30000 = 270000.
		mortgageAmount = new CalculatorField.CalculatedNumericField(
				R.string.loan_amount, "mortgageAmount") {
			@Override
			public String getValue() {
				return super.getValue(calcType == CALC_TYPE.PITI);
			}

			@Override
			public BigDecimal getNumericValue() {

				return purchasePrice.getNumericValue().subtract(
						downPayment.getNumericValue());
			}
		};
		// In PITI mode the purchase price is the input. Otherwise the monthly payment is the input
		// that the affordability script works back from.
		addInputField(propertyTax, R.id.propertyTaxAmt);
		if (calcType == CALC_TYPE.PITI) {
			addInputField(purchasePrice, R.id.purchase_price);
		} else {
			addInputField(totalMonthlyPayment, R.id.monthly_pmt);
		}

	}

	@Override
	public boolean roundResults() {
		return calcType.equals(CALC_TYPE.PITI);

	}
	/**
	 * Final rounding is used when the result is added into the displayed total, and internal
	 * rounding is used otherwise. For example, 1200 a year gives 100 a month.
	 */
	private BigDecimal getMonthlyInsurance(boolean finalRounding) {
		RoundingMode roundingMode = finalRounding ? RepConstants.ROUNDING_MODE_FINAL
				: RepConstants.ROUNDING_MODE_INTERNAL;
		BigDecimal mInsurance = yearlyInsurance.getNumericValue().divide(
				new BigDecimal("12"), roundingMode);

		return mInsurance;

	}

	/**
	 * IOException comes from the JavaScript bridge calls in either branch.
	 */
	public void calculate(Context context) throws IOException {
		if (calcType == CALC_TYPE.PITI) {
			calcPITI(context);
		} else {
			calcAffordability(context);
		}
	}

	private void calcPITI(Context context) throws IOException {
		// The order matters. Principal and interest come first, then the tax field is converted
		// from annual to monthly, then PMI is computed. The total then adds the rounded monthly
		// parts.
		BigDecimal principleAndInterest = calcPandI();
		monthlyPrincipalAndInterest.setValue(principleAndInterest);
		calculateTaxAmount();

		calculatePMI(context);

		// For example: 1250.40 P&I + 100 insurance + 250 tax + 90 PMI gives a total of 1690.40.
		BigDecimal t = monthlyPrincipalAndInterest.round().add(
				getMonthlyInsurance(true)).add(propertyTax.round()).add(
				monthlyPMI.round());

		totalMonthlyPayment.setValue(t);

	}

	/**
	 *
	 * @return an unscaled BigDecimal representing the monthly principal and interest
	 */
	private BigDecimal calcPandI() {

		// The down payment percentage is derived from the two amounts. With a zero price,
		// BigDecimal division throws ArithmeticException before validation runs.
		return calcPandI(purchasePrice.getNumericValue(),
						 getDownPaymentPercent(),
						 interestRate.getNumericValue(),
						 getTerm());

	}

	private BigDecimal calcPandI(BigDecimal price,
								 BigDecimal downPmtPercent,
								 BigDecimal anualInterest,
								 int mortgageTerm) {

		// Every failing check is appended, so one log line and exception name all invalid inputs
		// at once. Price may be zero or more, percent and rate must lie in 0..1, and term must be
		// above 0.
		String message = "";

		if(!validatePositive(price)) {
			message = message + " price ";
		}

		if( !(validate(downPmtPercent, BigDecimal.ZERO, BigDecimal.ONE)) ) {
			message = message + " down payment ";
		}

		if( !(validate(anualInterest, BigDecimal.ZERO, BigDecimal.ONE)) ) {
			message = message + " interest rate ";
		}

		if( !(mortgageTerm > 0) ) {
			message = message + " mortgage length ";
		}
		
		if(message.length() > 0 ) {
			RemoteLogger.Instance.getLogger(ApplicationCommon.Companion.getApplication())
					.severe("PITI input error(s): " + message);
			throw new IllegalArgumentException("Invalid input to calcPITI: " + message);
		}

		// Loan equals price times one minus the down percentage: 300000 at 0.10 gives 270000.
		BigDecimal mortgage = price
				.subtract(price.multiply(downPmtPercent));


		BigDecimal months = new BigDecimal("12");
		
		// The rate is scaled to 10 places before the division, because divide keeps the dividend's
		// scale. Here 0.0375 / 12 gives 0.0031250000.
		BigDecimal percentage = (anualInterest.setScale(10,
				RepConstants.ROUNDING_MODE_INTERNAL)).divide(months, RepConstants.ROUNDING_MODE_INTERNAL);

		// With no interest, the payment is the loan spread evenly over the months.
		if (percentage.signum() == 0) {
			// This branch also avoids the zero denominator that the formula below would hit, since
			// (1 + 0)^n - 1 = 0.
			return mortgage.setScale(10, RepConstants.ROUNDING_MODE_INTERNAL)
					.divide(new BigDecimal(mortgageTerm * 12), RepConstants.ROUNDING_MODE_INTERNAL);
		}

		// M = L·r·(1+r)^n / ((1+r)^n − 1). For L = 270000, r = 0.003125 and n = 360, (1+r)^n ≈
		// 3.0748, giving M ≈ 843.75 · 3.0748 / 2.0748 ≈ 1250.40.
		BigDecimal iPow = (percentage.add(BigDecimal.ONE)).pow(mortgageTerm * 12);
		BigDecimal num = mortgage.multiply(percentage.multiply(iPow));
		BigDecimal denom = iPow.subtract(BigDecimal.ONE);

		// The quotient keeps the numerator's large scale. Callers round it when they display or
		// sum it.
		return num.divide(denom, RepConstants.ROUNDING_MODE_INTERNAL);

	}

	/**
	 * Here we call into the javascript library to perform the actual
	 * calculation.
	 */
	private void calcAffordability(Context context) throws IOException {
		Log.d("CalculatorController",
				"Affordability calculation input: " + this.toString());

		String monthlyPayment = totalMonthlyPayment.getNumericValue()
				.toString();
		// The script takes the rate as a percentage, so 0.0375 becomes 3.7500.
		String interestRateVal = interestRate
				.getNumericValue()
				.multiply(RepConstants.ONE_HUNDRED)
				.setScale(4, RepConstants.ROUNDING_MODE_INTERNAL).toString();
		String propertyTaxVal = propertyTax.getNumericValue().toString();
		String mortgageTerm = term.getNumericValue().toString();
		String downPaymentVal = downPayment.getNumericValue().toString();
		String homeOwnersInsurance = yearlyInsurance.getNumericValue()
				.toString();

		JavascriptBridge bridge = new JavascriptBridge();


		// Arguments are positional and must stay in the order the script's calc function declares
		// them.
		Map<String,Object> calcResults = bridge.execute(R.raw.affordiblity_calc, "calc",
				affordCalcKeys, context
				, monthlyPayment,
						// monthly payment
				interestRateVal,
						// annual interest rate times one hundred
				mortgageTerm,
						// term
				downPaymentVal,
						// down payment
				propertyTaxVal,
					// property taxes
				homeOwnersInsurance
					// yearly homeowners insurance
		);

		purchasePrice.setValue(new BigDecimal(calcResults
				.get("finalHomePrice").toString()));
		monthlyPrincipalAndInterest.setValue(new BigDecimal(calcResults.get(
				"mortgagePayment").toString()));
		// The script returns monthly insurance. It is stored times twelve as the yearly amount, so
		// monthlyInsurance divides it back.
		yearlyInsurance.setValue(new BigDecimal(calcResults.get(
				"monthlyInsurance").toString()).multiply(new BigDecimal("12")));
		// In this mode propertyTax receives the monthly tax from the script, not an annual figure.
		propertyTax.setValue(new BigDecimal(calcResults.get("monthlyTaxes")
				.toString()));
		monthlyPMI.setValue(new BigDecimal(calcResults.get("monthlyPMI")
				.toString()));
		totalMonthlyPayment.setValue(new BigDecimal(calcResults.get(
				"totalMonthlyPayment").toString()));
	}

	private boolean validatePositive(BigDecimal value) {
		// Zero passes, because the lower bound is inclusive, and there is no upper bound.
		return validate(value, new BigDecimal("0"), null);
	}

	/**
	 * A null value fails. A null bound leaves that side unchecked, and both bounds are inclusive.
	 */
	private boolean validate(BigDecimal value, BigDecimal lowBoundary, BigDecimal hiBoundary) {
		if (value == null)
			return false;

		if (lowBoundary != null && value.compareTo(lowBoundary) < 0)
			return false;
		if (hiBoundary != null && value.compareTo(hiBoundary) > 0)
			return false;

		return true;
	}

	private int getTerm() {
		// intValue drops any fraction, so 30.9 becomes 30.
		return term.getNumericValue().intValue();

	}

	public void setTerm(int i) {
		term.setValue(new BigDecimal(i));

	}

	/**
	 * Throws if purchasePrice is null. For example, 0.20 of 250000 sets the down payment to 50000.
	 */
	public void setDownPaymentPercent(BigDecimal percent) {
		if (purchasePrice == null)
			throw new IllegalStateException(
					"Cannot calculate down payment without sale price");

		downPayment.setValue(purchasePrice.getNumericValue().multiply(percent));
	}

	private BigDecimal getDownPaymentPercent() {
		if (downPayment == null || purchasePrice == null)
			throw new IllegalStateException(
					"Cannot calculate down payment percentage without"
							+ " both down payment amount and sale price");

		// Rounded to six decimals: 30000 / 300000 gives 0.100000.
		return downPayment.getNumericValue().divide(
				purchasePrice.getNumericValue(), 6, RepConstants.ROUNDING_MODE_INTERNAL);
	}

	private void calculateTaxAmount() {
		// Overwrites the field in place. It holds the annual tax on entry and one twelfth after,
		// so 3000 becomes 250.00, and a second call divides again.
		propertyTax.setValue(propertyTax.getNumericValue()
				.divide(RepConstants.TWELVE, RepConstants.ROUNDING_MODE_FINAL));

	}

	private void calculatePMI(Context context) throws IOException {

		JavascriptBridge bridge = new JavascriptBridge();

		// The loan amount is passed both as the first and the third argument to calcPMI. The
		// result under "pmi" must be a Double, or the cast fails.
		Double mortgage = purchasePrice.getNumericValue()
				.subtract(downPayment.getNumericValue()).doubleValue();

		Double marketPrice = purchasePrice.getNumericValue().doubleValue();

		Map<String,Object> pmiValues = bridge.execute(R.raw.affordiblity_calc,
				"calcPMI", Arrays.asList("pmi"), context, mortgage,
				marketPrice, mortgage);

		double pmi = (Double) pmiValues.get("pmi");
		monthlyPMI.setValue(Double.valueOf(pmi));

	}

	// the following methods are used to expose the calculator details for
	// display on the activity

	public List<CalculatorField> getPITIFields() {
		List<CalculatorField> fields = new ArrayList<>();

		fields.add(new CalculatorField(R.string.summary));
		fields.add(purchasePrice);
		fields.add(downPayment);
		fields.add(term);
		fields.add(interestRate);
		fields.add(totalMonthlyPayment);
		fields.add(new CalculatorField(R.string.payment_breakdown_piti));
		fields.add(monthlyPrincipalAndInterest);
		fields.add(propertyTax);
		fields.add(monthlyInsurance);
		fields.add(monthlyPMI);

		// As a side effect on each call, the property tax label gets the tax expressed as a
		// percentage of the price.
		BigDecimal tax = propertyTax.getPercentValue(purchasePrice.getNumericValue());

		propertyTax.setLabelArguments( new String[] { CalculatorField.getPercentString(tax) });


		return fields;
	}

	public List<CalculatorField> getAffordabilityFields() {
		List<CalculatorField> fields = new ArrayList<>();

		fields.add(new CalculatorField(R.string.summary));
		fields.add(downPayment);
		fields.add(mortgageAmount);
		fields.add(term);
		fields.add(interestRate);
		fields.add(purchasePrice);
		// Marks the shared purchasePrice field object itself as the total.
		purchasePrice.setIsTotal(true);
		fields.add(new CalculatorField(R.string.payment_breakdown));
		fields.add(monthlyPrincipalAndInterest);
		fields.add(propertyTax);
		fields.add(monthlyInsurance);
		fields.add(monthlyPMI);
		fields.add(totalMonthlyPayment);

		return fields;
	}

	@Override
	public String toString() {
		// Falls back to the application context, for example after a parcel read left contextRef
		// null. The fallback is then cached for later calls.
		Context context = contextRef == null ? null : contextRef.get();
		if( context == null ) {
			context = AppUtils.Companion.getContext();
			if( context == null ) {
				return "Unable to generate text";
			} else {
				contextRef = new WeakReference<>(context);
			}
		}

		// The LinkedHashSet keeps first-listed order and lists fields found in both lists once,
		// where they compare equal.
		Set<CalculatorField> allFields = new LinkedHashSet<>();
		allFields.addAll(getPITIFields());
		allFields.addAll(getAffordabilityFields());

		StringBuilder sb = new StringBuilder();
		for (CalculatorField field : allFields) {
			// Label-type header rows carry no value and are skipped.
			if (!field.getType().equals("label")) {
				sb.append(field.getLabel(context));
				sb.append(": ");
				sb.append(field.getValue());
				sb.append("\n");
			}
		}

		return sb.toString();
	}


	@Override
	public CALC_TYPE getType() {
		return calcType;
	}

	@Override
	public String getFileName(Context context) {

		// The name is set once, on the first call, from the type's display name and the current
		// short date-time. Later calls return that stored name.
		if (super.getFileName(context) == null) {

			DateFormat format = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT);

			setFileName(calcType.getDisplayName(context) + " - "
					+ format.format(new Date()));
		}

		return super.getFileName(context);
	}

}
