// PDFs of the stand-in services (PDFBox): net sheets, property profiles, recorded documents, plat maps, mailing labels and walking-farm lists.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import static stub.StubServer.str;

class Pdfs {
    static final PDType1Font REGULAR = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    static final PDType1Font BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    static final float MARGIN = 50;

    /** A page-flowing text document: lines go down the page and a new page starts when one is full. */
    static class Doc implements AutoCloseable {
        final PDDocument pdf = new PDDocument();
        PDPageContentStream cs;
        float y;

        Doc() { newPage(); }

        void newPage() {
            try {
                if (cs != null) cs.close();
                PDPage page = new PDPage(PDRectangle.LETTER);
                pdf.addPage(page);
                cs = new PDPageContentStream(pdf, page);
                y = PDRectangle.LETTER.getHeight() - MARGIN;
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }

        void text(float x, float yPos, PDType1Font font, float size, String s) {
            try {
                cs.beginText();
                cs.setFont(font, size);
                cs.newLineAtOffset(x, yPos);
                cs.showText(clean(s));
                cs.endText();
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }

        Doc line(PDType1Font font, float size, String s) {
            for (String part : wrap(clean(s), font, size, PDRectangle.LETTER.getWidth() - 2 * MARGIN)) {
                if (y < MARGIN + size) newPage();
                text(MARGIN, y, font, size, part);
                y -= size * 1.4f;
            }
            return this;
        }

        Doc title(String s) { return line(BOLD, 16, s); }
        Doc heading(String s) { y -= 6; return line(BOLD, 12, s); }
        Doc line(String s) { return line(REGULAR, 10, s); }

        /** Name on the left, value right-aligned. */
        Doc pair(String name, String value, boolean bold) {
            if (y < MARGIN + 10) newPage();
            PDType1Font font = bold ? BOLD : REGULAR;
            text(MARGIN, y, font, 10, name);
            text(PDRectangle.LETTER.getWidth() - MARGIN - width(font, 10, value), y, font, 10, value);
            y -= 14;
            return this;
        }

        byte[] bytes() {
            try (pdf) {
                cs.close();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                pdf.save(out);
                return out.toByteArray();
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }

        @Override public void close() throws IOException { pdf.close(); }
    }

    /** Keeps the characters the standard fonts can encode. */
    static String clean(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(s == null ? "" : s).toCharArray())
            sb.append(c == '\n' || c == '\t' ? ' ' : (c >= 0x20 && c < 0x7f) || (c >= 0xa0 && c <= 0xff) ? c : '?');
        return sb.toString();
    }

    static float width(PDType1Font font, float size, String s) {
        try { return font.getStringWidth(clean(s)) / 1000 * size; } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static List<String> wrap(String s, PDType1Font font, float size, float max) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String word : s.split(" ")) {
            if (cur.length() > 0 && width(font, size, cur + " " + word) > max) { lines.add(cur.toString()); cur.setLength(0); }
            if (cur.length() > 0) cur.append(' ');
            cur.append(word);
        }
        lines.add(cur.toString());
        return lines;
    }

    static String path(JsonObject o, String... keys) {
        JsonElement e = o;
        for (String k : keys) e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(k) : null;
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static List<JsonObject> objects(JsonElement e) {
        List<JsonObject> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) out.add(x.getAsJsonObject());
        return out;
    }

    static byte[] netSheet(JsonObject r) {
        Doc d = new Doc();
        JsonObject agent = r.has("header") ? r.getAsJsonObject("header").getAsJsonObject("agent") : null;
        if (agent != null) d.line(BOLD, 10, str(agent, "name")).line(str(agent, "company")).line(str(agent, "email") + "   " + str(agent, "phone"));
        JsonObject report = r.has("body") ? r.getAsJsonObject("body").getAsJsonObject("report") : new JsonObject();
        d.y -= 10;
        d.title(str(report, "title"));
        for (JsonElement s : report.has("subtitle") && report.get("subtitle").isJsonArray() ? report.getAsJsonArray("subtitle") : new JsonArray())
            d.line(s.isJsonPrimitive() ? s.getAsString() : "");
        for (JsonObject section : objects(report.get("sections"))) {
            d.heading(str(section, "title"));
            if (!str(section, "subtitle").isEmpty()) d.line(str(section, "subtitle"));
            for (JsonObject item : objects(section.get("items")))
                d.pair(str(item, "name"), str(item, "value"), "true".equals(str(item, "highlight")) || "true".equals(str(item, "emphasise")));
        }
        d.y -= 10;
        JsonObject footer = r.has("footer") ? r.getAsJsonObject("footer") : new JsonObject();
        for (JsonElement e : footer.has("disclaimer") ? footer.getAsJsonArray("disclaimer") : new JsonArray())
            d.line(REGULAR, 8, e.isJsonObject() ? str(e.getAsJsonObject(), "$t") : e.getAsString());
        d.line(REGULAR, 8, str(footer, "copyright"));
        return d.bytes();
    }

