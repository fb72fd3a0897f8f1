/*
 * Moves a Property.AreaSales between an Android Parcel and memory through the Parceler library, so
 * the object can travel in an Intent or Bundle. The wrapper class holds one instance:
 * writeToParcel hands it to the companion's write, and the CREATOR's createFromParcel rebuilds one
 * with read and wraps it again. Both write and read key each object by an int from an
 * IdentityCollection, so an instance met twice in one pass is written once and after that only
 * referenced by its key. The 41 string fields are copied by reflection by name, and the two
 * methods must use the same field order.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Parcelable holder for one AreaSales instance; ParcelWrapper lets Parceler callers take the
 * wrapped value back out through getParcel.
 */
class `Property$AreaSales$$Parcelable`(private val areaSales: Property.AreaSales): Parcelable, ParcelWrapper<Property.AreaSales> {

    /**
     * Returns the instance given to the constructor, or the one rebuilt by createFromParcel.
     */
    override fun getParcel(): Property.AreaSales {
        return areaSales
    }

    /**
     * Zero means the parcel holds no file descriptors, which fits because only an int and strings
     * are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A fresh IdentityCollection per call means identity sharing only spans this one write; flags
     * are passed on, but write does not read them.
     */
    override fun writeToParcel(output: Parcel, flags: Int) {
        write(areaSales, output, flags, IdentityCollection())
    }

    companion object {

        /**
         * Rebuilds an AreaSales from the current parcel position by reading exactly what write
         * wrote: an int key, followed by the 41 strings only when that key was new to the writer.
         * Passing the same collection across several reads lets repeated keys resolve to one
         * shared instance instead of fresh copies.
         */
        @JvmStatic
        fun read(input: Parcel, identityCollection: IdentityCollection): Property.AreaSales {

            // The key always comes first in the stream, so it must be consumed before deciding
            // whether field data follows.
            val id = input.readInt()
            // A known key means write emitted only the key for this object, so no field strings
            // follow and the earlier instance is returned.
            if (identityCollection.containsKey(id)) {
                // A reserved slot belongs to an object that is still being filled in, so reaching
                // it again means a reference cycle back into an unfinished object; the read stops
                // with an exception rather than return a half-built value.
                if (identityCollection.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get(id) as Property.AreaSales
            }
            // The empty instance is registered before any field is read, so its slot exists in the
            // shared collection while the fields are being filled.
            val reserve = identityCollection.reserve()
            val output = Property.AreaSales()
            identityCollection.put(reserve, output)

            // Fields are set by reflection by name and must be read in exactly the order write
            // emits them, because a Parcel carries no field names. Swapping two lines here without
            // swapping them in write would silently put, say, the minNumBeds text into
            // minPricePerSqFt. A null written by writeString comes back as null.
            InjectionUtil.setField(Property.AreaSales::class.java, output, "minPricePerSqFt", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "minNumBeds", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "medianStories", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "medianDistance", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "subjectLivingArea", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "subjectTotalValue", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "maxYearBuilt", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "minLivingArea", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "type", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "medianValue", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "maxNumBaths", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "minDistance", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "minTotalValue", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "medianNumBaths", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "subjectPricePerSqFt", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "medianTotalValue", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "maxNumBeds", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "medianPricePerSqFt", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "medianLotSize", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "subjectLotSize", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "maxTotalValue", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "priceRangeMax", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "subjectStories", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "minNumBaths", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "minStories", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "maxLotSize", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "minLotSize", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "maxPricePerSqFt", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "maxStories", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "totalAreaSales", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "maxDistance", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "subjectNumBaths", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "subjectSalePrice", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "priceRangeMin", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "subjectNumBeds", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "minYearBuilt", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "subjectYearBuilt", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "medianLivingArea", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "medianYearBuilt", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "maxLivingArea", input.readString())
            InjectionUtil.setField(Property.AreaSales::class.java, output, "medianNumBeds", input.readString())

            // Stores the finished object under the key read from the stream, so a later read of
            // the same key with this collection returns this instance.
            identityCollection.put(id, output)

            return output
        }
        /**
         * Appends an AreaSales to the parcel. If the collection already holds this instance, only
         * its key is written; otherwise the instance is registered, its new key is written, and
         * then all 41 fields follow. Example: writing the same object twice with one collection
         * yields the key plus 41 strings, and then the key alone.
         */
        @JvmStatic
        fun write(input: Property.AreaSales, output: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // getKey gives -1 for an instance not yet in the collection, which selects the full
            // write below.
            val id = identityCollection.getKey(input)
            if (id != -1) {
                output.writeInt(id)
            } else {
                // Registering before the fields are written means any later reference to the same
                // instance in this pass is written as a bare key.
                val id = identityCollection.put(input)
                output.writeInt(id)
                // The order here defines the wire format that read depends on, so adding, removing
                // or moving a field needs the same change in read. Null fields are written as null
                // strings and survive the round trip.
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "minPricePerSqFt"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "minNumBeds"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "medianStories"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "medianDistance"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "subjectLivingArea"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "subjectTotalValue"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "maxYearBuilt"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "minLivingArea"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "type"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "medianValue"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "maxNumBaths"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "minDistance"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "minTotalValue"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "medianNumBaths"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "subjectPricePerSqFt"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "medianTotalValue"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "maxNumBeds"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "medianPricePerSqFt"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "medianLotSize"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "subjectLotSize"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "maxTotalValue"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "priceRangeMax"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "subjectStories"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "minNumBaths"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "minStories"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "maxLotSize"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "minLotSize"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "maxPricePerSqFt"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "maxStories"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "totalAreaSales"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "maxDistance"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "subjectNumBaths"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "subjectSalePrice"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "priceRangeMin"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "subjectNumBeds"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "minYearBuilt"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "subjectYearBuilt"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "medianLivingArea"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "medianYearBuilt"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "maxLivingArea"))
                output.writeString(InjectionUtil.getField<String>(String::class.java, Property.AreaSales::class.java, input, "medianNumBeds"))
            }
        }

        @JvmField
        @Suppress("unused")
        val CREATOR = object: Parcelable.Creator<`Property$AreaSales$$Parcelable`> {

            // Starts a fresh IdentityCollection, matching the fresh one writeToParcel uses, so
            // keys from one parcel are resolved only within that parcel.
            override fun createFromParcel(input: Parcel): `Property$AreaSales$$Parcelable` {
                return `Property$AreaSales$$Parcelable`(read(input, IdentityCollection()))
            }

            // Required by Parcelable.Creator for typed arrays; the slots start null and are filled
            // by the caller.
            override fun newArray(size: Int): Array<`Property$AreaSales$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

    }
}
