/*
 * Lets a Property.PropertyLocation travel through an Android Parcel by writing and reading its
 * eleven string fields through Parceler's reflective InjectionUtil. writeToParcel and the CREATOR
 * each create a fresh IdentityCollection and pass it to the static write and read. Those methods
 * put an integer identity in front of every instance. An instance already written with the same
 * collection is emitted as that integer alone and read back as the same object, so shared
 * references survive a round trip. read must consume the strings in exactly the order write emits
 * them.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

open class `Property$PropertyLocation$$Parcelable` constructor(private val propertyLocation: Property.PropertyLocation) : Parcelable, ParcelWrapper<Property.PropertyLocation> {
    override fun getParcel(): Property.PropertyLocation {
        return propertyLocation
    }

    override fun describeContents(): Int {
        // The parcel carries no file descriptors, so the content flags are zero.
        return 0;
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(propertyLocation, parcel, flags, IdentityCollection())
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<`Property$PropertyLocation$$Parcelable`> = object : Parcelable.Creator<`Property$PropertyLocation$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Property$PropertyLocation$$Parcelable` {
                // A new IdentityCollection for each top-level read means identities are matched
                // only within this one parcel's object tree.
                return `Property$PropertyLocation$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Property$PropertyLocation$$Parcelable`?> {
                return arrayOfNulls<`Property$PropertyLocation$$Parcelable`>(size)
            }
        }

        @JvmStatic
        fun write(`object`: Property.PropertyLocation, parcel: Parcel, flags: Int, collection: IdentityCollection): Unit {
            // getKey gives -1 when this exact instance has not yet been written with this
            // collection. Example: if the first write stored the object under key 5, a second
            // write of the same instance with that collection emits only the int 5 and no strings.
            val identity = collection.getKey(`object`)
            if (identity != -1) {
                parcel.writeInt(identity)
            } else {
                val identity = collection.put(`object`)
                parcel.writeInt(identity)
                // Fields are fetched by name through reflection, so renaming a field in
                // Property.PropertyLocation breaks this only at runtime. A null string is written
                // by Parcel and comes back as null on readString.
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "unitType"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "zip"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "address"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "city"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "county"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "fIPS"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "unitNumber"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "state"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "zIP4"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "type"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.PropertyLocation::class.java, `object`, "apn"))
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, collection: IdentityCollection): Property.PropertyLocation {
            // The leading int is the identity that write emitted, and the collection decides
            // whether it names an object already rebuilt.
            val identity = parcel.readInt()
            if (collection.containsKey(identity)) {
                if (!collection.isReserved(identity)) {
                    return collection.get(identity) as Property.PropertyLocation
                } else {
                    // A reserved key means the object is still being built further up the call
                    // stack, so returning it would hand out a half-filled instance.
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
            } else {
                val reservation = collection.reserve()
                // The empty instance is registered under the reservation before any fields are
                // read.
                val PropertyLocation = Property.PropertyLocation()
                collection.put(reservation, PropertyLocation)
                // Each readString must sit at the same position as its writeString in write;
                // adding, dropping or reordering a field on one side only shifts every later value
                // into the wrong field.
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "unitType", parcel.readString())
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "zip", parcel.readString())
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "address", parcel.readString())
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "city", parcel.readString())
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "county", parcel.readString())
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "fIPS", parcel.readString())
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "unitNumber", parcel.readString())
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "state", parcel.readString())
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "zIP4", parcel.readString())
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "type", parcel.readString())
                InjectionUtil.setField(Property.PropertyLocation::class.java, PropertyLocation, "apn", parcel.readString())
                // Maps the parcel's identity to the finished instance, so a later reference
                // carrying the same int returns this object.
                collection.put(identity, PropertyLocation)
                return PropertyLocation
            }
        }
    }
}
