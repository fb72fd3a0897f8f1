/*
 * Lets a Property.TransactionHistory cross an Android Parcel by copying its twenty-two string
 * fields, which are fetched and set by name through Parceler's InjectionUtil. The Parcelable entry
 * points, writeToParcel and the CREATOR, only start a fresh IdentityCollection and delegate to the
 * static write and read. Those methods take the collection as a parameter, so one collection can
 * be shared across nested writes or reads. On write, each instance is preceded by its identity
 * int, and its fields are emitted only the first time that collection sees it. On read, the same
 * int either returns an object already rebuilt or triggers building a new one. The write and read
 * field lists are a positional contract and must stay in identical order.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * getParcel hands back the same wrapped instance given to the constructor. The wrapper adds no
 * state of its own beyond that reference.
 */
open class `Property$TransactionHistory$$Parcelable` constructor(private val transactionHistory: Property.TransactionHistory) : Parcelable, ParcelWrapper<Property.TransactionHistory> {
    override fun getParcel(): Property.TransactionHistory {
        return transactionHistory
    }

    override fun describeContents(): Int {
        // No file descriptors are written, so zero is reported.
        return 0;
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(transactionHistory, parcel, flags, IdentityCollection())
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<`Property$TransactionHistory$$Parcelable`> = object : Parcelable.Creator<`Property$TransactionHistory$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Property$TransactionHistory$$Parcelable` {
                // Each top-level unmarshal uses its own IdentityCollection, so identity numbers
                // from one parcel never resolve to objects from another.
                return `Property$TransactionHistory$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Property$TransactionHistory$$Parcelable`?> {
                // Returns an array of the requested size with every slot null, for the caller to
                // fill.
                return arrayOfNulls<`Property$TransactionHistory$$Parcelable`>(size)
            }
        }

        @JvmStatic
        fun write(`object`: Property.TransactionHistory, parcel: Parcel, flags: Int, collection: IdentityCollection): Unit {
            // -1 from getKey means this instance is new to the collection. Any other value is the
            // key it was stored under, and only that int is written, which keeps repeated
            // references small and preserves their sharing.
            val identity = collection.getKey(`object`)
            if (identity != -1) {
                parcel.writeInt(identity)
            } else {
                // put assigns the key that read will later see first. Example: a fresh instance
                // stored as 2 produces the int 2 followed by 22 strings. A repeat of it produces
                // just 2.
                val identity = collection.put(`object`)
                parcel.writeInt(identity)
                // All values are read by field name via reflection, so a renamed or retyped field
                // in Property.TransactionHistory fails only at runtime. Null fields round-trip as
                // null through writeString and readString.
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "buyerVesting"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "mortgageDoc"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "trusteeName"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "firstTd"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "documentType"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "documentNumber"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "sellerName"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "recordingDate"))
                // The field named type sits ninth here, and read must set type ninth as well.
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "type"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "buyerName"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "loanAmount"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "minBidAmount"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "trustorNames"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "auctionDateTime"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "typeOfSale"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "beneficiaryName"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "price"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "auctionLocation"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "loanDate"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "cmtIdentifier"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "loanDoc"))
                // tsNum is the last value written, so anything appended after it must also be
                // appended after tsNum in read.
                parcel.writeString(InjectionUtil.getField(String::class.java, Property.TransactionHistory::class.java, `object`, "tsNum"))
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, collection: IdentityCollection): Property.TransactionHistory {
            // This int is always the first thing read for an instance and matches the identity
            // written by write.
            val identity = parcel.readInt()
            if (collection.containsKey(identity)) {
                if (!collection.isReserved(identity)) {
                    // A known, non-reserved key means the instance was fully rebuilt earlier in
                    // this parcel, so the same object is returned instead of a copy.
                    return collection.get(identity) as Property.TransactionHistory
                } else {
                    // A reserved key is still mid-construction higher up the stack; returning it
                    // would expose an incomplete object, so reading stops with an exception.
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
            } else {
                // The slot is reserved and filled with the empty instance before any field reads,
                // so the collection already tracks the object while its strings are consumed.
                val reservation = collection.reserve()
                val TransactionHistory = Property.TransactionHistory()
                collection.put(reservation, TransactionHistory)
                // The order of these readString calls must mirror write exactly. Reading one field
                // too few or too many misaligns every later field and anything read from the
                // parcel after this object.
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "buyerVesting", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "mortgageDoc", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "trusteeName", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "firstTd", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "documentType", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "documentNumber", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "sellerName", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "recordingDate", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "type", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "buyerName", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "loanAmount", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "minBidAmount", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "trustorNames", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "auctionDateTime", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "typeOfSale", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "beneficiaryName", parcel.readString())
                // price, like every other field here, is carried as a string, so no numeric
                // parsing or validation happens in this class.
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "price", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "auctionLocation", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "loanDate", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "cmtIdentifier", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "loanDoc", parcel.readString())
                InjectionUtil.setField(Property.TransactionHistory::class.java, TransactionHistory, "tsNum", parcel.readString())
                // Records the finished instance under the identity from the parcel, so any later
                // occurrence of that int in the same read resolves to this object.
                collection.put(identity, TransactionHistory)
                return TransactionHistory
            }
        }
    }
}
