/*
 * Parcels a NetSheetResponse.Header by writing its id and then handing the agent to the Agent
 * wrapper with the same Parcel and IdentityCollection. Because the agent's id-and-fields block
 * follows directly, read calls the Agent reader straight after taking the header id. An agent
 * object reached more than once in the same tree is written in full only once.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `NetSheetResponse$Header$$Parcelable`(private var header: NetSheetResponse.Header?): Parcelable, ParcelWrapper<NetSheetResponse.Header> {

    override fun getParcel(): NetSheetResponse.Header? {
        return header
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        `NetSheetResponse$Header$$Parcelable`.write(header, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(`object`: NetSheetResponse.Header?, out: Parcel, flags: Int, identityCollection: IdentityCollection) {
            var __nextId = identityCollection.getKey(`object`)
            // An already recorded header writes only its id, and its agent is skipped too, since
            // it went out with the first occurrence.
            if (__nextId != -1) {
                out.writeInt(__nextId)
            } else {
                __nextId = identityCollection.put(`object`)
                out.writeInt(__nextId)
                // The agent is fetched from the header by the field name "agent" and nested with
                // the shared collection, so ids stay unique for the pass.
                `NetSheetResponse$Agent$$Parcelable`.write(InjectionUtil.getField(NetSheetResponse.Agent::class.java, NetSheetResponse.Header::class.java, `object`, "agent"), out, flags, identityCollection)
            }
        }

        @JvmStatic
        fun read(`in`: Parcel, identityCollection: IdentityCollection): NetSheetResponse.Header {
            val nextId = `in`.readInt()
            return if (identityCollection.containsKey(nextId)) {
                if (identityCollection.isReserved(nextId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identityCollection.get(nextId) as NetSheetResponse.Header
                }
            } else {
                val __id = identityCollection.reserve()
                val header = NetSheetResponse.Header()
                // The header is placed in its reserved slot first, so it exists in the collection
                // while the agent is read.
                identityCollection.put(__id, header)
                InjectionUtil.setField(NetSheetResponse.Header::class.java, header, "agent", `NetSheetResponse$Agent$$Parcelable`.read(`in`, identityCollection))
                identityCollection.put(nextId, header)
                header
            }
        }

        @JvmField val CREATOR: Parcelable.Creator<`NetSheetResponse$Header$$Parcelable`> = object : Parcelable.Creator<`NetSheetResponse$Header$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `NetSheetResponse$Header$$Parcelable` {
                // A new IdentityCollection for each createFromParcel mirrors the one writeToParcel
                // starts with.
                return `NetSheetResponse$Header$$Parcelable`(`NetSheetResponse$Header$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`NetSheetResponse$Header$$Parcelable`?> {
                return arrayOfNulls(i)
            }
        }
    }

}
