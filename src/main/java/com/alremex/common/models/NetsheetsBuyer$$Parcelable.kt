/*
 * Flattens a NetsheetsBuyer into an Android Parcel and rebuilds it, using the Parceler runtime's
 * wrapper pattern. The wrapper holds one buyer. writeToParcel and CREATOR each start a fresh
 * IdentityCollection and hand off to the static write and read, which walk every persisted field
 * in one fixed sequence. Fields are reached either through InjectionUtil reflection, naming the
 * class that declares them, or through the buyer's own properties. Nested values go to the
 * matching CalculatorField, Expense and CALC_TYPE wrappers, which share the same
 * IdentityCollection. The parcel carries no field names, so read must consume values in exactly
 * the order write produced them.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Wraps a single buyer so it can be passed where Android expects a Parcelable; getParcel returns
 * that same instance.
 */
class `NetsheetsBuyer$$Parcelable`(
    private var buyer: NetsheetsBuyer
) : Parcelable, ParcelWrapper<NetsheetsBuyer> {

    /**
     * Each top-level write gets its own IdentityCollection, so shared-reference tracking covers
     * only objects reached from this buyer during this call.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(buyer, dest, flags, IdentityCollection())
    }

    /**
     * Zero declares no special contents such as file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun getParcel(): NetsheetsBuyer = buyer

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`NetsheetsBuyer$$Parcelable`> =
            object : Parcelable.Creator<`NetsheetsBuyer$$Parcelable`> {
            // Mirrors writeToParcel with a new IdentityCollection per top-level read, so ids from
            // one parcel never resolve to objects from another.
            override fun createFromParcel(parcel: Parcel): `NetsheetsBuyer$$Parcelable` {
                return `NetsheetsBuyer$$Parcelable`(
                    read(parcel, IdentityCollection())
                )
            }

            // Returns an array of nulls of the requested size, as the Parcelable.Creator contract
            // allows for typed array allocation.
            override fun newArray(size: Int): Array<`NetsheetsBuyer$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Writes the buyer's identity key and, the first time the buyer is seen in this
         * IdentityCollection, all of its fields. Nested wrappers receive the same collection, so
         * an object referenced from several fields is written in full once and afterwards only as
         * its key. Field order here is a contract with read: adding, removing or reordering a line
         * requires the identical change in read.
         */
        @JvmStatic
        fun write(brBuyer: NetsheetsBuyer, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // getKey gives -1 for an object not yet recorded in this collection.
            val brBuyerId = identityCollection.getKey(brBuyer)
            // Already written: emitting only the existing key lets read return the instance it
            // built earlier instead of a copy, and stops endless recursion if the buyer is
            // reachable from one of its own fields.
            if (brBuyerId != -1) {
                parcel.writeInt(brBuyerId)
            } else {
                // put records the buyer before any field is written, so a nested reference back to
                // it takes the branch above.
                val id = identityCollection.put(brBuyer)
                parcel.writeInt(id)
                // Reflective access by field name: the string must match a field declared on
                // NetsheetsBuyer, and a rename there still compiles but fails only at runtime. The
                // cast is to a nullable type, so a missing field value is handed to the
                // CalculatorField writer as null.
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        NetsheetsBuyer::class.java,
                        brBuyer,
                        "creditFromSellerDescription"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        NetsheetsBuyer::class.java,
                        brBuyer,
                        "creditFromSellerAmount"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                // From here the declaring class given to getField is AbstractNetsheetsBuyer.
                // Reflection looks the name up on that exact class, so moving a field between
                // parent and subclass means changing this argument here and the matching one in
                // read.
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "interestRate"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "titleSettlementFee"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "recordingFees"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "titleExaminationFee"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "loanAmount"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "armEndorsement"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "cashToOrFromBuyer"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "brokerRetainCommission"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "earnestMoney"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "creditReport"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "floodDetermination"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "lessEstimatedCredits"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "mortgageLength"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "loanOriginationFee"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "mortgageRegistrationTax"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "downPayment"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "hoaMoveInOrTransferFees"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "estimatedBuyingExpenses"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "sellerPaidClosingCosts"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "taxServiceFee"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "ownersPolicy"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "appraisalFee"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        AbstractNetsheetsBuyer::class.java,
                        brBuyer,
                        "lendersPolicy"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                // This field and the following reflective ones are looked up on Netsheet rather
                // than AbstractNetsheetsBuyer.
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        Netsheet::class.java,
                        brBuyer,
                        "escrowCompany"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )

                // The boolean is stored as an int, 1 for true and 0 for false; read treats only 1
                // as true.
                parcel.writeInt(
                    if (InjectionUtil.getField(
                        Boolean::class.javaPrimitiveType,
                        Netsheet::class.java,
                        brBuyer,
                        "isDetailed"
                    ) as Boolean
                    ) 1 else 0
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        Netsheet::class.java,
                        brBuyer,
                        "saleType"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        Netsheet::class.java,
                        brBuyer,
                        "escrowCity"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(
                        CalculatorField::class.java,
                        Netsheet::class.java,
                        brBuyer,
                        "escrowCost"
                    ) as CalculatorField?, parcel, flags, identityCollection
                )
                // The county goes through Android's own Parcelable mechanism instead of a Parceler
                // wrapper, so it is not tracked in the IdentityCollection, and flags are passed on
                // to it.
                parcel.writeParcelable(
                    InjectionUtil.getField(
                        County::class.java,
                        Netsheet::class.java,
                        brBuyer,
                        "escrowCounty"
                    ), flags
                )
                // Fields reachable as properties of NetsheetsBuyer are read directly instead of by
                // reflection; their interleaving with reflective fields such as fileName must
                // still match read.
                `CalculatorField$$Parcelable`.write(brBuyer.zip, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.homeWarranty, parcel, flags, identityCollection)
                // fileName goes out through writeString as a possibly null String.
                parcel.writeString(
                    InjectionUtil.getField(
                        String::class.java,
                        CalculatorsCommon::class.java,
                        brBuyer,
                        "fileName"
                    ) as String?
                )
                `CalculatorField$$Parcelable`.write(brBuyer.nameTwo, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.city, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.addressLineOne, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.stateDeedTaxRate, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.additionalExpensesAmount, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.purchasePrice, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.closingDate, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.closingFee, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.conservationFee, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.addressLineTwo, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.mortgageRegistrationTaxRate, parcel, flags, identityCollection)

                val cCAdditionalExpenses = brBuyer.additionalExpenses
                // Null and empty lists stay distinct: null writes -1, while an empty list writes 0
                // with no elements after it.
                if (null == cCAdditionalExpenses) {
                    parcel.writeInt(-1)
                } else {
                    // A length prefix is followed by one Expense record per element, e.g. three
                    // expenses write 3 and then three nested records.
                    parcel.writeInt(cCAdditionalExpenses.size)
                    for (additionalExpense in cCAdditionalExpenses) {
                        `CalculatorsCommon$Expense$$Parcelable`.write(additionalExpense, parcel, flags, identityCollection)
                    }
                }
                // stateIndex, and countyIndex at the end, travel as bare ints in the same slots
                // read uses.
                parcel.writeInt(brBuyer.stateIndex)
                // calcType goes to its own wrapper with the shared collection.
                `CALC_TYPE$$Parcelable`.write(brBuyer.calcType, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.specialAssessmentsPending, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.nameOne, parcel, flags, identityCollection)
                `CalculatorField$$Parcelable`.write(brBuyer.duesPayableAtClosing, parcel, flags, identityCollection)
                // propertyTax uses the ComboField wrapper, so read must call the matching
                // ComboField reader at this same position.
                `CalculatorField$ComboField$$Parcelable`.write(brBuyer.propertyTax, parcel, flags, identityCollection)
                parcel.writeInt(brBuyer.countyIndex)
            }
        }

        /**
         * Reverses write. It reads the identity key and, for a key seen earlier in this parcel,
         * returns the instance already built. Otherwise it creates an empty buyer and fills each
         * field in write's order.
         */
        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): NetsheetsBuyer {
            // This is the key write emitted, either a fresh id or a back-reference.
            val brBuyerId = parcel.readInt()
            val buyer: NetsheetsBuyer
            // A known key means this buyer was already read, or is being read, earlier in the same
            // parcel.
            if (identityCollection.containsKey(brBuyerId)) {
                // A key that is reserved but still has no instance means an object is needed
                // before it could be created, so reading stops with an exception.
                if (identityCollection.isReserved(brBuyerId)) {
                    throw ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization "
                                + "cannot continue.  This error is most likely due to using "
                                + "@ParcelConstructor or @ParcelFactory."
                    )
                }
                // Returning the stored object preserves reference identity, e.g. two fields that
                // pointed at one buyer still point at one buyer.
                val instance = identityCollection.get<Any>(brBuyerId)
                buyer = instance as NetsheetsBuyer
            } else {
                // reserve allocates a slot before the object exists; put fills it right after
                // construction so nested reads that refer back to this buyer find it.
                val id = identityCollection.reserve()
                // Uses the no-argument constructor of NetsheetsBuyer; every persisted field is
                // then overwritten from the parcel.
                buyer = NetsheetsBuyer()
                identityCollection.put(id, buyer)

                // setField assigns by name on the given declaring class, which must be the same
                // class write used for that field.
                InjectionUtil.setField(NetsheetsBuyer::class.java, buyer, "creditFromSellerDescription", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(NetsheetsBuyer::class.java, buyer, "creditFromSellerAmount", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "interestRate", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "titleSettlementFee", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "recordingFees", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "titleExaminationFee", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "loanAmount", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "armEndorsement", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "cashToOrFromBuyer", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "brokerRetainCommission", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "earnestMoney", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "creditReport", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "floodDetermination", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "lessEstimatedCredits", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "mortgageLength", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "loanOriginationFee", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "mortgageRegistrationTax", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "downPayment", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "hoaMoveInOrTransferFees", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "estimatedBuyingExpenses", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "sellerPaidClosingCosts", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "taxServiceFee", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "ownersPolicy", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "appraisalFee", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(AbstractNetsheetsBuyer::class.java, buyer, "lendersPolicy", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(Netsheet::class.java, buyer, "escrowCompany", `CalculatorField$$Parcelable`.read(parcel, identityCollection))

                // Only 1 maps to true; any other int gives false.
                InjectionUtil.setField(Netsheet::class.java, buyer, "isDetailed", parcel.readInt() == 1)
                InjectionUtil.setField(Netsheet::class.java, buyer, "saleType", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(Netsheet::class.java, buyer, "escrowCity", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(Netsheet::class.java, buyer, "escrowCost", `CalculatorField$$Parcelable`.read(parcel, identityCollection))
                // This wrapper's class loader is passed so the County class can be resolved;
                // readParcelable yields null when a null was written.
                InjectionUtil.setField(Netsheet::class.java, buyer, "escrowCounty", parcel.readParcelable<County>(`NetsheetsBuyer$$Parcelable`::class.java.classLoader))
                buyer.zip = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.homeWarranty = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                // readString pairs with writeString in write and may yield null.
                InjectionUtil.setField(CalculatorsCommon::class.java, buyer, "fileName", parcel.readString())
                buyer.nameTwo = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.city = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.addressLineOne = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.stateDeedTaxRate = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.additionalExpensesAmount = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.purchasePrice = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.closingDate = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.closingFee = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.conservationFee = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.addressLineTwo = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.mortgageRegistrationTaxRate = `CalculatorField$$Parcelable`.read(parcel, identityCollection)

                // A negative length is how write encodes a null list.
                val cCAdditionalExpensesLength = parcel.readInt()
                if (cCAdditionalExpensesLength < 0) {
                    buyer.additionalExpenses = null
                } else {
                    // Capacity is presized to the count. Each element goes through the Expense
                    // wrapper with the shared collection, so an Expense seen earlier in the parcel
                    // comes back as the same object.
                    val cCAdditionalExpenses = ArrayList<CalculatorsCommon.Expense>(cCAdditionalExpensesLength)
                    for (i in 0 until cCAdditionalExpensesLength) {
                        cCAdditionalExpenses.add(`CalculatorsCommon$Expense$$Parcelable`.read(parcel, identityCollection))
                    }
                    buyer.additionalExpenses = cCAdditionalExpenses
                }
                buyer.stateIndex = parcel.readInt()
                buyer.calcType = `CALC_TYPE$$Parcelable`.read(parcel, identityCollection)
                buyer.specialAssessmentsPending = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.nameOne = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.duesPayableAtClosing = `CalculatorField$$Parcelable`.read(parcel, identityCollection)
                buyer.propertyTax = `CalculatorField$ComboField$$Parcelable`.read(parcel, identityCollection)
                buyer.countyIndex = parcel.readInt()

                // Also maps the id read from the parcel to this buyer, so later back-references
                // using that id resolve to it.
                identityCollection.put(brBuyerId, buyer)
                return buyer
            }
            // Reached only for a back-reference, returning the instance found in the collection.
            return buyer
        }

    }

}
