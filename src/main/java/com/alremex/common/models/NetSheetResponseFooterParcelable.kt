package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `NetSheetResponse$Footer$$Parcelable`(private var footer: NetSheetResponse.Footer?): Parcelable, ParcelWrapper<NetSheetResponse.Footer> {

    override fun getParcel(): NetSheetResponse.Footer? {
        return footer
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        `NetSheetResponse$Footer$$Parcelable`.write(footer, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(`object`: NetSheetResponse.Footer?, out: Parcel, flags: Int, identityCollection: IdentityCollection) {
            var __nextId = identityCollection.getKey(`object`)
            if (__nextId != -1) {
                out.writeInt(__nextId)
            } else {
                __nextId = identityCollection.put(`object`)
                out.writeInt(__nextId)
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Footer::class.java, `object`, "copyright"))
                // A null list is marked with length -1. An empty list writes 0 and no strings, so
                // read can tell the two apart.
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<String>>(), NetSheetResponse.Footer::class.java, `object`, "disclaimer") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<String>>(), NetSheetResponse.Footer::class.java, `object`, "disclaimer").size)
                    for (`__item` in InjectionUtil.getField(InjectionUtil.GenericType<List<String>>(), NetSheetResponse.Footer::class.java, `object`, "disclaimer")) {
                        out.writeString(`__item`)
                    }
                }
            }
        }

        @JvmStatic
        fun read(`in`: Parcel, identityCollection: IdentityCollection): NetSheetResponse.Footer {
            val nextId = `in`.readInt()
            return if (identityCollection.containsKey(nextId)) {
                if (identityCollection.isReserved(nextId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identityCollection.get(nextId) as NetSheetResponse.Footer
                }
            } else {
                val __id = identityCollection.reserve()
                val footer = NetSheetResponse.Footer()
                identityCollection.put(__id, footer)
                InjectionUtil.setField(NetSheetResponse.Footer::class.java, footer, "copyright", `in`.readString())
                // Any negative length is read back as a null list, not only -1.
                val __disclaimerLength: Int = `in`.readInt()
                val __disclaimerConcreteList: List<String>?
                if (__disclaimerLength < 0) {
                    __disclaimerConcreteList = null
                } else {
                    // The list is sized to the length read. The loop over 0 to length - 1 runs
                    // zero times when the length is 0, which leaves an empty list.
                    __disclaimerConcreteList = java.util.ArrayList(__disclaimerLength)
                    for (__disclaimerLengthIndex in 0..__disclaimerLength - 1) {
                        __disclaimerConcreteList!!.add(`in`.readString())
                    }
                }
                // The disclaimer is set by field name through InjectionUtil, so renaming the
                // Kotlin property needs the string changed in both read and write.
                InjectionUtil.setField(NetSheetResponse.Footer::class.java, footer, "disclaimer", __disclaimerConcreteList)
                // The footer is bound under the stream's id only after its fields are in place;
                // the reserved slot already held it during the read.
                identityCollection.put(nextId, footer)
                footer
            }
        }

        @JvmField val CREATOR: Parcelable.Creator<`NetSheetResponse$Footer$$Parcelable`> = object : Parcelable.Creator<`NetSheetResponse$Footer$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `NetSheetResponse$Footer$$Parcelable` {
                return `NetSheetResponse$Footer$$Parcelable`(`NetSheetResponse$Footer$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`NetSheetResponse$Footer$$Parcelable`?> {
                return arrayOfNulls(i)
            }
        }
    }

}
