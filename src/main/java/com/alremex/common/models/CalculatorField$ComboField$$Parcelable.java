/*
 * Carries a CalculatorField.ComboField across an Android Parcel with the Parceler library, using
 * the same identity scheme as the base-field wrapper. An identity integer comes first, followed by
 * the full field values only the first time an instance is written. Its value order differs from
 * the base wrapper's: type and defaultValue come later, because the ComboField constructor takes
 * only the title id and the name. A parcel written by one wrapper therefore cannot be read by the
 * other. read() calls the package-private constructor directly and sets every other value by
 * reflection on fields declared in CalculatorField.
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

public class CalculatorField$ComboField$$Parcelable
    implements Parcelable, ParcelWrapper<CalculatorField.ComboField>
{

  private CalculatorField.ComboField comboField;
  public static final Creator<CalculatorField$ComboField$$Parcelable> CREATOR = new Creator<CalculatorField$ComboField$$Parcelable>() {
    @Override
    public CalculatorField$ComboField$$Parcelable createFromParcel(Parcel parcel) {
      // Each top-level parcel gets its own identity collection, so identities never carry over
      // between parcels.
      return new CalculatorField$ComboField$$Parcelable(read(parcel, new IdentityCollection()));
    }
    @Override
    public CalculatorField$ComboField$$Parcelable[] newArray(int size) {
      return new CalculatorField$ComboField$$Parcelable[size];
    }
  };

  public CalculatorField$ComboField$$Parcelable(CalculatorField.ComboField field) {
    comboField = field;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(comboField, parcel, flags, new IdentityCollection());
  }

  public static void write(CalculatorField.ComboField field, Parcel parcel, int flags, IdentityCollection identityMap) {
    // -1 means this instance has not yet been written into this parcel.
    int identity = identityMap.getKey(field);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // The first two values after the identity are the only constructor arguments read() needs.
      parcel.writeInt(identityMap.put(field));
      parcel.writeInt(field.outputTitleId);
      parcel.writeString(field.fieldName);
      // The private fields are declared in CalculatorField, so that class, not ComboField, is
      // named as their owner.
      parcel.writeSerializable(InjectionUtil.getField(Date.class, CalculatorField.class, field, "dateValue"));
      parcel.writeInt(field.isTotal ? 1 : 0);
      parcel.writeString(InjectionUtil.getField(String.class, CalculatorField.class, field, "defaultValue"));
      parcel.writeInt(InjectionUtil.getField(boolean.class, CalculatorField.class, field, "isCalculated") ? 1 : 0);
      parcel.writeSerializable(field.storageFormat);
      parcel.writeSerializable(InjectionUtil.getField(BigDecimal.class, CalculatorField.class, field, "numericValue"));
      parcel.writeString(field.outputTitle);
      // Type is written explicitly because ComboField's setValue can switch it between currency
      // and percent.
      parcel.writeString(field.type);
      parcel.writeString(field.suffix);
      // -1 stands for a null array, and 0 for an empty one.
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
  public CalculatorField.ComboField getParcel() {
    return comboField;
  }

  public static CalculatorField.ComboField read(Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel.readInt();
    // A reserved but unfilled identity means the object refers to itself while it is still being
    // built.
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (CalculatorField.ComboField) identityMap.get(identity);
    }
    CalculatorField.ComboField field;
    // The reservation marks this object as in progress before anything else is read.
    int reservedId = identityMap.reserve();
    int outputTitleId = parcel.readInt();
    String fieldName;
    fieldName = parcel.readString();
    // This constructor chain registers the field by name and starts it as a currency field with
    // default "0" and numeric value 0. The reads below overwrite type, defaultValue and
    // numericValue.
    field = new CalculatorField.ComboField(outputTitleId, fieldName);
    identityMap.put(reservedId, field);
    InjectionUtil.setField(CalculatorField.class, field, "dateValue", (Date) parcel.readSerializable());
    InjectionUtil.setField(CalculatorField.class, field, "isTotal", parcel.readInt() == 1);
    InjectionUtil.setField(CalculatorField.class, field, "defaultValue", parcel.readString());
    InjectionUtil.setField(CalculatorField.class, field, "isCalculated", parcel.readInt() == 1);
    InjectionUtil.setField(CalculatorField.class, field, "storageFormat", (DateFormat) parcel.readSerializable());
    InjectionUtil.setField(CalculatorField.class, field, "numericValue", (BigDecimal) parcel.readSerializable());
    InjectionUtil.setField(CalculatorField.class, field, "outputTitle", parcel.readString());
    // Restores currency or percent as it was when written, replacing the currency type set by the
    // constructor.
    InjectionUtil.setField(CalculatorField.class, field, "type", parcel.readString());
    InjectionUtil.setField(CalculatorField.class, field, "suffix", parcel.readString());
    String[] labelArguments;
    int labelArgumentCount = parcel.readInt();
    // Any negative count restores null, matching the -1 written by write().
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
    // Later references to the writer's identity in this parcel resolve to this object.
    identityMap.put(identity, field);
    return field;
  }

  @Override
  public int describeContents() {
    // No file descriptors or other special content are written.
    return 0;
  }
}
