/*
 * Wraps a FarmAlert so it can travel in an Android Parcel, carrying only its ACL and objectId and
 * none of its other columns. An IdentityCollection maps each alert to an integer key, so a
 * repeated instance is written as its key alone and read back as the same object. write and read
 * must keep the same field order.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable
import com.parse.ParseACL
import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `FarmAlert$$Parcelable`(private val farmAlert: FarmAlert) : Parcelable, ParcelWrapper<FarmAlert> {

    override fun writeToParcel(parcel: Parcel, i: Int) {
        write(farmAlert, parcel, i, IdentityCollection())
    }

    override fun getParcel(): FarmAlert {
        return farmAlert
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmStatic
        fun write(faf: FarmAlert, parcel: Parcel, i: Int, collection: IdentityCollection) {
            // getKey returns -1 for an instance not yet written; otherwise only its existing key
            // goes into the parcel.
            val key = collection.getKey(faf)
            if (key != -1)
                parcel.writeInt(key)
            else {
                val id = collection.put(faf)
                parcel.writeInt(id)
                parcel.writeParcelable(faf.acl, i)
                parcel.writeString(faf.objectId)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, collection: IdentityCollection): FarmAlert {
            val key = parcel.readInt()
            if (collection.containsKey(key)) {
                // A key that is reserved but not yet filled means the reader is still building
                // that object.
                if (collection.isReserved(key))
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                return collection.get(key) as FarmAlert
            }

            // Registers the new alert before its fields are read, then stores it again under the
            // key read from the parcel, so later references to that key resolve to this instance.
            val id = collection.reserve()
            val faf = FarmAlert()
            collection.put(id, faf)
            faf.acl = parcel.readParcelable(`FarmAlert$$Parcelable`::class.java.classLoader) as ParseACL?
            faf.objectId = parcel.readString()
            collection.put(key, faf)
            return faf
        }

        @JvmField
        val CREATOR: Parcelable.Creator<`FarmAlert$$Parcelable`> = object: Parcelable.Creator<`FarmAlert$$Parcelable`> {

            override fun newArray(size: Int): Array<`FarmAlert$$Parcelable`?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): `FarmAlert$$Parcelable` {
                return `FarmAlert$$Parcelable`(`FarmAlert$$Parcelable`.read(parcel,  IdentityCollection()))
            }
        }
    }
}
