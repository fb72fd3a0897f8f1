/*
 * Converts a Property, together with its nested neighbors, area sales, transaction history,
 * comparable sales and locations, to and from an Android Parcel using Parceler's reflection
 * helpers. writeToParcel hands the wrapped Property to write with a fresh IdentityCollection, and
 * CREATOR.createFromParcel calls read with another fresh one, so key sharing only spans a single
 * parcel operation. Both methods first handle an int identity key, then walk the fields in one
 * fixed order through InjectionUtil, passing nested objects to their own Parcelable companions
 * with the same IdentityCollection. The parcel carries no field names, so read and write must stay
 * in lockstep: a change of order or type on one side shifts every later value on the other.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable

import com.alremex.common.utils.services.AbstractWebServiceBody

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Holds a possibly null Property so it can travel wherever a Parcelable is required; the wrapped
 * object is only replaced by constructing a new wrapper.
 */
class `Property$$Parcelable`(private var property: Property?) : Parcelable, ParcelWrapper<Property>  {

    /**
     * Returns the instance given to the constructor, or the one rebuilt by CREATOR; a null
     * property stays null.
     */
    override fun getParcel(): Property? {
        return property
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`Property$$Parcelable`> = object : Parcelable.Creator<`Property$$Parcelable`> {

            // Each call reads with a new IdentityCollection, so the keys found in the parcel must
            // come from a single write pass started in writeToParcel.
            override fun createFromParcel(parcel: Parcel) : `Property$$Parcelable` {
                return `Property$$Parcelable`(read(parcel, IdentityCollection()))
            }

            // The array starts filled with nulls; the caller fills in the elements.
            override fun newArray(size: Int): Array<`Property$$Parcelable`?> {
                return arrayOfNulls(size)
            }

        }

        /**
         * Reads one Property record at the parcel's current position. It returns either a newly
         * built instance or, when the leading key was already seen in this pass, the instance
         * built earlier for it. A back-reference consumes only the key int, while a new record
         * consumes every field and all nested records.
         */
        @JvmStatic
        fun read(parcel: Parcel,identityMap: IdentityCollection): Property {
            // The first int is the key that write assigned; for an object it had already written,
            // write emits only this int.
            val __parcelable_id:Int = parcel.readInt()
            var __instance:Property? = null
            if(identityMap.containsKey(__parcelable_id)) {
                // A key that is known but only reserved is treated as an instance loop, and
                // deserialization ends with this exception instead of returning an unfinished
                // object.
                if(identityMap.isReserved(__parcelable_id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
                } else {
                    // Back-reference case: the earlier object is returned as is and no fields are
                    // read, mirroring write, which emitted only the key.
                    return identityMap.get<Any>(__parcelable_id) as Property
                }
            } else {
                // The new instance is stored under a reserved key before any field is read, and
                // then again under the parcel's key once all fields are set.
                val __reservation = identityMap.reserve()
                __instance = Property()
                identityMap.put(__reservation,__instance)
            }
            // Fields are set by name through reflection, so renaming a field in Property without
            // changing this string breaks reading. A null string written by write comes back as
            // null and is stored as is.
            InjectionUtil.setField(Property::class.java,__instance,"documentNumber",parcel.readString())
            // Nullable Boolean layout: a marker int of -1 means null; otherwise a second int
            // follows and only 1 counts as true. For example, true arrives as 1,1, false as 1,0
            // and null as the single int -1.
            var dataRestrictedByState_c:Int = parcel.readInt()
            var dataRestrictedByState_z:Boolean? = null
            // Any marker other than -1 means a value follows, and write only ever emits 1 here.
            if(dataRestrictedByState_c > -1) {
                dataRestrictedByState_z = parcel.readInt() == 1
            }
            InjectionUtil.setField(Property::class.java,__instance,"dataRestrictedByState",dataRestrictedByState_z)
            InjectionUtil.setField(Property::class.java,__instance,"buildingArea",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"transferDate",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"yearBuilt",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"legalDescription",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"comparablesMapData",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"comparablesMapEncoding",parcel.readString())
            // Lists are a count followed by that many nested records, with -1 meaning null. The
            // element reader gets the same identityMap, so its keys resolve against everything
            // already read in this parcel.
            var neighbors_c:Int = parcel.readInt()
            var neighbors_z:MutableList<Property.Neighbor>? = null
            if(neighbors_c > -1) {
                neighbors_z = mutableListOf<Property.Neighbor>()
                // The range 0..neighbors_c-1 is empty for a count of 0, so an empty list comes
                // back as an empty list, not null; a count of 2 reads exactly two Neighbor
                // records.
                for(i2 in 0..neighbors_c-1) {
                    neighbors_z.add(`Property$Neighbor$$Parcelable`.read(parcel, identityMap));
                }
            }
            InjectionUtil.setField(Property::class.java,__instance,"neighbors",neighbors_z)
            InjectionUtil.setField(Property::class.java,__instance,"zoning",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"state",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"mailingState",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"apn",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"longitude",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"zip",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"mailingZip4",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"secondaryOwnerName",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"restrictForeclosure",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"pool",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"fips",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"garageSlots",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"foreclosureStatus",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"totalRooms",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"bedrooms",parcel.readString())
            // areaSales gets no count or marker from this class; its whole encoding is left to the
            // AreaSales companion's read, which must match that companion's write.
            InjectionUtil.setField(Property::class.java,__instance,"areaSales",`Property$AreaSales$$Parcelable`.read(parcel, identityMap))
            InjectionUtil.setField(Property::class.java,__instance,"mapEncoding",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"useCode",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"unit",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"comparablesMapType",parcel.readString())
            // Same count-then-records layout as neighbors, in the slot write uses between
            // comparablesMapType and mailingUnitType.
            var transactionHistory_c:Int = parcel.readInt()
            var transactionHistory_z:MutableList<Property.TransactionHistory>? = null
            if(transactionHistory_c > -1) {
                transactionHistory_z = mutableListOf<Property.TransactionHistory>()
                for(i2 in 0..transactionHistory_c-1) {
                    transactionHistory_z.add(`Property$TransactionHistory$$Parcelable`.read(parcel, identityMap));
                }
            }
            InjectionUtil.setField(Property::class.java,__instance,"transactionHistory",transactionHistory_z)
            InjectionUtil.setField(Property::class.java,__instance,"mailingUnitType",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"taxAmount",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"basement",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"city",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"latitude",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"sellerName",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"mailingZip",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"fireplace",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"unitType",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"numUnits",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"mailingUnit",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"cityMuniTwp",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"siteZip4",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"primaryOwnerName",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"assessedValue",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"salePrice",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"mailingCity",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"marketValue",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"mapType",parcel.readString())
            // Comparable sales sit between mapType and mapData, with the same count-then-records
            // layout.
            var comparableSales_c:Int = parcel.readInt()
            var comparableSales_z:MutableList<Property.ComparableSale>? = null
            if(comparableSales_c > -1) {
                comparableSales_z = mutableListOf<Property.ComparableSale>()
                for(i2 in 0..comparableSales_c-1) {
                    comparableSales_z.add(`Property$ComparableSale$$Parcelable`.read(parcel, identityMap));
                }
            }
            InjectionUtil.setField(Property::class.java,__instance,"comparableSales",comparableSales_z)
            InjectionUtil.setField(Property::class.java,__instance,"mapData",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"baths",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"lotArea",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"streetAddress",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"mailingAddress",parcel.readString())
            InjectionUtil.setField(Property::class.java,__instance,"garageType",parcel.readString())
            // locations is the last list, between garageType and lotSizeUnits.
            var locations_c:Int = parcel.readInt()
            var locations_z:MutableList<Property.PropertyLocation>? = null
            if(locations_c > -1) {
                locations_z = mutableListOf<Property.PropertyLocation>()
                for(i2 in 0..locations_c-1) {
                    locations_z.add(`Property$PropertyLocation$$Parcelable`.read(parcel, identityMap));
                }
            }
            InjectionUtil.setField(Property::class.java,__instance,"locations",locations_z)
            InjectionUtil.setField(Property::class.java,__instance,"lotSizeUnits",parcel.readString())
            // These last three strings are inherited, so they are set through
            // AbstractWebServiceBody as the declaring class; they are read last because write
            // emits them last.
            InjectionUtil.setField(AbstractWebServiceBody::class.java,__instance,"type",parcel.readString())
            InjectionUtil.setField(AbstractWebServiceBody::class.java,__instance,"status",parcel.readString())
            InjectionUtil.setField(AbstractWebServiceBody::class.java,__instance,"statusCode",parcel.readString())
            // Stores the finished instance under the key read from the parcel, so a later record
            // carrying that key returns this object without reading any fields.
            identityMap.put(__parcelable_id,__instance)
            return __instance
        }

        /**
         * Appends obj to the parcel, either as its existing key alone or as a new key followed by
         * every field in the order read expects. The same identityMap must be used for the whole
         * pass, because a fresh map would write a shared object in full more than once.
         */
        @JvmStatic
        fun write(obj:Property?,parcel:Parcel, flags:Int, identityMap:IdentityCollection ) {
            // An instance that was already written is only referenced by its key
            val __parcel_id:Int = identityMap.getKey(obj)
            // getKey returns -1 when obj has not yet been written in this pass.
            if(__parcel_id != -1) {
                parcel.writeInt(__parcel_id)
            } else {
                val __instance = obj
                // put registers obj and returns its new key, which goes before the fields because
                // read takes the key first.
                parcel.writeInt(identityMap.put(__instance))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "documentNumber"))
                // javaObjectType fetches the field as a boxed Boolean, so null stays distinct from
                // false and can be given its own -1 marker.
                var dataRestrictedByState_z:Boolean? = InjectionUtil.getField(Boolean::class.javaObjectType, Property::class.java, __instance, "dataRestrictedByState")
                if(dataRestrictedByState_z == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    parcel.writeInt(if(dataRestrictedByState_z) 1 else 0)
                }
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "buildingArea"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "transferDate"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "yearBuilt"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "legalDescription"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "comparablesMapData"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "comparablesMapEncoding"))
                // A null list writes only -1. Otherwise the size goes first and then each element
                // through the Neighbor writer, with the same flags and identityMap.
                var neighbors_z:MutableList<Property.Neighbor>? = InjectionUtil.getField(InjectionUtil.GenericType<MutableList<Property.Neighbor>>(), Property::class.java, __instance, "neighbors")
                if(neighbors_z == null) {
                    parcel.writeInt(-1)
                } else {
                    // The size is written before the elements so read knows how many records
                    // follow, which means the list must not change while it is being written.
                    parcel.writeInt(neighbors_z.size)
                    for(neighbors in neighbors_z) {
                        `Property$Neighbor$$Parcelable`.write(neighbors,parcel, flags, identityMap)
                    }
                }
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "zoning"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "state"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "mailingState"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "apn"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "longitude"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "zip"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "mailingZip4"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "secondaryOwnerName"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "restrictForeclosure"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "pool"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "fips"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "garageSlots"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "foreclosureStatus"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "totalRooms"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "bedrooms"))
                // areaSales goes to its own writer even when null; how null is encoded is up to
                // that writer and its read counterpart.
                `Property$AreaSales$$Parcelable`.write(InjectionUtil.getField(Property.AreaSales::class.java, Property::class.java, __instance, "areaSales"),parcel, flags, identityMap)
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "mapEncoding"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "useCode"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "unit"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "comparablesMapType"))
                // Written between comparablesMapType and mailingUnitType, the slot read expects
                // for transaction history.
                var transactionHistory_z:MutableList<Property.TransactionHistory>? = InjectionUtil.getField(InjectionUtil.GenericType<MutableList<Property.TransactionHistory>>(), Property::class.java, __instance, "transactionHistory")
                if(transactionHistory_z == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(transactionHistory_z.size)
                    for(transactionHistory in transactionHistory_z) {
                        `Property$TransactionHistory$$Parcelable`.write(transactionHistory,parcel, flags, identityMap)
                    }
                }
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "mailingUnitType"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "taxAmount"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "basement"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "city"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "latitude"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "sellerName"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "mailingZip"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "fireplace"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "unitType"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "numUnits"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "mailingUnit"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "cityMuniTwp"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "siteZip4"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "primaryOwnerName"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "assessedValue"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "salePrice"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "mailingCity"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "marketValue"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "mapType"))
                // Comparable sales follow mapType, matching the read order.
                var comparableSales_z:MutableList<Property.ComparableSale>? = InjectionUtil.getField(InjectionUtil.GenericType<MutableList<Property.ComparableSale>>(), Property::class.java, __instance, "comparableSales")
                if(comparableSales_z == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(comparableSales_z.size)
                    for(comparableSales in comparableSales_z) {
                        `Property$ComparableSale$$Parcelable`.write(comparableSales,parcel, flags, identityMap)
                    }
                }
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "mapData"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "baths"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "lotArea"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "streetAddress"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "mailingAddress"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "garageType"))
                // locations is the last nested list. Moving any list relative to the strings
                // around it must be mirrored in read, or every later field is misread.
                var locations_z:MutableList<Property.PropertyLocation>? = InjectionUtil.getField(InjectionUtil.GenericType<MutableList<Property.PropertyLocation>>(), Property::class.java, __instance, "locations")
                if(locations_z == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(locations_z.size)
                    for(locations in locations_z) {
                        `Property$PropertyLocation$$Parcelable`.write(locations,parcel, flags, identityMap)
                    }
                }
                parcel.writeString(InjectionUtil.getField(String::class.java, Property::class.java, __instance, "lotSizeUnits"))
                // The inherited fields come last, addressed through AbstractWebServiceBody as the
                // declaring class, matching the final three reads.
                parcel.writeString(InjectionUtil.getField(String::class.java, AbstractWebServiceBody::class.java, __instance, "type"))
                parcel.writeString(InjectionUtil.getField(String::class.java, AbstractWebServiceBody::class.java, __instance, "status"))
                parcel.writeString(InjectionUtil.getField(String::class.java, AbstractWebServiceBody::class.java, __instance, "statusCode"))
            }
        }
    }

    /**
     * 0 means no special objects, such as file descriptors, are flagged in this parcel's contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Starts a fresh IdentityCollection for each call, so back-references only span this one
     * write; a null property is passed on to write unchanged.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(property, parcel, flags, IdentityCollection())
    }
}
