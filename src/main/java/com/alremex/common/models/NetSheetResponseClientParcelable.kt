/*
 * Parcels a NetSheetResponse.Client, whose only field is the name string, using the same
 * id-then-fields layout as the other NetSheetResponse wrappers. write records the client in the
 * IdentityCollection and emits its id, followed by the name only the first time this instance is
 * met. read mirrors that, returning the earlier instance when the id is already known.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `NetSheetResponse$Client$$Parcelable`(private var client: NetSheetResponse.Client?): Parcelable, ParcelWrapper<NetSheetResponse.Client> {

    override fun getParcel(): NetSheetResponse.Client? {
        return client
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        `NetSheetResponse$Client$$Parcelable`.write(client, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(`object`: NetSheetResponse.Client?, out: Parcel, flags: Int, identityCollection: IdentityCollection) {
            var __nextId = identityCollection.getKey(`object`)
            // A repeated client in one pass costs one int in the stream: the id alone, with no
            // name after it.
            if (__nextId != -1) {
                out.writeInt(__nextId)
            } else {
                __nextId = identityCollection.put(`object`)
                out.writeInt(__nextId)
                // writeString accepts null, so a missing name round-trips as null.
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Client::class.java, `object`, "name"))
            }
        }

        @JvmStatic
        fun read(`in`: Parcel, identityCollection: IdentityCollection): NetSheetResponse.Client {
            val nextId = `in`.readInt()
            return if (identityCollection.containsKey(nextId)) {
                if (identityCollection.isReserved(nextId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    // The object stored under this id is cast to Client; ids are shared by all
                    // wrappers of one pass.
                    identityCollection.get(nextId) as NetSheetResponse.Client
                }
            } else {
                val __id = identityCollection.reserve()
                val client = NetSheetResponse.Client()
                identityCollection.put(__id, client)
                // There is only one readString here, matching the single writeString in write.
                // Adding a field means adding it to both methods in the same position.
                InjectionUtil.setField(NetSheetResponse.Client::class.java, client, "name", `in`.readString())
                identityCollection.put(nextId, client)
                client
            }
        }

        @JvmField val CREATOR: Parcelable.Creator<`NetSheetResponse$Client$$Parcelable`> = object : Parcelable.Creator<`NetSheetResponse$Client$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `NetSheetResponse$Client$$Parcelable` {
                return `NetSheetResponse$Client$$Parcelable`(`NetSheetResponse$Client$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`NetSheetResponse$Client$$Parcelable`?> {
                return arrayOfNulls(i)
            }
        }
    }

}
