/*
 * Builds a plain-text email body describing a Property from up to four sections: basic details,
 * comparable sales, neighbors and transaction history. buildEmailReport is the only entry point.
 * It checks which sections were selected, calls one private builder per section and joins their
 * output in a fixed order. Each builder starts its own StringBuilder, reads only the Property
 * passed in, and ends its text with a dashed separator line. Values go straight through
 * StringBuilder.append, so a getter that returns null shows up as the text "null".
 */
package com.alremex.common.views;

import com.alremex.common.models.Property;

import java.util.Collection;
import java.util.List;

class PropertyEmailReport {
    /**
     * Sections always appear in the order basic, comp sales, neighbors, transaction history,
     * whatever the iteration order of selectedSections. Each section is tested with contains, so
     * listing one twice still prints it once. An empty collection gives an empty string.
     * includeCriticalInfo only affects the basic section.
     */
    public static String buildEmailReport(Property property, Collection<PropertyInfoDisplay.ReportSection> selectedSections, boolean includeCriticalInfo) {
        StringBuilder sb = new StringBuilder();
        if (selectedSections.contains(PropertyInfoDisplay.ReportSection.BASIC)) {
            sb.append(buildBasicPropInfoReport(property, includeCriticalInfo));
        }
        if (selectedSections.contains(PropertyInfoDisplay.ReportSection.COMP_SALES)) {
            sb.append(buildCompSalesReport(property));
        }
        if (selectedSections.contains(PropertyInfoDisplay.ReportSection.NEIGHBORS)) {
            sb.append(buildNeighborhoodReport(property));
        }
        if (selectedSections.contains(PropertyInfoDisplay.ReportSection.TRANS_HISTORY)) {
            sb.append(buildTransHistoryReport(property));
        }
        return sb.toString();
    }

    /**
     * With includeCriticalInfo set, the text starts with a one-line heading of street address, a
     * comma, then city, state and zip separated by spaces, followed by a blank line. The detail
     * list follows either way.
     */
    private static StringBuilder buildBasicPropInfoReport(Property property, boolean includeCriticalInfo) {
        StringBuilder sb = new StringBuilder();
        if (includeCriticalInfo) {
            sb.append(property.getStreetAddress());
            sb.append(", ");
            sb.append(property.getCity());
            sb.append(" ");
            sb.append(property.getState());
            sb.append(" ");
            sb.append(property.getZip());
            sb.append("\n\n");
        }
        sb.append("Property Details\n");
        sb.append("Address: ");
        sb.append(property.getStreetAddress());
        sb.append("\n");

        sb.append("Property Owner Name: ");
        sb.append(property.getPrimaryOwnerName());
        sb.append("\n");

        sb.append("Secondary Owner Name: ");
        sb.append(property.getSecondaryOwnerName());
        sb.append("\n");

        sb.append("Address: ");
        sb.append(property.getStreetAddress());
        sb.append("\n");

        sb.append("Unit: ");
        sb.append(property.getUnit());
        sb.append("\n");

        sb.append("Unit Type: ");
        sb.append(property.getUnitType());
        sb.append("\n");

        sb.append("City: ");
        sb.append(property.getCity());
        sb.append("\n");

        sb.append("State: ");
        sb.append(property.getState());
        sb.append("\n");

        sb.append("Zip: ");
        sb.append(property.getZip());
        sb.append("\n");

        sb.append("APN/TMS/PIN: ");
        sb.append(property.getApn());
        sb.append("\n");

        sb.append("Legal Brief Description: ");
        sb.append(property.getLegalDescription());
        sb.append("\n");

        sb.append("CityMuniTwp: ");
        sb.append(property.getCityMuniTwp());
        sb.append("\n");
        // From here each label is prefixed with a newline, so the previous line's trailing newline
        // leaves a blank line between fields. Some values end with a double newline, which gives
        // wider gaps.
        sb.append("\nTax Amount: ");
        sb.append(property.getTaxAmount());
        sb.append("\n");
        sb.append("\nAssessed Value: ");
        sb.append(property.getAssessedValue());
        sb.append("\n\n");
        sb.append("\nMarket Value: ");
        sb.append(property.getMarketValue());
        sb.append("\n\n");
        sb.append("\nForeclosure Status: ");
        sb.append(property.getForeclosureStatus());
        sb.append("\n\n");

        // The separator has no trailing newline; the characteristics heading below begins with its
        // own newlines to move past it.
        sb.append("----------------------------------------------------------");

        sb.append("\n\nProperty Characteristics \n");
        sb.append("\nBedrooms: ");
        sb.append(property.getBedrooms());
        sb.append("\n");
        sb.append("\nYear Built: ");
        sb.append(property.getYearBuilt());
        sb.append("\n");
        sb.append("\nBuilding Area: ");
        sb.append(property.getBuildingArea());
        sb.append("\n");
        sb.append("\nBaths: ");
        sb.append(property.getBaths());
        sb.append("\n");
        sb.append("\nGarage Type: ");
        sb.append(property.getGarageType());
        sb.append("\n");
        sb.append("\nGarage Number of Cars: ");
        sb.append(property.getGarageSlots());
        sb.append("\n");
        sb.append("\nLot Size: ");
        sb.append(property.getLotArea());
        sb.append("\n");
        sb.append("\nLot Size Units: ");
        sb.append(property.getLotSizeUnits());
        sb.append("\n");
        sb.append("\nTotal Rooms: ");
        sb.append(property.getTotalRooms());
        sb.append("\n");
        sb.append("\nFireplace: ");
        sb.append(property.getFireplace());
        sb.append("\n");
        sb.append("\nNum. Units: ");
        sb.append(property.getNumUnits());
        sb.append("\n");
        sb.append("\nZoning: ");
        sb.append(property.getZoning());
        sb.append("\n");
        sb.append("\nPool: ");
        sb.append(property.getPool());
        sb.append("\n");
        sb.append("\nUse Code: ");
        sb.append(property.getUseCode());
        sb.append("\n");
        sb.append("\nBasement: ");
        sb.append(property.getBasement());
        sb.append("\n\n");

        sb.append("\n----------------------------------------------------------");
        return sb;
    }

