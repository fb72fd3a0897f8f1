/*
 * Parcelable wrapper that moves a login callback through a Bundle by identity key alone.
 * writeToParcel passes the wrapped callback to write with a fresh IdentityCollection, and
 * CREATOR.createFromParcel calls read with another fresh one, so keys match only within one parcel
 * pass. No field of the callback is written, and read rebuilds it with the no-argument
 * constructor.
 */
package com.alremex.common.utils

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `CoreFactUserManager$CoreFactLoginCallback$$Parcelable`(private val coreFactLoginCallback: CoreFactUserManager.CoreFactLoginCallback)
    : Parcelable, ParcelWrapper<CoreFactUserManager.CoreFactLoginCallback>
{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(coreFactLoginCallback, parcel, flags, IdentityCollection())
    }

    override fun getParcel(): CoreFactUserManager.CoreFactLoginCallback {
        return coreFactLoginCallback
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<`CoreFactUserManager$CoreFactLoginCallback$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `CoreFactUserManager$CoreFactLoginCallback$$Parcelable` {
                return `CoreFactUserManager$CoreFactLoginCallback$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`CoreFactUserManager$CoreFactLoginCallback$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(obj: CoreFactUserManager.CoreFactLoginCallback, parcel: Parcel, flags: Int, identity: IdentityCollection) {
            // getKey returns -1 for an object not yet seen in this pass; otherwise the existing
            // key is written, so a repeated object shares one id.
            val id = identity.getKey(obj)
            if (id != -1) {
                parcel.writeInt(id)
            } else {
                // put registers the object and returns its new key, which is the only data written
                // for it.
                var id2 = identity.put(obj)
                parcel.writeInt(id2)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identity: IdentityCollection): CoreFactUserManager.CoreFactLoginCallback {
            val id = parcel.readInt()
            // A known id returns the instance already built; an id that is still reserved is being
            // built further up the stack, which is an instance loop.
            if (identity.containsKey(id)) {
                if (identity.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue."
                            + "  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identity.get(id) as CoreFactUserManager.CoreFactLoginCallback
            } else {
                val obj = CoreFactUserManager.CoreFactLoginCallback()
                // The new instance is stored under a freshly reserved key and under the id read
                // from the parcel, so later reads of that id in the same pass return this object.
                identity.put(identity.reserve(), obj)
                identity.put(id, obj)
                return obj
            }
        }
    }
}
