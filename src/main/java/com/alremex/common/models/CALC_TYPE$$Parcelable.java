/*
 * Converts CALC_TYPE values to and from an Android Parcel. writeToParcel and the CREATOR's
 * createFromParcel each start a fresh IdentityCollection and hand off to the static write and
 * read. Those first exchange an int identity, so an instance already handled in the same pass
 * travels as a back-reference instead of a second copy. Fields go out and come back in one fixed
 * order: the typeName string, then the displayName int.
 */
package com.alremex.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class CALC_TYPE$$Parcelable
    implements Parcelable, ParcelWrapper<CALC_TYPE>
{


    public final static Parcelable.Creator<CALC_TYPE$$Parcelable> CREATOR = new Parcelable.Creator<CALC_TYPE$$Parcelable>() {


        @Override
        public CALC_TYPE$$Parcelable createFromParcel(Parcel parcel) {
            // A new identity map per call means back-references only resolve within this one
            // parcel.
            return new CALC_TYPE$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public CALC_TYPE$$Parcelable[] newArray(int size) {
            return new CALC_TYPE$$Parcelable[size] ;
        }

    }
    ;
    private CALC_TYPE calcType$$0;


    public CALC_TYPE$$Parcelable(CALC_TYPE calcType$$2) {
        calcType$$0 = calcType$$2;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(calcType$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(CALC_TYPE calcType$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey returns -1 when this instance has not yet been written in the current pass.
        int identity = identityMap.getKey(calcType$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // put assigns the new key, which is written ahead of the fields so read can register
            // the object under it.
            parcel.writeInt(identityMap.put(calcType$$1));
            parcel.writeString(calcType$$1 .typeName);
            // displayName is private, so it is read reflectively. This string-then-int order must
            // match the reads in read().
            parcel.writeInt(InjectionUtil.getField(int.class, CALC_TYPE.class, calcType$$1, "displayName"));
        }
    }

    @Override
    public CALC_TYPE getParcel() {
        return calcType$$0;
    }


    public static CALC_TYPE read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved key belongs to an object still being built, so reaching it again means it
            // refers back to itself before it exists.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue." + ("  This error is most likely due to using @ParcelConstructor or @ParcelFactory."));
            }
        } else {
            // Reserving a key before reading the fields marks this object as in progress for the
            // loop check above.
            int key = identityMap.reserve();
            Class<? extends CALC_TYPE> clazz$$0 = CALC_TYPE.class;
            String typeName$$0 = parcel.readString();
            int displayName$$0 = parcel.readInt();
            CALC_TYPE calcType$$4 = InjectionUtil.callConstructor(clazz$$0, new Class[] {
                String.class, int.class
            }, new Object[] {
                typeName$$0, displayName$$0
                    });
            // The object is stored under the reserved key and the written identity, so a later
            // back-reference with that identity returns this same instance.
            identityMap.put(key, calcType$$4);
            identityMap.put(identity, calcType$$4);
            return calcType$$4;
        }
        return ((CALC_TYPE) identityMap.get(identity));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