    static byte[] profile(JsonObject p, boolean comps, boolean history, boolean neighbors) {
        Doc d = new Doc();
        d.title(str(p, "SiteAddress") + " " + str(p, "SiteUnit")).line(str(p, "SiteCity") + ", " + str(p, "SiteState") + " " + str(p, "SiteZip"));
        d.heading("Owner");
        d.pair("Owner", str(p, "PrimaryOwnerName"), false).pair("Second owner", str(p, "SecondaryOwnerName"), false)
                .pair("Mailing address", str(p, "mailingAddress") + " " + str(p, "mailingCity") + ", " + str(p, "mailingState") + " " + str(p, "mailingZip"), false);
        d.heading("Property");
        String[][] facts = {{"APN", "APN"}, {"Use", "UseCode"}, {"Bedrooms", "Bedrooms"}, {"Baths", "Baths"}, {"Building area (sq ft)", "BuildingArea"},
                {"Lot size", "LotSize"}, {"Year built", "YearBuilt"}, {"Pool", "Pool"}, {"Garage", "GarageType"}, {"Zoning", "Zoning"},
                {"Assessed value", "AssessedValue"}, {"Market value", "MarketValue"}, {"Tax amount", "TaxAmount"}, {"Last sale", "TransferDate"},
                {"Sale price", "SalesPrice"}, {"Legal description", "LegalBriefDescription"}};
        for (String[] f : facts) d.pair(f[0], str(p, f[1]), false);
        if (comps) {
            d.heading("Comparable sales");
            for (JsonObject c : objects(p.get("ComparableSales")))
                d.line(str(c, "SiteAddress") + " " + str(c, "SiteUnit") + " - " + str(c, "RecordingDate") + " - $" + str(c, "SalePrice") + " - "
                        + str(c, "Bedrooms") + " bd / " + str(c, "Baths") + " ba / " + str(c, "bldgSize") + " sq ft");
        }
        if (history) {
            d.heading("Transaction history");
            for (JsonObject t : objects(p.get("TransHistory")))
                d.line(str(t, "RecordingDate") + " " + str(t, "DocumentType") + " " + str(t, "DocumentNum") + " " + str(t, "Price") + str(t, "LoanAmount"));
        }
        if (neighbors) {
            d.heading("Neighbors");
            for (JsonObject n : objects(p.get("Neighborhood"))) d.line(str(n, "SiteAddress") + " - " + str(n, "OwnerName"));
        }
        return d.bytes();
    }

    static byte[] document(JsonObject p, JsonObject doc) {
        Doc d = new Doc();
        d.title("Recorded document " + str(doc, "DocumentNum")).line(str(p, "county") + " County Recorder");
        String[][] facts = {{"Document type", "DocumentType"}, {"Recording date", "RecordingDate"}, {"Grantor / seller", "SellerName"},
                {"Grantee / buyer", "BuyerName"}, {"Vesting", "BuyerVesting"}, {"Price", "Price"}, {"Loan amount", "LoanAmount"},
                {"Beneficiary", "BeneficiaryName"}, {"Trustee", "TrusteeName"}, {"Trustor", "TrustorNames"}, {"Sale date", "AuctionDateTime"}};
        d.heading("Document");
        for (String[] f : facts) if (!str(doc, f[1]).isEmpty()) d.pair(f[0], str(doc, f[1]), false);
        d.heading("Property").pair("APN", str(p, "APN"), false).pair("Address", str(p, "SiteAddress") + " " + str(p, "SiteUnit") + ", " + str(p, "SiteCity"), false);
        d.line("Legal description: " + str(p, "LegalBriefDescription"));
        return d.bytes();
    }

    /** Parcels drawn around their coordinates, the subject filled, each labelled with its house number. */
    static byte[] platMap(JsonObject subject, List<JsonObject> others) {
        Doc d = new Doc();
        d.title("Assessor's map - APN " + str(subject, "APN")).line(str(subject, "SiteAddress") + ", " + str(subject, "SiteCity") + ", " + str(subject, "SiteState"));
        List<JsonObject> all = new ArrayList<>(others);
        all.add(0, subject);
        double lat0 = PropertyService.num(subject, "latitude"), lon0 = PropertyService.num(subject, "longitude");
        double span = 0.0008;
        for (JsonObject p : all) span = Math.max(span, Math.max(Math.abs(PropertyService.num(p, "latitude") - lat0), Math.abs(PropertyService.num(p, "longitude") - lon0)) * 1.2);
        float cx = PDRectangle.LETTER.getWidth() / 2, cy = 380, half = 220;
        try {
            d.cs.addRect(cx - half - 10, cy - half - 10, 2 * half + 20, 2 * half + 20);
            d.cs.stroke();
            for (JsonObject p : all) {
                float x = cx + (float) ((PropertyService.num(p, "longitude") - lon0) / span * half);
                float y = cy + (float) ((PropertyService.num(p, "latitude") - lat0) / span * half);
                d.cs.setNonStrokingColor(p == subject ? 0.75f : 1f);
                d.cs.addRect(x - 14, y - 10, 28, 20);
                d.cs.fillAndStroke();
                d.cs.setNonStrokingColor(0f);
                d.text(x - 12, y - 3, REGULAR, 7, str(p, "SiteAddress").replaceFirst("\\s.*", "") + (str(p, "SiteUnit").isEmpty() ? "" : "-" + str(p, "SiteUnit")));
            }
            d.text(cx + half - 5, cy + half - 15, BOLD, 12, "N");
        } catch (IOException e) { throw new UncheckedIOException(e); }
        d.y = cy - half - 30;
        d.line(REGULAR, 8, "Map is for reference only. Parcel " + str(subject, "APN") + " shaded. Legal: " + str(subject, "LegalBriefDescription"));
        return d.bytes();
    }

