/*
 * Parcels a NetSheetResponse.Section as its subtitle, its title, and then its items, handing each
 * item to the Item wrapper. The section's IdentityCollection id comes first. The item list is
 * stored as a count followed by that many item blocks, or -1 when the list is null, and read takes
 * the same values in the same order. Report calls these methods once per section with its shared
 * collection.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `NetSheetResponse$Section$$Parcelable`(private var section: NetSheetResponse.Section?): Parcelable, ParcelWrapper<NetSheetResponse.Section> {

    override fun getParcel(): NetSheetResponse.Section? {
        return section
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        `NetSheetResponse$Section$$Parcelable`.write(section, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(`object`: NetSheetResponse.Section?, out: Parcel, flags: Int, identityCollection: IdentityCollection) {
            var __nextId = identityCollection.getKey(`object`)
            // A section already written in this pass emits only its id, with no strings or items
            // after it.
            if (__nextId != -1) {
                out.writeInt(__nextId)
            } else {
                __nextId = identityCollection.put(`object`)
                out.writeInt(__nextId)
                // subtitle precedes title here, the reverse of the class's declaration order, and
                // read follows this order.
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Section::class.java, `object`, "subtitle"))
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Section::class.java, `object`, "title"))
                // Example: three items give the count 3 followed by three Item blocks, each
                // beginning with its own id.
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<NetSheetResponse.Item>>(), NetSheetResponse.Section::class.java, `object`, "items") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<NetSheetResponse.Item>>(), NetSheetResponse.Section::class.java, `object`, "items").size)
                    for (`__item` in InjectionUtil.getField(InjectionUtil.GenericType<List<NetSheetResponse.Item>>(), NetSheetResponse.Section::class.java, `object`, "items")) {
                        `NetSheetResponse$Item$$Parcelable`.write(`__item`, out, flags, identityCollection)
                    }
                }
            }
        }

        @JvmStatic
        fun read(`in`: Parcel, identityCollection: IdentityCollection): NetSheetResponse.Section {
            val nextId = `in`.readInt()
            return if (identityCollection.containsKey(nextId)) {
                if (identityCollection.isReserved(nextId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identityCollection.get(nextId) as NetSheetResponse.Section
                }
            } else {
                val __id = identityCollection.reserve()
                val section = NetSheetResponse.Section()
                identityCollection.put(__id, section)
                InjectionUtil.setField(NetSheetResponse.Section::class.java, section, "subtitle", `in`.readString())
                InjectionUtil.setField(NetSheetResponse.Section::class.java, section, "title", `in`.readString())
                // A negative count becomes a null item list. A zero count gives an empty list,
                // since 0..-1 is an empty range.
                val __itemsLength: Int = `in`.readInt()
                val __itemsConcreteList: List<NetSheetResponse.Item>?
                if (__itemsLength < 0) {
                    __itemsConcreteList = null
                } else {
                    __itemsConcreteList = java.util.ArrayList(__itemsLength)
                    for (__itemsLengthIndex in 0..__itemsLength - 1) {
                        // Item.read is given this collection, so an item repeated within or across
                        // sections comes back as the same instance.
                        __itemsConcreteList!!.add(`NetSheetResponse$Item$$Parcelable`.read(`in`, identityCollection))
                    }
                }
                InjectionUtil.setField(NetSheetResponse.Section::class.java, section, "items", __itemsConcreteList)
                // Binding under nextId after the items are read lets later back-references to this
                // section in the stream resolve.
                identityCollection.put(nextId, section)
                section
            }
        }

        @JvmField val CREATOR: Parcelable.Creator<`NetSheetResponse$Section$$Parcelable`> = object : Parcelable.Creator<`NetSheetResponse$Section$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `NetSheetResponse$Section$$Parcelable` {
                // Unparcelling a Section on its own uses a new collection, so its ids are
                // unrelated to those of a wider NetSheetResponse parcel.
                return `NetSheetResponse$Section$$Parcelable`(`NetSheetResponse$Section$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`NetSheetResponse$Section$$Parcelable`?> {
                return arrayOfNulls(i)
            }
        }
    }

}
