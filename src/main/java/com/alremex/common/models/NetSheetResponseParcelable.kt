/*
 * Flattens a whole NetSheetResponse into a Parcel and rebuilds it, acting as the entry point over
 * the per-part wrappers. After the root's id it writes footer, header, client, then body, each
 * through its own wrapper with one shared IdentityCollection. read takes them back in the same
 * order, so a part object reused in several places comes back as a single shared instance. This
 * order differs from the field order in the class and must stay identical in write and read.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `NetSheetResponse$$Parcelable`(private var netSheetResponse: NetSheetResponse?): Parcelable, ParcelWrapper<NetSheetResponse> {

    override fun getParcel(): NetSheetResponse? {
        return netSheetResponse
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeToParcel starts a new IdentityCollection, so ids are scoped to this one parcel.
        `NetSheetResponse$$Parcelable`.write(netSheetResponse, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(`object`: NetSheetResponse?, out: Parcel, flags: Int, identityCollection: IdentityCollection) {
            var __nextId = identityCollection.getKey(`object`)
            if (__nextId != -1) {
                out.writeInt(__nextId)
            } else {
                __nextId = identityCollection.put(`object`)
                out.writeInt(__nextId)
                // Footer goes first on the stream. Its block includes the disclaimer list, so
                // header data starts only after all disclaimer strings.
                `NetSheetResponse$Footer$$Parcelable`.write(InjectionUtil.getField(NetSheetResponse.Footer::class.java, NetSheetResponse::class.java, `object`, "footer"), out, flags, identityCollection)
                `NetSheetResponse$Header$$Parcelable`.write(InjectionUtil.getField(NetSheetResponse.Header::class.java, NetSheetResponse::class.java, `object`, "header"), out, flags, identityCollection)
                `NetSheetResponse$Client$$Parcelable`.write(InjectionUtil.getField(NetSheetResponse.Client::class.java, NetSheetResponse::class.java, `object`, "client"), out, flags, identityCollection)
                // Body is last, and its block nests the report, sections and items, so the root's
                // encoding ends after the final item.
                `NetSheetResponse$Body$$Parcelable`.write(InjectionUtil.getField(NetSheetResponse.Body::class.java, NetSheetResponse::class.java, `object`, "body"), out, flags, identityCollection)
            }
        }

        @JvmStatic
        fun read(`in`: Parcel, identityCollection: IdentityCollection): NetSheetResponse {
            val nextId = `in`.readInt()
            return if (identityCollection.containsKey(nextId)) {
                if (identityCollection.isReserved(nextId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identityCollection.get(nextId) as NetSheetResponse
                }
            } else {
                // The new response is put in its reserved slot before any part is read, so it is
                // present in the collection during the nested reads.
                val __id = identityCollection.reserve()
                val netSheetResponse = NetSheetResponse()
                identityCollection.put(__id, netSheetResponse)
                // These four reads must match the write order: footer, header, client, body.
                // Swapping them would hand one part's data to another part's reader.
                InjectionUtil.setField(NetSheetResponse::class.java, netSheetResponse, "footer", `NetSheetResponse$Footer$$Parcelable`.read(`in`, identityCollection))
                InjectionUtil.setField(NetSheetResponse::class.java, netSheetResponse, "header", `NetSheetResponse$Header$$Parcelable`.read(`in`, identityCollection))
                InjectionUtil.setField(NetSheetResponse::class.java, netSheetResponse, "client", `NetSheetResponse$Client$$Parcelable`.read(`in`, identityCollection))
                InjectionUtil.setField(NetSheetResponse::class.java, netSheetResponse, "body", `NetSheetResponse$Body$$Parcelable`.read(`in`, identityCollection))
                identityCollection.put(nextId, netSheetResponse)
                netSheetResponse
            }
        }

        @JvmField val CREATOR: Parcelable.Creator<`NetSheetResponse$$Parcelable`> = object : Parcelable.Creator<`NetSheetResponse$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `NetSheetResponse$$Parcelable` {
                return `NetSheetResponse$$Parcelable`(`NetSheetResponse$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`NetSheetResponse$$Parcelable`?> {
                return arrayOfNulls(i)
            }
        }
    }

}
