/*
 * Copies a Property.ComparableSale into and out of an Android Parcel using Parceler, so it can be
 * passed in an Intent or Bundle. writeToParcel sends the wrapped instance to write, and
 * CREATOR.createFromParcel calls read and wraps the result. Both sides track instances by an int
 * key in an IdentityCollection. The 15 string fields are moved by reflection in one fixed order
 * that read and write must share.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Wraps one ComparableSale. getParcel returns that same instance, and describeContents reports 0
 * because no file descriptors are written.
 */
class `Property$ComparableSale$$Parcelable`(private val comparableSale: Property.ComparableSale): Parcelable, ParcelWrapper<Property.ComparableSale> {

    override fun getParcel(): Property.ComparableSale {
        return comparableSale
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each top-level write gets its own IdentityCollection, so key reuse spans only this parcel
     * write.
     */
    override fun writeToParcel(output: Parcel, flags: Int) {
        write(comparableSale, output, flags, IdentityCollection())
    }

    companion object {

        /**
         * Reads the key and returns the earlier instance when the key is already known; otherwise
         * it builds a new ComparableSale and fills its 15 fields. A reserved key means the object
         * is still under construction, which only a reference cycle could reach, so that case
         * throws.
         */
        @JvmStatic
        fun read(input: Parcel, identityCollection: IdentityCollection): Property.ComparableSale {

            val id = input.readInt()
            if (identityCollection.containsKey(id)) {
                if (identityCollection.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get(id) as Property.ComparableSale
            }
            // The blank object is put in a reserved slot before any field is read, so its slot
            // exists while it is being filled.
            val reserve = identityCollection.reserve()
            val output = Property.ComparableSale()
            identityCollection.put(reserve, output)

            // Must mirror the order in write exactly, since the Parcel is read by position; null
            // strings read back as null.
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "zip", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "address", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "salePrice", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "city", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "lotSize", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "recordingDate", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "buildingArea", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "useCodeDescription", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "type", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "bedrooms", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "unitType", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "baths", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "unit", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "pricePerSqFt", input.readString())
            InjectionUtil.setField(Property.ComparableSale::class.java, output, "state", input.readString())

            // Registers the result under the stream key, so a repeated key in the same collection
            // yields this instance.
            identityCollection.put(id, output)

            return output
        }
        /**
         * An instance already in the collection is written as its key alone. Otherwise put assigns
         * a key, which is written before the 15 fields. For example, one instance written twice
         * with a shared collection becomes the key plus 15 strings, and then the key alone.
         */
        @JvmStatic
        fun write(input: Property.ComparableSale, output: Parcel, flags: Int, identityCollection: IdentityCollection) {
            val id = identityCollection.getKey(input)
            if (id != -1) {
                output.writeInt(id)
            } else {
                val id = identityCollection.put(input)
                output.writeInt(id)
                // This order is the wire format that read relies on, so both methods must change
                // together.
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "zip"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "address"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "salePrice"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "city"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "lotSize"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "recordingDate"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "buildingArea"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "useCodeDescription"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "type"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "bedrooms"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "unitType"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "baths"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "unit"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "pricePerSqFt"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.ComparableSale::class.java, input, "state"))
            }
        }

        /**
         * Static CREATOR that Android requires to rebuild the wrapper. createFromParcel uses a
         * fresh collection, matching writeToParcel, and newArray returns null slots.
         */
        @JvmField
        @Suppress("unused")
        val CREATOR = object: Parcelable.Creator<`Property$ComparableSale$$Parcelable`> {

            override fun createFromParcel(input: Parcel): `Property$ComparableSale$$Parcelable` {
                return `Property$ComparableSale$$Parcelable`(read(input, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Property$ComparableSale$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

    }
}
