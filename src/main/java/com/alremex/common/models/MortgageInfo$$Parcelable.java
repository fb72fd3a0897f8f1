/*
 * Writes a MortgageInfo into an Android Parcel and rebuilds it from one. It uses Parceler's
 * IdentityCollection so that an object reached more than once within one parcel is written once
 * and comes back as one shared instance. write emits the object's id and then every field in a
 * fixed order, handing nested types to their own Parcelable helpers with the same identity map.
 * read consumes exactly that order, so the two sequences must change together. Android calls
 * CREATOR to rebuild the wrapper, and getParcel then hands back the model.
 */
package com.alremex.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MortgageInfo$$Parcelable
    implements Parcelable, ParcelWrapper<MortgageInfo> {

  /**
   * The wrapped model: set by the constructor, serialized by writeToParcel and returned by
   * getParcel.
   */
  private MortgageInfo mortgageInfo$$0;


  public MortgageInfo$$Parcelable(MortgageInfo mortgageInfo$$2) {
    mortgageInfo$$0 = mortgageInfo$$2;
  }


  @Override public void writeToParcel(Parcel parcel$$2, int flags) {
    // Each top-level write starts a new identity map, so ids are numbered per parcel and never
    // shared across parcels.
    write(mortgageInfo$$0, parcel$$2, flags, new IdentityCollection());
  }


  /**
   * An object already in the identity map is written only as its id, a back-reference that read
   * resolves to the same instance. Otherwise a new id is written, followed by every field. Nested
   * helpers receive the same map, so a field object reachable twice is emitted once.
   */
  public static void write(MortgageInfo mortgageInfo$$1, Parcel parcel$$3, int flags$$0, IdentityCollection identityMap$$0) {
    // A result of -1 marks an object not yet seen in this parcel.
    int parentId = identityMap$$0.getKey(mortgageInfo$$1);
    if (parentId != -1) {
      parcel$$3.writeInt(parentId);
      return;
    }
    // The object is registered before its fields are written, so any reference back to it from a
    // nested field becomes a plain id.
    int newId = identityMap$$0.put(mortgageInfo$$1);
    parcel$$3.writeInt(newId);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.interestRate, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.monthlyPrincipalAndInterest, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.yearlyInsurance, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.downPayment, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.mortgageAmount, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.monthlyPMI, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.details, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.totalMonthlyPayment, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.term, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.monthlyInsurance, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.zip, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.homeWarranty, parcel$$3, flags$$0, identityMap$$0);
    // fileName is read by name through InjectionUtil from CalculatorsCommon rather than by field
    // access. Renaming that field there breaks this string only at runtime.
    parcel$$3.writeString(InjectionUtil.getField(String.class, CalculatorsCommon.class, mortgageInfo$$1, "fileName"));
    CalculatorField$$Parcelable.write(mortgageInfo$$1.nameTwo, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.city, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.addressLineOne, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.stateDeedTaxRate, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.additionalExpensesAmount, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.purchasePrice, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.closingDate, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.closingFee, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.conservationFee, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.addressLineTwo, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.mortgageRegistrationTaxRate, parcel$$3, flags$$0, identityMap$$0);
    // Encoding is -1 for a null list, or the size followed by that many elements. An empty list
    // writes 0 and no elements, so null and empty stay distinct after read.
    if (mortgageInfo$$1.additionalExpenses == null) {
      parcel$$3.writeInt(-1);
    } else {
      parcel$$3.writeInt(mortgageInfo$$1.additionalExpenses.size());
      for (CalculatorsCommon.Expense expense : mortgageInfo$$1.additionalExpenses) {
        CalculatorsCommon$Expense$$Parcelable.write(expense, parcel$$3, flags$$0, identityMap$$0);
      }
    }
    // The two index fields are plain ints, written directly with no identity bookkeeping.
    parcel$$3.writeInt(mortgageInfo$$1.stateIndex);
    CALC_TYPE$$Parcelable.write(mortgageInfo$$1.calcType, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.specialAssessmentsPending, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.nameOne, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$$Parcelable.write(mortgageInfo$$1.duesPayableAtClosing, parcel$$3, flags$$0, identityMap$$0);
    CalculatorField$ComboField$$Parcelable.write(mortgageInfo$$1.propertyTax, parcel$$3, flags$$0, identityMap$$0);
    parcel$$3.writeInt(mortgageInfo$$1.countyIndex);
  }


  @Override public MortgageInfo getParcel() {
    return mortgageInfo$$0;
  }


  /**
   * Reads the id first. An id that is still only reserved means the object is being built further
   * up this same read, so it throws. Any other known id returns the instance built earlier.
   */
  public static MortgageInfo read(Parcel parcel$$4, IdentityCollection identityMap$$1) {
    int identity$$0 = parcel$$4.readInt();
    if (identityMap$$1.containsKey(identity$$0)) {
      if (identityMap$$1.isReserved(identity$$0)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (MortgageInfo) identityMap$$1.get(identity$$0);
    }
    // A fresh instance is made with the no-argument constructor and stored under a reserved key
    // before any field is read. It is stored again under the parcel's id once all fields are set.
    int key$$0 = identityMap$$1.reserve();
    MortgageInfo mortgageInfo$$5 = new MortgageInfo();
    identityMap$$1.put(key$$0, mortgageInfo$$5);
    // A Parcel holds no field names, so each read must match the write order exactly. One
    // misplaced read shifts every value after it into the wrong field.
    mortgageInfo$$5.interestRate = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.monthlyPrincipalAndInterest = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.yearlyInsurance = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.downPayment = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.mortgageAmount = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.monthlyPMI = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.details = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.totalMonthlyPayment = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.term = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.monthlyInsurance = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.zip = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.homeWarranty = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    // Restores fileName by name into the CalculatorsCommon field, mirroring the reflective read in
    // write.
    InjectionUtil.setField(CalculatorsCommon.class, mortgageInfo$$5, "fileName", parcel$$4.readString());
    mortgageInfo$$5.nameTwo = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.city = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.addressLineOne = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.stateDeedTaxRate = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.additionalExpensesAmount = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.purchasePrice = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.closingDate = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.closingFee = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.conservationFee = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.addressLineTwo = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.mortgageRegistrationTaxRate = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    // A negative count restores null. Otherwise the list is presized to the count and filled
    // element by element in written order.
    int count$$0 = parcel$$4.readInt();
    java.util.ArrayList<CalculatorsCommon.Expense> list$$0;
    if (count$$0 < 0) {
      list$$0 = null;
    } else {
      list$$0 = new ArrayList<CalculatorsCommon.Expense>(count$$0);
      for (int i$$0 = 0; i$$0 < count$$0; i$$0++) {
        CalculatorsCommon.Expense expense$$0 = CalculatorsCommon$Expense$$Parcelable.read(parcel$$4, identityMap$$1);
        list$$0.add(expense$$0);
      }
    }
    mortgageInfo$$5.additionalExpenses = list$$0;
    mortgageInfo$$5.stateIndex = parcel$$4.readInt();
    // The calculator type is restored through its own helper, in the same place write emitted it.
    mortgageInfo$$5.calcType = CALC_TYPE$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.specialAssessmentsPending = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.nameOne  = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.duesPayableAtClosing = CalculatorField$$Parcelable.read(parcel$$4, identityMap$$1);
    mortgageInfo$$5.propertyTax = CalculatorField$ComboField$$Parcelable.read(parcel$$4, identityMap$$1);
    // This is the last value in the stream and matches the final int that write emits.
    mortgageInfo$$5.countyIndex  = parcel$$4.readInt();
    // Makes the finished instance available under the id read from the parcel, so later
    // back-references in this parcel resolve to it.
    identityMap$$1.put(identity$$0, mortgageInfo$$5);
    return mortgageInfo$$5;
  }


  @Override public int describeContents() {
    // 0 declares that the parcel holds no file descriptors.
    return 0;
  }


  public static final Parcelable.Creator<MortgageInfo$$Parcelable> CREATOR = new Parcelable.Creator<MortgageInfo$$Parcelable>() {
    @Override public MortgageInfo$$Parcelable createFromParcel(Parcel parcel$$0) {
      // Each parcel read gets its own identity map, so ids from one parcel never resolve against
      // another.
      return new MortgageInfo$$Parcelable(read(parcel$$0, new IdentityCollection()));
    }

    @Override public MortgageInfo$$Parcelable[] newArray(int size) {
      // Returns an array of the requested size whose slots are all null.
      return new MortgageInfo$$Parcelable[size];
    }
  };
}
