/*
 * Writes a NetsheetsSeller into an Android Parcel and rebuilds it from one, in the wrapper form
 * Parceler uses for a @Parcel class. writeToParcel and createFromParcel each start a fresh
 * IdentityCollection and pass it to the static write and read. Each of these puts an instance id
 * first and then the fields in one fixed order, so a seller already seen in the same parcel is
 * stored once and afterwards only referenced by id. Fields reached by name go through
 * InjectionUtil reflection, and the rest go through property accessors. Any change to the order in
 * write must be copied exactly in read, or every later value comes from the wrong position.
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
 * Holds a seller that may be null. getParcel hands it back unchanged, and writeToParcel always
 * goes through the static write below.
 */
class `NetsheetsSeller$$Parcelable`(private val seller: NetsheetsSeller?) :
    Parcelable, ParcelWrapper<NetsheetsSeller> {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // A new IdentityCollection for each top-level write matches the new one that
        // createFromParcel builds. This way the writing and reading sides start from the same
        // identity state.
        write(seller, out, flags, IdentityCollection())
    }

    /**
     * Returns the seller passed to the constructor or rebuilt by createFromParcel, which can be
     * null.
     */
    override fun getParcel(): NetsheetsSeller? {
        return seller
    }

    /**
     * Returns no flags, meaning the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`NetsheetsSeller$$Parcelable`?> =
            object : Parcelable.Creator<`NetsheetsSeller$$Parcelable`?> {
                // read() is declared to return a non-null seller, so the null case is settled here
                // before delegating to it.
                override fun createFromParcel(parcel: Parcel): `NetsheetsSeller$$Parcelable` {
                    val ids = IdentityCollection()
                    // A fresh IdentityCollection knows only the id of null, so a known id here
                    // means the wrapped seller was null.
                    val start = parcel.dataPosition()
                    if (ids.containsKey(parcel.readInt())) {
                        return `NetsheetsSeller$$Parcelable`(null)
                    }
                    // Rewinds to the id so read() consumes it itself. read needs that id to spot a
                    // back-reference and to register the seller it builds.
                    parcel.setDataPosition(start)
                    // The same ids that answered the null check are passed on, so read() continues
                    // with the identity state the writer started from.
                    return `NetsheetsSeller$$Parcelable`(read(parcel, ids))
                }

                // Returns an array of the requested size filled with nulls, as Parcelable.Creator
                // expects for typed arrays.
                override fun newArray(size: Int): Array<`NetsheetsSeller$$Parcelable`?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Writes the seller's id and, only the first time that seller is seen, all its fields.
         * getKey gives -1 for an object not yet in ids. For null, or for a seller already written
         * earlier in this parcel, only the known id is written, and the reader resolves it from
         * its own table.
         */
        @JvmStatic
        fun write(seller: NetsheetsSeller?, out: Parcel, flags: Int, ids: IdentityCollection) {
            var id = ids.getKey(seller)
            if (id != -1) {
                out.writeInt(id)
            } else {
                // put records the seller under a new id. Any later reference to the same object in
                // this parcel is then written as that id alone.
                id = ids.put(seller)
                out.writeInt(id)
                // Fields declared on NetsheetsSeller come first, then those of
                // AbstractNetsheetsSeller and Netsheet, then the rest mostly through property
                // accessors; read() repeats the same sequence. InjectionUtil.getField finds each
                // field by its string name on the named class, so renaming or moving one of these
                // fields fails only at runtime, not at compile time.
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.NetsheetsSeller::class.java, seller, "creditToBuyerDescription") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.NetsheetsSeller::class.java, seller, "creditToBuyerAmount") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                // Every nested writer receives the same ids, so identity tracking covers the whole
                // seller and not each field on its own.
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "stateDeedTax") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "cityInspectionReport") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "brokerFeeAmt") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "miscBuyerFinancingFees") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "payoffHandling") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "duesCurrentLetter") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "secondMortgagePayoff") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "secondMortgageInterestDue") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "prepaymentPenalty") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "brokerCommission") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "titleSearch") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "firstMortgageInterestRate") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "firstMortgagePayoff") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "assessmentSearch") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "titleSettlementFee") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "estimatedSellingExpenses") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "lienReleaseFees") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "firstMortgageInterestDue") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "sellingBonus") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "brokerFeePct") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "secondMortgageInterestRate") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "recordingServiceFee") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "specialAssessmentsCertified") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "cashToOrFromSeller") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "specialAssessmentsLevied") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "sellerPaidClosingCosts") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "titleExam") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.AbstractNetsheetsSeller::class.java, seller, "resaleDisclosureDocuments") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                // The declaring class switches to Netsheet here. The class passed to getField must
                // be the one that declares the field, not the runtime class of seller.
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.Netsheet::class.java, seller, "escrowCompany") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                // The boolean is stored as an int: 1 for true, 0 for false.
                out.writeInt(
                    (if (InjectionUtil.getField(
                            Boolean::class.java,
                            com.alremex.common.models.Netsheet::class.java,
                            seller,
                            "isDetailed"
                        ) as Boolean
                    ) 1 else 0)
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.Netsheet::class.java, seller, "saleType") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.Netsheet::class.java, seller, "escrowCity") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                `CalculatorField$$Parcelable`.write(
                    InjectionUtil.getField(CalculatorField::class.java, com.alremex.common.models.Netsheet::class.java, seller, "escrowCost") as CalculatorField?,
                    out,
                    flags,
                    ids
                )
                // County goes through the standard Parcelable path, outside ids. It is therefore
                // not tracked by identity, and the parcel records its class so read() can restore
                // it with a class loader.
                out.writeParcelable(
                    InjectionUtil.getField(County::class.java, com.alremex.common.models.Netsheet::class.java, seller, "escrowCounty") as County?,
                    flags
                )
                // A null seller already took the branch above, since ids holds an id for null. The
                // !! also lets the accessor calls below use seller without further null checks.
                `CalculatorField$$Parcelable`.write(seller!!.zip, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.homeWarranty, out, flags, ids)
                // writeString keeps null apart from an empty string, and read() restores the value
                // with readString.
                out.writeString(
                    InjectionUtil.getField(
                        String::class.java,
                        com.alremex.common.models.CalculatorsCommon::class.java,
                        seller,
                        "fileName"
                    ) as String?
                )
                // These properties are read through their accessors rather than by reflection.
                // Their position in this list is still part of the format.
                `CalculatorField$$Parcelable`.write(seller.nameTwo, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.city, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.addressLineOne, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.stateDeedTaxRate, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.additionalExpensesAmount, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.purchasePrice, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.closingDate, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.closingFee, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.conservationFee, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.addressLineTwo, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.mortgageRegistrationTaxRate, out, flags, ids)
                // Null and empty lists stay distinct. -1 marks null; otherwise the size comes
                // before the elements, so an empty list writes just 0.
                val additionalExpenses = seller.additionalExpenses
                if (additionalExpenses == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(additionalExpenses.size)
                    for (expense in additionalExpenses) {
                        `CalculatorsCommon$Expense$$Parcelable`.write(expense, out, flags, ids)
                    }
                }
                // stateIndex and countyIndex are plain ints with no identity entry.
                out.writeInt(seller.stateIndex)
                // calcType and propertyTax each go through their own generated wrapper. read()
                // must call the same wrapper at the same position.
                `CALC_TYPE$$Parcelable`.write(seller.calcType, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.specialAssessmentsPending, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.nameOne, out, flags, ids)
                `CalculatorField$$Parcelable`.write(seller.duesPayableAtClosing, out, flags, ids)
                `CalculatorField$ComboField$$Parcelable`.write(seller.propertyTax, out, flags, ids)
                out.writeInt(seller.countyIndex)
            }
        }

        // Fields are read back in exactly the order write() puts them into the parcel.
        @JvmStatic
        fun read(`in`: Parcel, ids: IdentityCollection): NetsheetsSeller {
            // The first int is the instance id. If ids already holds it, this seller was built
            // earlier in the same parcel, and no fields follow for it here.
            val id = `in`.readInt()
            if (ids.containsKey(id)) {
                // A reserved id has no instance behind it yet, because that seller is still being
                // constructed. In that case reading stops with an exception instead of returning
                // anything.
                return (if (ids.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    ids.get(id)
                }) as NetsheetsSeller
            } else {
                // Reserves a slot and binds the new empty seller to it before any field is read.
                // Every value is then filled in from the parcel.
                val reservation = ids.reserve()
                val seller = NetsheetsSeller()
                ids.put(reservation, seller)
                // setField mirrors getField: it assigns by field name on the given declaring
                // class, in the order write() produced.
                InjectionUtil.setField(
                    com.alremex.common.models.NetsheetsSeller::class.java,
                    seller,
                    "creditToBuyerDescription",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.NetsheetsSeller::class.java,
                    seller,
                    "creditToBuyerAmount",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "stateDeedTax",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "cityInspectionReport",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "brokerFeeAmt",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "miscBuyerFinancingFees",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "payoffHandling",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "duesCurrentLetter",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "secondMortgagePayoff",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "secondMortgageInterestDue",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "prepaymentPenalty",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "brokerCommission",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "titleSearch",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "firstMortgageInterestRate",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "firstMortgagePayoff",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "assessmentSearch",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "titleSettlementFee",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "estimatedSellingExpenses",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "lienReleaseFees",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "firstMortgageInterestDue",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "sellingBonus",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "brokerFeePct",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "secondMortgageInterestRate",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "recordingServiceFee",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "specialAssessmentsCertified",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "cashToOrFromSeller",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "specialAssessmentsLevied",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "sellerPaidClosingCosts",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "titleExam",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.AbstractNetsheetsSeller::class.java,
                    seller,
                    "resaleDisclosureDocuments",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                // From here the fields are declared on Netsheet, matching the point in write()
                // where the declaring class changes.
                InjectionUtil.setField(
                    com.alremex.common.models.Netsheet::class.java,
                    seller,
                    "escrowCompany",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                // Only a stored 1 gives true; 0 or any other int gives false.
                InjectionUtil.setField(
                    com.alremex.common.models.Netsheet::class.java,
                    seller,
                    "isDetailed",
                    `in`.readInt() == 1
                )
                InjectionUtil.setField(
                    com.alremex.common.models.Netsheet::class.java,
                    seller,
                    "saleType",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.Netsheet::class.java,
                    seller,
                    "escrowCity",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                InjectionUtil.setField(
                    com.alremex.common.models.Netsheet::class.java,
                    seller,
                    "escrowCost",
                    `CalculatorField$$Parcelable`.read(`in`, ids)
                )
                // readParcelable needs a class loader that can see County, so this wrapper's
                // loader is used. A County written as null comes back as null.
                InjectionUtil.setField(
                    com.alremex.common.models.Netsheet::class.java,
                    seller,
                    "escrowCounty",
                    `in`.readParcelable<Parcelable>(`NetsheetsSeller$$Parcelable`::class.java.classLoader) as County?
                )
                // Public properties are now assigned directly, still in write()'s order.
                seller.zip = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.homeWarranty = `CalculatorField$$Parcelable`.read(`in`, ids)
                // fileName sits between the accessor-based fields, just as in write(), and is set
                // by reflection on CalculatorsCommon.
                InjectionUtil.setField(
                    com.alremex.common.models.CalculatorsCommon::class.java,
                    seller,
                    "fileName",
                    `in`.readString()
                )
                seller.nameTwo = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.city = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.addressLineOne = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.stateDeedTaxRate = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.additionalExpensesAmount = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.purchasePrice = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.closingDate = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.closingFee = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.conservationFee = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.addressLineTwo = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.mortgageRegistrationTaxRate = `CalculatorField$$Parcelable`.read(`in`, ids)
                // -1 was written for a null list. Any size of 0 or more creates a list, so an
                // empty list is restored as empty and not as null.
                var additionalExpensesSize = `in`.readInt()
                var additionalExpenses: ArrayList<CalculatorsCommon.Expense>? = null
                if (additionalExpensesSize >= 0) {
                    additionalExpenses = ArrayList<CalculatorsCommon.Expense>(additionalExpensesSize)
                    // Counts the size down to zero, reading one Expense on each pass. For example,
                    // a stored size of 3 reads three Expense entries in the order they were
                    // written.
                    while (additionalExpensesSize > 0) {
                        additionalExpenses.add(
                            `CalculatorsCommon$Expense$$Parcelable`.read(`in`, ids)
                        )
                        additionalExpensesSize--
                    }
                }
                // Stays null when the stored size was negative.
                seller.additionalExpenses = additionalExpenses
                seller.stateIndex = `in`.readInt()
                seller.calcType = `CALC_TYPE$$Parcelable`.read(`in`, ids)
                seller.specialAssessmentsPending = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.nameOne = `CalculatorField$$Parcelable`.read(`in`, ids)
                seller.duesPayableAtClosing = `CalculatorField$$Parcelable`.read(`in`, ids)
                // propertyTax is a ComboField and goes through that wrapper, not the
                // CalculatorField one.
                seller.propertyTax = `CalculatorField$ComboField$$Parcelable`.read(`in`, ids)
                seller.countyIndex = `in`.readInt()
                // Binds the id read from the parcel to the finished seller. Later references to
                // that id in the same parcel then return this instance.
                ids.put(id, seller)
                return seller
            }
        }
    }
}
