/*
 * Carries a CalculatorField across an Android Parcel with the Parceler library. write() flattens
 * the field into a fixed sequence of values, and read() rebuilds it from that same sequence, so
 * any change to one order must be made in the other as well. Each object starts with an integer
 * identity taken from a shared IdentityCollection, which lets a repeated reference be written as
 * that integer alone. read() builds the object through the private four-argument constructor by
 * reflection, then fills the remaining private fields by reflection.
 */
package com.alremex.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class CalculatorField$$Parcelable
    implements Parcelable, ParcelWrapper<CalculatorField>
{

  private CalculatorField calculatorField;
  public static final Creator<CalculatorField$$Parcelable> CREATOR = new Creator<CalculatorField$$Parcelable>() {
    @Override
    public CalculatorField$$Parcelable createFromParcel(Parcel parcel) {
      // A fresh IdentityCollection per parcel means identities only match references inside this
      // one parcel.
      return new CalculatorField$$Parcelable(read(parcel, new IdentityCollection()));
    }
    @Override
    public CalculatorField$$Parcelable[] newArray(int size) {
      return new CalculatorField$$Parcelable[size];
    }
  };

  public CalculatorField$$Parcelable(CalculatorField field) {
    calculatorField = field;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(calculatorField, parcel, flags, new IdentityCollection());
  }

  public static void write(CalculatorField field, Parcel parcel, int flags, IdentityCollection identityMap) {
    // A known instance yields its earlier key; -1 means this call is the first to meet it.
    int identity = identityMap.getKey(field);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // put() assigns the key that the reader will map this instance under. The next four values
      // feed the constructor in read(), so they must stay first and in this order.
      parcel.writeInt(identityMap.put(field));
      parcel.writeInt(field.outputTitleId);
      parcel.writeString(field.type);
      parcel.writeString(InjectionUtil.getField(String.class, CalculatorField.class, field, "defaultValue"));
      parcel.writeString(field.fieldName);
      parcel.writeSerializable(InjectionUtil.getField(Date.class, CalculatorField.class, field, "dateValue"));
      parcel.writeInt(field.isTotal ? 1 : 0);
      // Booleans travel as 1 or 0, and read() treats only 1 as true.
      parcel.writeInt(InjectionUtil.getField(boolean.class, CalculatorField.class, field, "isCalculated") ? 1 : 0);
      parcel.writeSerializable(field.storageFormat);
      parcel.writeSerializable(InjectionUtil.getField(BigDecimal.class, CalculatorField.class, field, "numericValue"));
      parcel.writeString(field.outputTitle);
      parcel.writeString(field.suffix);
      // A count of -1 marks a null array, which keeps it distinct from an empty one that writes 0.
      // For example, {"a", "b"} writes 2, "a", "b".
      if (field.labelArguments == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(field.labelArguments.length);
        for (String labelArgument : field.labelArguments) {
          parcel.writeString(labelArgument);
        }
      }
      parcel.writeInt(InjectionUtil.getField(boolean.class, CalculatorField.class, field, "isDirty") ? 1 : 0);
      parcel.writeString(InjectionUtil.getField(String.class, CalculatorField.class, field, "value"));
    }
  }

  @Override
  public CalculatorField getParcel() {
    return calculatorField;
  }

  public static CalculatorField read(Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel.readInt();
    // A known identity is either a finished object or a slot reserved for one still being built.
    // Meeting a reserved slot means the object refers back to itself before it exists.
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (CalculatorField) identityMap.get(identity);
    }
    CalculatorField field;
    // Reserving before any reads marks this object as in progress for the loop check above.
    int reservedId = identityMap.reserve();
    String type;
    String defaultValue;
    int outputTitleId = parcel.readInt();
    type = parcel.readString();
    defaultValue = parcel.readString();
    String fieldName;
    fieldName = parcel.readString();
    // The constructor also registers the field by name. For numeric types it parses defaultValue
    // into the number, which the numericValue read below then replaces.
    field = InjectionUtil.callConstructor(CalculatorField.class, new Class<?>[]{int.class, String.class, String.class, String.class}, new Object[]{outputTitleId, type, defaultValue, fieldName});
    identityMap.put(reservedId, field);
    InjectionUtil.setField(CalculatorField.class, field, "dateValue", (Date) parcel.readSerializable());
    InjectionUtil.setField(CalculatorField.class, field, "isTotal", parcel.readInt() == 1);
    InjectionUtil.setField(CalculatorField.class, field, "isCalculated", parcel.readInt() == 1);
    InjectionUtil.setField(CalculatorField.class, field, "storageFormat", (DateFormat) parcel.readSerializable());
    InjectionUtil.setField(CalculatorField.class, field, "numericValue", (BigDecimal) parcel.readSerializable());
    InjectionUtil.setField(CalculatorField.class, field, "outputTitle", parcel.readString());
    InjectionUtil.setField(CalculatorField.class, field, "suffix", parcel.readString());
    String[] labelArguments;
    int labelArgumentCount = parcel.readInt();
    // Any negative count restores null, matching the -1 that write() uses.
    if (labelArgumentCount < 0) {
      labelArguments = null;
    } else {
      labelArguments = new String[labelArgumentCount];
      for (int i = 0; i < labelArgumentCount; i++) {
        labelArguments[i] = parcel.readString();
      }
    }
    InjectionUtil.setField(CalculatorField.class, field, "labelArguments", labelArguments);
    InjectionUtil.setField(CalculatorField.class, field, "isDirty", parcel.readInt() == 1);
    InjectionUtil.setField(CalculatorField.class, field, "value", parcel.readString());
    // Maps the writer's identity to this object, so later references to that id in the same parcel
    // return it.
    identityMap.put(identity, field);
    return field;
  }

  @Override
  public int describeContents() {
    // Nothing in the parcel needs special content flags such as file descriptors.
    return 0;
  }
}
