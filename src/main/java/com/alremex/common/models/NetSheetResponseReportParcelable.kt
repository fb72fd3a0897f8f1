/*
 * Parcels a NetSheetResponse.Report: the subtitle strings, the title, and then the sections, each
 * section written by the Section wrapper. Lists are stored as a count followed by their elements,
 * with -1 for a null list. The IdentityCollection passed in from Body is shared down into every
 * section and item. read consumes the subtitle list, title and section list in that same order,
 * with the title sitting between the two lists.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `NetSheetResponse$Report$$Parcelable`(private var report: NetSheetResponse.Report?): Parcelable, ParcelWrapper<NetSheetResponse.Report> {

    override fun getParcel(): NetSheetResponse.Report? {
        return report
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        `NetSheetResponse$Report$$Parcelable`.write(report, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(`object`: NetSheetResponse.Report?, out: Parcel, flags: Int, identityCollection: IdentityCollection) {
            var __nextId = identityCollection.getKey(`object`)
            if (__nextId != -1) {
                out.writeInt(__nextId)
            } else {
                __nextId = identityCollection.put(`object`)
                out.writeInt(__nextId)
                // Subtitle is encoded first: for two lines the stream holds 2 and then both
                // strings. A null list writes only -1, and an empty one writes 0.
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<String>>(), NetSheetResponse.Report::class.java, `object`, "subtitle") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<String>>(), NetSheetResponse.Report::class.java, `object`, "subtitle").size)
                    for (`__item` in InjectionUtil.getField(InjectionUtil.GenericType<List<String>>(), NetSheetResponse.Report::class.java, `object`, "subtitle")) {
                        out.writeString(`__item`)
                    }
                }
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Report::class.java, `object`, "title"))
                // The count written here tells read how many Section blocks follow.
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<NetSheetResponse.Section>>(), NetSheetResponse.Report::class.java, `object`, "sections") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<NetSheetResponse.Section>>(), NetSheetResponse.Report::class.java, `object`, "sections").size)
                    for (`__item` in InjectionUtil.getField(InjectionUtil.GenericType<List<NetSheetResponse.Section>>(), NetSheetResponse.Report::class.java, `object`, "sections")) {
                        // Each section is written with the same collection, so a section object
                        // appearing twice in the list is encoded in full once and afterwards as
                        // its id only.
                        `NetSheetResponse$Section$$Parcelable`.write(`__item`, out, flags, identityCollection)
                    }
                }
            }
        }

        @JvmStatic
        fun read(`in`: Parcel, identityCollection: IdentityCollection): NetSheetResponse.Report {
            val nextId = `in`.readInt()
            return if (identityCollection.containsKey(nextId)) {
                if (identityCollection.isReserved(nextId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identityCollection.get(nextId) as NetSheetResponse.Report
                }
            } else {
                val __id = identityCollection.reserve()
                val report = NetSheetResponse.Report()
                identityCollection.put(__id, report)
                // A negative count gives a null subtitle list. A zero count gives an empty one,
                // because the loop over 0..-1 does not run.
                val __subtitleLength: Int = `in`.readInt()
                val __subtitleConcreteList: List<String>?
                if (__subtitleLength < 0) {
                    __subtitleConcreteList = null
                } else {
                    __subtitleConcreteList = java.util.ArrayList(__subtitleLength)
                    for (__subtitleLengthIndex in 0..__subtitleLength - 1) {
                        __subtitleConcreteList!!.add(`in`.readString())
                    }
                }
                InjectionUtil.setField(NetSheetResponse.Report::class.java, report, "subtitle", __subtitleConcreteList)
                // title is read here, after the subtitle list is fully consumed, matching its
                // place in write.
                InjectionUtil.setField(NetSheetResponse.Report::class.java, report, "title", `in`.readString())
                val __sectionsLength: Int = `in`.readInt()
                val __sectionsConcreteList: List<NetSheetResponse.Section>?
                if (__sectionsLength < 0) {
                    __sectionsConcreteList = null
                } else {
                    __sectionsConcreteList = java.util.ArrayList(__sectionsLength)
                    // Each iteration hands the stream to the Section reader, which in turn reads
                    // that section's items, so the whole nested block is consumed before the next
                    // section starts.
                    for (__sectionsLengthIndex in 0..__sectionsLength - 1) {
                        __sectionsConcreteList!!.add(`NetSheetResponse$Section$$Parcelable`.read(`in`, identityCollection))
                    }
                }
                // The sections list is attached only after all its entries are read, so during the
                // loop the report's sections field still holds its default value.
                InjectionUtil.setField(NetSheetResponse.Report::class.java, report, "sections", __sectionsConcreteList)
                identityCollection.put(nextId, report)
                report
            }
        }

        @JvmField val CREATOR: Parcelable.Creator<`NetSheetResponse$Report$$Parcelable`> = object : Parcelable.Creator<`NetSheetResponse$Report$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `NetSheetResponse$Report$$Parcelable` {
                return `NetSheetResponse$Report$$Parcelable`(`NetSheetResponse$Report$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`NetSheetResponse$Report$$Parcelable`?> {
                return arrayOfNulls(i)
            }
        }
    }

}
