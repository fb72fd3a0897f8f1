/*
 * Parcels a NetSheetResponse.Item, keeping its three nullable Boolean flags distinct from false
 * and carrying its two strings. Each flag is stored as a presence int (-1 for null, 1 otherwise)
 * followed, when present, by 1 or 0 for the value, so a flag takes one or two ints. After the
 * item's IdentityCollection id, write emits highlight, emphasise, name, value and accent in that
 * order, and read consumes the same sequence. Section calls this reader for every item in its
 * list.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `NetSheetResponse$Item$$Parcelable`(private var item: NetSheetResponse.Item?): Parcelable, ParcelWrapper<NetSheetResponse.Item> {

    override fun getParcel(): NetSheetResponse.Item? {
        return item
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        `NetSheetResponse$Item$$Parcelable`.write(item, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(`object`: NetSheetResponse.Item?, out: Parcel, flags: Int, identityCollection: IdentityCollection) {
            var __nextId = identityCollection.getKey(`object`)
            if (__nextId != -1) {
                out.writeInt(__nextId)
            } else {
                __nextId = identityCollection.put(`object`)
                out.writeInt(__nextId)
                // getField with Boolean's object type reads the boxed value, so null can be
                // detected instead of being unboxed.
                if (InjectionUtil.getField(Boolean::class.javaObjectType, NetSheetResponse.Item::class.java, `object`, "highlight") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    // Worked case: highlight = true writes 1, 1; false writes 1, 0; null writes
                    // only -1.
                    out.writeInt(if (InjectionUtil.getField(Boolean::class.javaObjectType, NetSheetResponse.Item::class.java, `object`, "highlight")) 1 else 0)
                }
                if (InjectionUtil.getField(Boolean::class.javaObjectType, NetSheetResponse.Item::class.java, `object`, "emphasise") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    out.writeInt(if (InjectionUtil.getField(Boolean::class.javaObjectType, NetSheetResponse.Item::class.java, `object`, "emphasise")) 1 else 0)
                }
                // The strings sit between the emphasise and accent flags, so the read order must
                // keep name and value in this middle position.
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Item::class.java, `object`, "name"))
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Item::class.java, `object`, "value"))
                if (InjectionUtil.getField(Boolean::class.javaObjectType, NetSheetResponse.Item::class.java, `object`, "accent") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    out.writeInt(if (InjectionUtil.getField(Boolean::class.javaObjectType, NetSheetResponse.Item::class.java, `object`, "accent")) 1 else 0)
                }
            }
        }

        @JvmStatic
        fun read(`in`: Parcel, identityCollection: IdentityCollection): NetSheetResponse.Item {
            val nextId = `in`.readInt()
            return if (identityCollection.containsKey(nextId)) {
                if (identityCollection.isReserved(nextId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identityCollection.get(nextId) as NetSheetResponse.Item
                }
            } else {
                val __id = identityCollection.reserve()
                val item = NetSheetResponse.Item()
                identityCollection.put(__id, item)
                // A negative state means no value int was written, so reading one here would take
                // the next field's data instead.
                val nullableHighlightState: Int = `in`.readInt()
                val __highlightNullable: Boolean?
                if (nullableHighlightState < 0) {
                    __highlightNullable = null
                } else {
                    // Only an exact 1 becomes true; any other value read here gives false.
                    __highlightNullable = (`in`.readInt() == 1)
                }
                InjectionUtil.setField(NetSheetResponse.Item::class.java, item, "highlight", __highlightNullable)
                val nullableEmphasiseState: Int = `in`.readInt()
                val __emphasiseNullable: Boolean?
                if (nullableEmphasiseState < 0) {
                    __emphasiseNullable = null
                } else {
                    __emphasiseNullable = (`in`.readInt() == 1)
                }
                InjectionUtil.setField(NetSheetResponse.Item::class.java, item, "emphasise", __emphasiseNullable)
                InjectionUtil.setField(NetSheetResponse.Item::class.java, item, "name", `in`.readString())
                InjectionUtil.setField(NetSheetResponse.Item::class.java, item, "value", `in`.readString())
                // accent is last in the stream, so the item's encoding ends after its one or two
                // ints.
                val nullableAccentState: Int = `in`.readInt()
                val __accentNullable: Boolean?
                if (nullableAccentState < 0) {
                    __accentNullable = null
                } else {
                    __accentNullable = (`in`.readInt() == 1)
                }
                InjectionUtil.setField(NetSheetResponse.Item::class.java, item, "accent", __accentNullable)
                // Binding under the stream id lets a later repeat of this item in the same parcel
                // resolve to this same instance.
                identityCollection.put(nextId, item)
                item
            }
        }

        @JvmField val CREATOR: Parcelable.Creator<`NetSheetResponse$Item$$Parcelable`> = object : Parcelable.Creator<`NetSheetResponse$Item$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `NetSheetResponse$Item$$Parcelable` {
                // Unwrapping a lone Item starts a fresh IdentityCollection. Inside a Section read,
                // the shared one is passed instead.
                return `NetSheetResponse$Item$$Parcelable`(`NetSheetResponse$Item$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`NetSheetResponse$Item$$Parcelable`?> {
                return arrayOfNulls(i)
            }
        }
    }

}
