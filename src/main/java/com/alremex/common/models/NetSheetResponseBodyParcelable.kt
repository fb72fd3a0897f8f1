/*
 * Carries a NetSheetResponse.Body through a Parcel by handing its single report field to the
 * Report wrapper with the same Parcel and IdentityCollection. The body's id comes first and the
 * report's full encoding nests right after it. read must therefore call the Report reader at that
 * exact point for the stream to stay aligned.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `NetSheetResponse$Body$$Parcelable`(private var body: NetSheetResponse.Body?): Parcelable, ParcelWrapper<NetSheetResponse.Body> {

    override fun getParcel(): NetSheetResponse.Body? {
        return body
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        `NetSheetResponse$Body$$Parcelable`.write(body, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(`object`: NetSheetResponse.Body?, out: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // Uses the same identity scheme as the other wrappers: -1 from getKey means first
            // sight, and any other value is written alone as a back-reference.
            var __nextId = identityCollection.getKey(`object`)
            if (__nextId != -1) {
                out.writeInt(__nextId)
            } else {
                __nextId = identityCollection.put(`object`)
                out.writeInt(__nextId)
                // Passing the shared identityCollection rather than a new one lets the report and
                // everything under it reuse ids across the whole tree.
                `NetSheetResponse$Report$$Parcelable`.write(InjectionUtil.getField(NetSheetResponse.Report::class.java, NetSheetResponse.Body::class.java, `object`, "report"), out, flags, identityCollection)
            }
        }

        @JvmStatic
        fun read(`in`: Parcel, identityCollection: IdentityCollection): NetSheetResponse.Body {
            val nextId = `in`.readInt()
            return if (identityCollection.containsKey(nextId)) {
                if (identityCollection.isReserved(nextId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identityCollection.get(nextId) as NetSheetResponse.Body
                }
            } else {
                val __id = identityCollection.reserve()
                val body = NetSheetResponse.Body()
                // Registering the empty body under the reserved id before reading the report means
                // nested reads already find it in the collection.
                identityCollection.put(__id, body)
                InjectionUtil.setField(NetSheetResponse.Body::class.java, body, "report", `NetSheetResponse$Report$$Parcelable`.read(`in`, identityCollection))
                // Binding under nextId as well matches the id the writer put on the stream.
                identityCollection.put(nextId, body)
                body
            }
        }

        @JvmField val CREATOR: Parcelable.Creator<`NetSheetResponse$Body$$Parcelable`> = object : Parcelable.Creator<`NetSheetResponse$Body$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `NetSheetResponse$Body$$Parcelable` {
                return `NetSheetResponse$Body$$Parcelable`(`NetSheetResponse$Body$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`NetSheetResponse$Body$$Parcelable`?> {
                return arrayOfNulls(i)
            }
        }
    }

}
