/*
 * Flattens a CalculatorsCommon object into an Android Parcel and rebuilds it, so it can pass
 * between Android components. The static write and read methods must handle fields in exactly the
 * same order, because the parcel holds no field names. Nested CalculatorField, ComboField,
 * CALC_TYPE and Expense values go to their own wrappers, and all of them share one
 * IdentityCollection. An object met a second time is written only as its identity key, and read
 * resolves that key back to the same instance. Fields marked transient in CalculatorsCommon are
 * not copied, and the rebuilt object comes from the no-argument constructor.
 */
package com.alremex.common.models;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class CalculatorsCommon$$Parcelable implements Parcelable, ParcelWrapper<CalculatorsCommon> {

  /**
   * The object being carried; getParcel hands this same reference back.
   */
  private CalculatorsCommon calculatorsCommon;

  public CalculatorsCommon$$Parcelable(CalculatorsCommon calculatorsCommon) {
    this.calculatorsCommon = calculatorsCommon;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel, int flags) {
    // Each top-level write starts with a fresh identity map, so back-references only point to
    // objects inside this one parcel.
    write(calculatorsCommon, parcel, flags, new IdentityCollection());
  }

  public static void write(CalculatorsCommon calculatorsCommon, android.os.Parcel parcel, int flags, IdentityCollection identityMap) {
    // getKey returns -1 for an object not yet written in this parcel; any other value is the key
    // it was given earlier.
    int identity = identityMap.getKey(calculatorsCommon);
    if (identity != -1) {
      // Only the key is written for a repeat, so shared references stay shared after read and no
      // fields are written twice.
      parcel.writeInt(identity);
    } else {
      // The new key comes before the fields so that read sees it first and can register the
      // instance under it.
      parcel.writeInt(identityMap.put(calculatorsCommon));
      // Field order is the wire format and does not follow the declaration order; any change here
      // needs the same change in read.
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.zip, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.homeWarranty, parcel, flags, identityMap);
      // fileName is private, so it is fetched by reflection using the literal name; renaming the
      // field breaks this only at run time.
      parcel.writeString(InjectionUtil.getField(java.lang.String.class, CalculatorsCommon.class, calculatorsCommon, "fileName"));
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.nameTwo, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.city, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.addressLineOne, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.stateDeedTaxRate, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.additionalExpensesAmount, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.purchasePrice, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.closingDate, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.closingFee, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.conservationFee, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.addressLineTwo, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.mortgageRegistrationTaxRate, parcel, flags, identityMap);
      // -1 marks a null list, while 0 marks an empty one; read maps any negative size back to
      // null.
      if (calculatorsCommon.additionalExpenses == null) {
        parcel.writeInt(-1);
      } else {
        // For example, a list of two expenses writes 2, then two Expense records, each with its
        // own identity key.
        parcel.writeInt(calculatorsCommon.additionalExpenses.size());
        for (com.alremex.common.models.CalculatorsCommon.Expense expense : calculatorsCommon.additionalExpenses) {
          com.alremex.common.models.CalculatorsCommon$Expense$$Parcelable.write(expense, parcel, flags, identityMap);
        }
      }

      // Plain ints are written directly with no identity key; transient state and county are not
      // written, only these indexes.
      parcel.writeInt(calculatorsCommon.stateIndex);
      com.alremex.common.models.CALC_TYPE$$Parcelable.write(calculatorsCommon.calcType, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.specialAssessmentsPending, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.nameOne, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$$Parcelable.write(calculatorsCommon.duesPayableAtClosing, parcel, flags, identityMap);
      com.alremex.common.models.CalculatorField$ComboField$$Parcelable.write(calculatorsCommon.propertyTax, parcel, flags, identityMap);
      parcel.writeInt(calculatorsCommon.countyIndex);
    }
  }

  @Override
  public CalculatorsCommon getParcel() {
    return calculatorsCommon;
  }

  public static CalculatorsCommon read(android.os.Parcel parcel, IdentityCollection identityMap) {
    // This first int is the identity key that write emitted, either for a new object or for a
    // back-reference.
    int identity = parcel.readInt();
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        // A key that is still reserved means its object is still being built, so a reference to it
        // cannot be resolved.
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (CalculatorsCommon) identityMap.get(identity);
    } else {
      // The empty instance is stored under a reserved key before its fields are read, so nested
      // records that refer back to it get this object.
      int reservedKey = identityMap.reserve();
      // The no-argument constructor skips init, so the transient field lists and map stay empty
      // and state and county stay null.
      CalculatorsCommon calculatorsCommon = new CalculatorsCommon();
      identityMap.put(reservedKey, calculatorsCommon);
      calculatorsCommon.zip = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.homeWarranty = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      // Written by reflection under the same literal name that write used.
      InjectionUtil.setField(CalculatorsCommon.class, calculatorsCommon, "fileName", parcel.readString());
      calculatorsCommon.nameTwo = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.city = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.addressLineOne = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.stateDeedTaxRate = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.additionalExpensesAmount = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.purchasePrice = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.closingDate = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.closingFee = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.conservationFee = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.addressLineTwo = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.mortgageRegistrationTaxRate = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      // This reads the size that write emitted; for a size of 3 it reads exactly three Expense
      // records next, in list order.
      int size = parcel.readInt();
      java.util.ArrayList<com.alremex.common.models.CalculatorsCommon.Expense> list;
      if (size < 0) {
        list = null;
      } else {
        list = new java.util.ArrayList<com.alremex.common.models.CalculatorsCommon.Expense>(size);
        for (int i = 0; i < size; i++)
          list.add(com.alremex.common.models.CalculatorsCommon$Expense$$Parcelable.read(parcel, identityMap));
      }
      calculatorsCommon.additionalExpenses = list;

      calculatorsCommon.stateIndex = parcel.readInt();
      calculatorsCommon.calcType = com.alremex.common.models.CALC_TYPE$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.specialAssessmentsPending = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.nameOne = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.duesPayableAtClosing = com.alremex.common.models.CalculatorField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.propertyTax = com.alremex.common.models.CalculatorField$ComboField$$Parcelable.read(parcel, identityMap);
      calculatorsCommon.countyIndex = parcel.readInt();
      // The finished object is registered under the identity read from the parcel, so later
      // back-references with that key return it.
      identityMap.put(identity, calculatorsCommon);
      return calculatorsCommon;
    }
  }

  @Override
  public int describeContents() {
    // 0 means the parcel holds no file descriptors.
    return 0;
  }

  public static final android.os.Parcelable.Creator<CalculatorsCommon$$Parcelable> CREATOR = new Creator<CalculatorsCommon$$Parcelable>() {
    @Override
    public CalculatorsCommon$$Parcelable createFromParcel(android.os.Parcel parcel) {
      // Android calls this to rebuild the wrapper; each top-level read uses a fresh identity map
      // to match writeToParcel.
      return new CalculatorsCommon$$Parcelable(CalculatorsCommon$$Parcelable.read(parcel, new IdentityCollection()));
    }
    @Override
    public CalculatorsCommon$$Parcelable[] newArray(int size) {
      // Used by Android when it unpacks arrays of this Parcelable.
      return new CalculatorsCommon$$Parcelable[size];
    }
  };
}