    /**
     * Numbers the sales from 1 in list order. The second sale, for example, prints "Comp #: 2"
     * because index is post-incremented. An empty list yields only the heading and separator. A
     * null list throws NullPointerException in the for-each loop.
     */
    private static StringBuilder buildCompSalesReport(Property property) {
        StringBuilder sb = new StringBuilder();
        List<Property.ComparableSale> comparableSalesList = property.getComparableSales();
        sb.append("\n\nComparable Sales \n\n");
        int index = 1;
        for (Property.ComparableSale sale : comparableSalesList) {
            sb.append("\nComp #: ");
            sb.append(index++);
            sb.append("\n");
            sb.append("\nAddress: ");
            sb.append(sale.getAddress());
            sb.append("\n");

            sb.append("\nUnit: ");
            sb.append(sale.getUnit());
            sb.append("\n");
            sb.append("\nUnit Type: ");
            sb.append(sale.getUnitType());
            sb.append("\n");

            sb.append("\nCity: ");
            sb.append(sale.getCity());
            sb.append("\n");
            sb.append("\nRecording Date: ");
            sb.append(sale.getRecordingDate());
            sb.append("\n");
            sb.append("\nSale Price: ");
            sb.append(sale.getSalePrice());
            sb.append("\n");
            sb.append("\nPrice Per SQFT: ");
            sb.append(sale.getPricePerSqFt());
            sb.append("\n");
            sb.append("\nBuilding Area: ");
            sb.append(sale.getBuildingArea());
            sb.append("\n");
            sb.append("\nLot Size: ");
            sb.append(sale.getLotSize());
            sb.append("\n");
            sb.append("\nBedrooms: ");
            sb.append(sale.getBedrooms());
            sb.append("\n");
            sb.append("\nBaths: ");
            sb.append(sale.getBaths());
            sb.append("\n\n");
        }
        sb.append("----------------------------------------------------------\n");
        return sb;
    }

    /**
     * Produces two parts. The first is a single "Recent Transaction" summary taken from
     * property-level fields. The second is one block per TransactionHistory record, and its layout
     * depends on the record's document type.
     */
    private static StringBuilder buildTransHistoryReport(Property property) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nRecent Transaction ");
        sb.append("\n");
        sb.append("\nTransfer Date: ");
        sb.append(property.getTransferDate());
        sb.append("\n");

        sb.append("\nSeller Name: ");
        sb.append(property.getSellerName());
        sb.append("\n");

        sb.append("\nSales Price: ");
        sb.append(property.getSalesPrice());
        sb.append("\n");

        sb.append("\nDocument Number: ");
        sb.append(property.getDocumentNumber());
        sb.append("\n");
        sb.append("\nAssessed Value: ");
        sb.append(property.getAssessedValue());
        sb.append("\n");

        sb.append("----------------------------------------------------------\n");

        sb.append("\n\nTransaction History \n\n");

