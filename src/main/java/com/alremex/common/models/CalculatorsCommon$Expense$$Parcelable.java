/*
 * Writes a single Expense to an Android Parcel and reads it back, as its label string followed by
 * its BigDecimal value in Java serialized form. The write and read methods use the same identity
 * scheme as the calculator wrapper, which calls them with its shared map for each list element.
 */
package com.alremex.common.models;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class CalculatorsCommon$Expense$$Parcelable implements Parcelable, ParcelWrapper<CalculatorsCommon.Expense> {

  private CalculatorsCommon.Expense expense;

  public CalculatorsCommon$Expense$$Parcelable(CalculatorsCommon.Expense expense) {
    this.expense = expense;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel, int flags) {
    // A fresh identity map is used only when an Expense is parcelled on its own; inside a
    // calculator, the caller's map is passed instead.
    write(expense, parcel, flags, new IdentityCollection());
  }

  public static void write(CalculatorsCommon.Expense expense, android.os.Parcel parcel, int flags, IdentityCollection identityMap) {
    int identity = identityMap.getKey(expense);
    if (identity != -1) {
      // For a repeated Expense only its key is written, so two list slots that hold the same
      // object come back as one object.
      parcel.writeInt(identity);
    } else {
      parcel.writeInt(identityMap.put(expense));
      parcel.writeString(expense.label);
      // BigDecimal is Serializable, and Java serialization keeps its scale, so for example 25.50
      // reads back as 25.50 and not as 25.5.
      parcel.writeSerializable(expense.value);
    }
  }

  @Override
  public CalculatorsCommon.Expense getParcel() {
    return expense;
  }

  public static CalculatorsCommon.Expense read(android.os.Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel.readInt();
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (CalculatorsCommon.Expense) identityMap.get(identity);
    } else {
      // The instance is registered under a reserved key before its fields are read, following the
      // same pattern as the outer wrapper.
      int reservedKey = identityMap.reserve();
      CalculatorsCommon.Expense expense = new CalculatorsCommon.Expense();
      identityMap.put(reservedKey, expense);
      expense.label = parcel.readString();
      // The cast must match the BigDecimal written by write; if a different type were written,
      // this would throw ClassCastException.
      expense.value = (java.math.BigDecimal) parcel.readSerializable();
      identityMap.put(identity, expense);
      return expense;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final android.os.Parcelable.Creator<CalculatorsCommon$Expense$$Parcelable> CREATOR = new Creator<CalculatorsCommon$Expense$$Parcelable>() {
    @Override
    public CalculatorsCommon$Expense$$Parcelable createFromParcel(android.os.Parcel parcel) {
      return new CalculatorsCommon$Expense$$Parcelable(CalculatorsCommon$Expense$$Parcelable.read(parcel, new IdentityCollection()));
    }
    @Override
    public CalculatorsCommon$Expense$$Parcelable[] newArray(int size) {
      return new CalculatorsCommon$Expense$$Parcelable[size];
    }
  };
}
