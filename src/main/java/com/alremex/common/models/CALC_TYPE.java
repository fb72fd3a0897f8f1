/*
 * Defines a fixed set of saved-calculation kinds, each pairing a type name string with a string
 * resource id used as its display label. Every constructor call registers the new instance in a
 * static map keyed by that resource id, and get looks instances up by it. Parceler serializes the
 * type through its annotated constructor and the two annotated properties.
 */
package com.alremex.common.models;

import android.content.Context;

import com.alremex.propertyforcecore.R;

import java.util.HashMap;
import java.util.Map;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;
import org.parceler.ParcelProperty;

@Parcel(Parcel.Serialization.BEAN)
public class CALC_TYPE {
	/**
	 * This map is declared before the constants because static initializers run in textual order.
	 * If it sat below them, it would still be null when their constructors call put.
	 */
	private static final Map<Integer, CALC_TYPE> byName = new HashMap<Integer, CALC_TYPE>();
	
	public static final CALC_TYPE QUICK_BUYER = new CALC_TYPE("QuickBuyerNetSheet", R.string.saved_files_type_quick_buyer);
	public static final CALC_TYPE QUICK_SELLER = new CALC_TYPE("QuickSellerNetSheet", R.string.saved_files_type_quick_seller);
	public static final CALC_TYPE DETAILED_BUYER = new CALC_TYPE("DetailedBuyerNetSheet", R.string.saved_files_type_detailed_buyer);
	public static final CALC_TYPE DETAILED_SELLER = new CALC_TYPE("DetailedSellerNetSheet", R.string.saved_files_type_detailed_seller);
	
	public static final CALC_TYPE PITI = new CALC_TYPE("CalculatorMonthlyPayment", R.string.saved_files_type_piti);
	public static final CALC_TYPE AFFORDABILITY = new CALC_TYPE("CalculatorMonthlyAffordability", R.string.saved_files_type_affordability);
	
	public static final CALC_TYPE TITLE_ESTIMATE_LOAN = new CALC_TYPE("TitleEstimatePurchaseLoan", R.string.saved_files_type_estimate_loan);
	public static final CALC_TYPE TITLE_ESTIMATE_CASH = new CALC_TYPE("TitleEstimatePurchaseCash", R.string.saved_files_type_estimate_cash);
	public static final CALC_TYPE TITLE_ESTIMATE_SELLER = new CALC_TYPE("TitleEstimateSeller", R.string.saved_files_type_estimate_seller);
	public static final CALC_TYPE TITLE_ESTIMATE_REFI = new CALC_TYPE("TitleEstimateRefinance", R.string.saved_files_type_estimate_refi);
	public static final CALC_TYPE TITLE_ESTIMATE_JRLIEN = new CALC_TYPE("TitleEstimateJuniorLien", R.string.saved_files_type_estimate_jr_lien);
	
	@ParcelProperty("typeName")
	final String typeName;
	@ParcelProperty("displayName")
	private final int displayName;
	
	@ParcelConstructor
	private CALC_TYPE(
			@ParcelProperty("typeName")String typeName, 
			@ParcelProperty("displayName")int displayName){
		this.typeName = typeName;
		this.displayName = displayName;
		
		// The key is the resource id. A later instance built with the same id replaces the earlier
		// entry.
		byName.put(displayName, this);
	}

	/**
	 * Returns null for any resource id that no instance has registered.
	 */
	public static CALC_TYPE get(int displayName){
		return byName.get(displayName);
	}

	/**
	 * Resolves the stored resource id to its text through the given Context.
	 */
	@ParcelProperty("displayName")
	String getDisplayName(Context context){
		return context.getString(displayName);
	}
}