        List<Property.TransactionHistory> transList = property.getTransactionHistory();
        // With no records, this message replaces the per-record blocks and is followed directly by
        // the closing separator.
        if (transList.size() == 0) {
            sb.append("No transaction history available");
        } else {

            for (Property.TransactionHistory trans : transList) {
                String documentType = trans.getDocumentType();
                // Classification uses case-sensitive substring tests, so every record's document
                // type must be non-null. "Notice of Default" matches here and, because it also
                // contains "Default", takes the loan-detail layout. A type such as "Notice of
                // Trustee Sale" matches only "Notice" and takes the auction layout.
                if (documentType.contains("Notice") || documentType.contains("Default") || documentType.contains("Foreclosure")) {
                    // The foreclosure heading's spacing depends on the property's foreclosure
                    // status, which must be non-null. A non-empty status prints the heading with
                    // no surrounding newlines, and an empty one wraps it in newlines.
                    if (property.getForeclosureStatus().length() > 0) {
                        sb.append("Foreclosure Record");
                    } else {
                        sb.append("\nForeclosure Record\n");
                    }
                    // Default notices list the beneficiary, trustor, trustee, TS#, and the loan
                    // date, document and amount. All other foreclosure records list the auction
                    // location, date/time and minimum bid instead.
                    if (documentType.contains("Default")) {
                        sb.append("\nRecording Date: ");
                        sb.append(trans.getRecordingDate());
                        sb.append("\n");
                        sb.append("\nDocument #: ");
                        sb.append(trans.getDocumentNumber());
                        sb.append("\n");
                        sb.append("\nBeneficiary Name: ");
                        sb.append(trans.getBeneficiaryName());
                        sb.append("\n");
                        sb.append("\nTrustor Names: ");
                        sb.append(trans.getTrustorNames());
                        sb.append("\n");
                        sb.append("\nTrustee Name: ");
                        sb.append(trans.getTrusteeName());
                        sb.append("\n");
                        sb.append("\nTS#: ");
                        sb.append(trans.getTsNum());
                        sb.append("\n");
                        sb.append("\nLoan Date: ");
                        sb.append(trans.getLoanDate());
                        sb.append("\n");
                        sb.append("\nLoan Doc: ");
                        sb.append(trans.getLoanDoc());
                        sb.append("\n");
                        sb.append("\nLoan Amount: ");
                        sb.append(trans.getLoanAmount());
                        sb.append("\n\n");
                    } else {
                        sb.append("\nRecording Date: ");
                        sb.append(trans.getRecordingDate());
                        sb.append("\n");
                        sb.append("\nDocument #: ");
                        sb.append(trans.getDocumentNumber());
                        sb.append("\n");
                        sb.append("\nDocument Type: ");
                        sb.append(trans.getDocumentType());
                        sb.append("\n");
                        sb.append("\nAuction Location: ");
                        sb.append(trans.getAuctionLocation());
                        sb.append("\n");
                        sb.append("\nAuction Date/Time: ");
                        sb.append(trans.getAuctionDateTime());
                        sb.append("\n");
                        sb.append("\nMin. Bid Amount: ");
                        sb.append(trans.getMinBidAmount());
                        sb.append("\n\n");

                    }
                } else {

                    // Non-foreclosure records whose type contains "Intra" are labelled partial
                    // transfers and also show buyer vesting. Every other type is labelled a full
                    // transfer. Both then share the common field list below.
                    if (documentType.contains("Intra")) {
                        sb.append("\nPartial Transfer" + "\n");
                        sb.append("\nBuyer Vesting: ");
                        sb.append(trans.getBuyerVesting());
                        sb.append("\n");
                    } else {
                        sb.append("\nFull Transfer ");
                        sb.append("\n");
                    }
                    sb.append("\nRecording Date: ");
                    sb.append(trans.getRecordingDate());
                    sb.append("\n");
                    sb.append("\nDocument Type: ");
                    sb.append(trans.getDocumentType());
                    sb.append("\n");
                    sb.append("\nPrice: ");
                    sb.append(trans.getPrice());
                    sb.append("\n");
                    sb.append("\nDocument Number: ");
                    sb.append(trans.getDocumentNumber());
                    sb.append("\n");
                    sb.append("\nFirst TD: ");
                    sb.append(trans.getFirstTd());
                    sb.append("\n");
                    sb.append("\nType of Sale: ");
                    sb.append(trans.getTypeOfSale());
                    sb.append("\n");
                    sb.append("\nBuyer Name: ");
                    sb.append(trans.getBuyerName());
                    sb.append("\n");
                    sb.append("\nSeller Name: ");
                    sb.append(trans.getSellerName());
                    sb.append("\n\n");

                }
            }
        }
        // Closes the history section whether records were listed or the empty-history message was
        // printed.
        sb.append("----------------------------------------------------------\n");
        return sb;
    }

    /**
     * Lists each neighbor's owner name and site address in list order. An empty neighbor list
     * leaves only the heading and separator.
     */
    private static StringBuilder buildNeighborhoodReport(Property property) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nNeighbors\n\n");
        for (Property.Neighbor neighbor : property.getNeighbors()) {
            sb.append("\nOwner Name: ");
            sb.append(neighbor.getOwnerName());
            sb.append("\n");
            sb.append("\nAddress: ");
            sb.append(neighbor.getSiteAddress());
            sb.append("\n\n");
        }
        // Unlike the comp sales and history sections, this separator starts with a newline and has
        // no trailing one, so the next section's text begins straight after the dashes.
        sb.append("\n----------------------------------------------------------");
        return sb;
    }
}
