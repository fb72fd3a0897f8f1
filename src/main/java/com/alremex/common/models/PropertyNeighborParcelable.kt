/*
 * Converts a Property.Neighbor to and from an Android Parcel with Parceler. writeToParcel calls
 * write with a new IdentityCollection, and CREATOR.createFromParcel calls read with a new one and
 * wraps the result. An instance already in the collection is written or read as its int key alone;
 * otherwise the key is followed by three strings, copied by reflection in one order shared by both
 * methods.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Property$Neighbor$$Parcelable`(private val neighbor: Property.Neighbor): Parcelable, ParcelWrapper<Property.Neighbor> {

    override fun getParcel(): Property.Neighbor {
        return neighbor
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(output: Parcel, flags: Int) {
        write(neighbor, output, flags, IdentityCollection())
    }

    companion object {

        /**
         * Returns the stored instance for a known key, and throws if that key is only reserved,
         * meaning an unfinished object was reached again. Otherwise it builds a Neighbor, reads
         * its three fields and stores it under the key.
         */
        @JvmStatic
        fun read(input: Parcel, identityCollection: IdentityCollection): Property.Neighbor {

            val id = input.readInt()
            if (identityCollection.containsKey(id)) {
                if (identityCollection.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get(id) as Property.Neighbor
            }
            val reserve = identityCollection.reserve()
            val output = Property.Neighbor()
            identityCollection.put(reserve, output)

            // Same order as write: ownerName, siteAddress, type. Changing one side alone shifts
            // every later value.
            InjectionUtil.setField(Property.Neighbor::class.java, output, "ownerName", input.readString())
            InjectionUtil.setField(Property.Neighbor::class.java, output, "siteAddress", input.readString())
            InjectionUtil.setField(Property.Neighbor::class.java, output, "type", input.readString())

            identityCollection.put(id, output)

            return output
        }
        /**
         * getKey returns -1 for a new instance, which is then registered and written as its key
         * plus three strings; a repeat is written as the key only.
         */
        @JvmStatic
        fun write(input: Property.Neighbor, output: Parcel, flags: Int, identityCollection: IdentityCollection) {
            val id = identityCollection.getKey(input)
            if (id != -1) {
                output.writeInt(id)
            } else {
                val id = identityCollection.put(input)
                output.writeInt(id)
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.Neighbor::class.java, input, "ownerName"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.Neighbor::class.java, input, "siteAddress"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.Neighbor::class.java, input, "type"))
            }
        }

        /**
         * Static CREATOR that Android needs to rebuild the wrapper; newArray only allocates null
         * slots.
         */
        @JvmField
        @Suppress("unused")
        val CREATOR = object: Parcelable.Creator<`Property$Neighbor$$Parcelable`> {

            override fun createFromParcel(input: Parcel): `Property$Neighbor$$Parcelable` {
                return `Property$Neighbor$$Parcelable`(read(input, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Property$Neighbor$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

    }
}