    /** The same parcels drawn as a small PNG: the subject's parcel shaded, the others white. */
    static byte[] platMapPng(JsonObject subject, List<JsonObject> others) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 320, 320);
        double lat0 = PropertyService.num(subject, "latitude"), lon0 = PropertyService.num(subject, "longitude"), span = 0.0008;
        for (JsonObject p : others) span = Math.max(span, Math.max(Math.abs(PropertyService.num(p, "latitude") - lat0), Math.abs(PropertyService.num(p, "longitude") - lon0)) * 1.2);
        List<JsonObject> all = new ArrayList<>(others);
        all.add(0, subject);
        for (JsonObject p : all) {
            int x = 160 + (int) ((PropertyService.num(p, "longitude") - lon0) / span * 140);
            int y = 160 - (int) ((PropertyService.num(p, "latitude") - lat0) / span * 140);
            g.setColor(p == subject ? java.awt.Color.GRAY : java.awt.Color.WHITE);
            g.fillRect(x - 14, y - 10, 28, 20);
            g.setColor(java.awt.Color.BLACK);
            g.drawRect(x - 14, y - 10, 28, 20);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    static String owner(JsonObject row) {
        for (String f : List.of("B001_OwnerNameDisplay", "A016_OwnerName")) if (!str(row, f).isBlank()) return str(row, f);
        return "Current Resident";
    }

    /** Address labels, 3 across and 10 down (1" x 2-5/8"), to each owner's mailing address. */
    static byte[] labels(JsonArray rows) {
        Doc d = new Doc();
        List<JsonObject> list = objects(rows);
        for (int i = 0; i < list.size(); i++) {
            if (i > 0 && i % 30 == 0) d.newPage();
            JsonObject row = list.get(i);
            float x = 14 + (i % 3) * 198, y = PDRectangle.LETTER.getHeight() - 36 - ((i % 30) / 3) * 72 - 20;
            d.text(x + 8, y, BOLD, 9, owner(row));
            d.text(x + 8, y - 12, REGULAR, 9, str(row, "A017_FullMailAddress"));
            d.text(x + 8, y - 24, REGULAR, 9, str(row, "A018_MailAddressCityState") + " " + str(row, "A019_MailAddressZip4"));
        }
        return d.bytes();
    }

    static byte[] walkingFarm(String name, JsonArray rows, int perPage) {
        Doc d = new Doc();
        List<JsonObject> list = objects(rows);
        float block = (PDRectangle.LETTER.getHeight() - 2 * MARGIN - 30) / perPage;
        for (int i = 0; i < list.size(); i++) {
            if (i > 0 && i % perPage == 0) d.newPage();
            if (i % perPage == 0) d.title(name + " - walking farm (" + list.size() + " properties)");
            float top = d.y;
            JsonObject row = list.get(i);
            d.heading(str(row, "A000_PropertyNumber") + ". " + str(row, "A001_Address") + ", " + str(row, "A006_CityState") + " " + str(row, "A007_ZipCode"));
            d.line("Owner: " + owner(row) + ("Y".equals(str(row, "A040_OwnerOccupied")) ? " (owner occupied)" : " (absentee)"));
            d.line(str(row, "A024_Bedrooms") + " bd / " + str(row, "A025_Bathrooms") + " ba / " + str(row, "A022_BuildingArea") + " sq ft, built " + str(row, "A038_YearBuilt"));
            d.line("Last sale: " + str(row, "A030_SaleDate") + " for $" + str(row, "A029_SalesPrice"));
            d.line("Status: " + str(row, "Status") + "   Phone: " + str(row, "A044_OwnerPhone") + "   Email: " + str(row, "A045_OwnerEmail"));
            d.line("Notes: " + str(row, "Notes"));
            d.y = Math.min(d.y, top - block);
        }
        if (list.isEmpty()) d.title(name + " - no properties");
        return d.bytes();
    }
}
