// Stand-in for the NetCalcs net sheet service (/netcalcs/api/v2/netsheet/buyer|seller): computes a NetSheetResponse from the posted sale figures and the rates of data/fees.json.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stub.StubServer.isBlank;
import static stub.StubServer.str;

class NetSheets {
    final JsonObject fees;

    NetSheets(JsonObject fees) { this.fees = fees; }

    /** One line of a section; amounts are added to the running total unless informational. */
    record Item(String name, double amount, boolean total) {}

    static class Section {
        final String title;
        final List<Item> items = new ArrayList<>();
        Section(String title) { this.title = title; }
        Section add(String name, double amount) { if (amount != 0) items.add(new Item(name, amount, false)); return this; }
        double sum() { return items.stream().filter(i -> !i.total()).mapToDouble(Item::amount).sum(); }
    }

    StubServer.Resp handle(StubServer.Req r) {
        if (!"POST".equals(r.method())) return error(405, "METHOD_NOT_ALLOWED", "POST only");
        JsonObject data = r.json().has("data") && r.json().get("data").isJsonObject() ? r.json().getAsJsonObject("data") : null;
        if (data == null) return error(400, "REPORT_ERROR_DATA_MISSING", "The request needs a data object");
        boolean buyer = r.path().equals("buyer");
        if (!buyer && !r.path().equals("seller")) return StubServer.Resp.notFound("net sheet " + r.path());
        double price = num(data, buyer ? "purchasePrice" : "sellingPrice");
        if (price <= 0) return error(400, "REPORT_ERROR_PRICE_INVALID", "The " + (buyer ? "purchase" : "selling") + " price must be greater than zero");
        JsonObject escrow = obj(data, "escrowServices");
        JsonObject location = obj(escrow, "location");
        if (bool(escrow, "isOldRepublic") && isBlank(str(location, "city")))
            return error(400, "REPORT_ORT_ERROR_CITY_INVALID", "Choose the city of the escrow office");
        JsonObject address = obj(data, "address");
        String state = first(str(address, "stateAbbreviation"), str(location, "stateAbbreviation"), "default").toUpperCase(Locale.US);
        JsonObject rates = fees.getAsJsonObject("states").has(state) ? fees.getAsJsonObject("states").getAsJsonObject(state) : fees.getAsJsonObject("states").getAsJsonObject("default");
        LocalDate closing = date(str(data, "closingDate"));
        return StubServer.Resp.json(buyer ? buyerSheet(data, price, rates, closing) : sellerSheet(data, price, rates, closing));
    }

    JsonObject buyerSheet(JsonObject d, double price, JsonObject rates, LocalDate closing) {
        double loan = num(d, "loanAmount"), down = num(d, "downPayment"), rate = num(d, "interestRate");
        if (loan <= 0 && down > 0) loan = Math.max(0, price - down);
        if (down <= 0) down = price - loan;
        double tax = num(d, "propertyTax");
        int years = fees.get("loanTermYears").getAsInt();
        double insurance = price * dbl(fees, "hazardInsurancePercent") / 100;
        int daysLeft = closing.lengthOfMonth() - closing.getDayOfMonth() + 1;
        Section sale = new Section("Purchase");
        sale.items.add(new Item("Purchase price", price, true));
        sale.items.add(new Item("Loan amount", loan, true));
        sale.items.add(new Item("Down payment", down, true));
        Section costs = new Section("Estimated closing costs")
                .add("Loan origination fee", loan * dbl(fees, "loanOriginationPercent") / 100)
                .add("Appraisal", loan > 0 ? dbl(fees, "appraisal") : 0)
                .add("Credit report", loan > 0 ? dbl(fees, "creditReport") : 0)
                .add("Lender's title policy", loan > 0 ? premium(rates, "lender", loan) : 0)
                .add("Escrow fee", escrowFee(d, rates, price) / 2)
                .add("Recording fees", dbl(rates, "recording"))
                .add(String.format(Locale.US, "Prepaid interest (%d days)", daysLeft), loan * rate / 100 / 365 * daysLeft)
                .add("Hazard insurance (1 year)", insurance)
                .add(String.format(Locale.US, "Tax impounds (%d months)", fees.get("impoundMonths").getAsInt()), tax / 12 * fees.get("impoundMonths").getAsInt());
        addFees(costs, d);
        double credit = num(obj(d, "creditFromSeller"), "amount");
        double totalCosts = costs.sum();
        double monthlyRate = rate / 100 / 12, n = years * 12;
        double principalInterest = loan <= 0 ? 0 : monthlyRate == 0 ? loan / n : loan * monthlyRate / (1 - Math.pow(1 + monthlyRate, -n));
        Section payment = new Section("Estimated monthly payment").add("Principal and interest", principalInterest)
                .add("Property taxes", tax / 12).add("Hazard insurance", insurance / 12);
        Section totals = new Section("Totals");
        totals.items.add(new Item("Total closing costs", totalCosts, true));
        if (credit != 0) totals.items.add(new Item(first(str(obj(d, "creditFromSeller"), "description"), "Credit from seller"), -credit, true));
        totals.items.add(new Item("Monthly payment", payment.sum(), true));
        totals.items.add(new Item("Cash needed to close", down + totalCosts - credit, true));
        return response(d, "Buyer's Estimated Closing Costs", List.of(str(d, "buyerNameOne"), str(d, "buyerNameTwo")), closing,
                List.of(sale, costs, payment, totals));
    }

    JsonObject sellerSheet(JsonObject d, double price, JsonObject rates, LocalDate closing) {
        double commissionPercent = num(d, "realEstateCommission");
        double tax = num(d, "propertyTax");
        int daysOwed = closing.getDayOfYear();
        Section costs = new Section("Estimated closing costs")
                .add(String.format(Locale.US, "Real estate commission (%s%%)", PropertyService.fmt(commissionPercent)), price * commissionPercent / 100)
                .add("Owner's title policy", premium(rates, "owner", price))
                .add("Escrow fee", escrowFee(d, rates, price) / 2)
                .add(str(rates, "transferTaxName"), price / 1000 * dbl(rates, "transferTaxPerThousand"))
                .add("Recording fees", dbl(rates, "recording") / 2)
                .add(String.format(Locale.US, "Property tax proration (%d days)", daysOwed), tax / 365 * daysOwed);
        addFees(costs, d);
        Section payoffs = new Section("Loan payoffs");
        for (String[] loan : new String[][]{{"firstMortgagePayoff", "First mortgage"}, {"secondMortgagePayoff", "Second mortgage"}}) {
            JsonObject l = obj(d, loan[0]);
            double amount = num(l, "amount");
            if (amount <= 0) continue;
            int days = fees.get("payoffInterestDays").getAsInt();
            payoffs.add(loan[1] + " payoff", amount)
                    .add(String.format(Locale.US, "%s interest (%d days)", loan[1], days), amount * num(l, "interestRate") / 100 / 365 * days)
                    .add(loan[1] + " reconveyance", dbl(fees, "reconveyance"));
        }
        double credit = num(obj(d, "creditToBuyer"), "amount");
        Section sale = new Section("Sale");
        sale.items.add(new Item("Selling price", price, true));
        Section totals = new Section("Totals");
        totals.items.add(new Item("Total closing costs", costs.sum(), true));
        totals.items.add(new Item("Total payoffs", payoffs.sum(), true));
        if (credit != 0) totals.items.add(new Item(first(str(obj(d, "creditToBuyer"), "description"), "Credit to buyer"), credit, true));
        totals.items.add(new Item("Estimated net proceeds", price - costs.sum() - payoffs.sum() - credit, true));
        return response(d, "Seller's Estimated Net Proceeds", List.of(str(d, "sellerNameOne"), str(d, "sellerNameTwo")), closing,
                payoffs.items.isEmpty() ? List.of(sale, costs, totals) : List.of(sale, costs, payoffs, totals));
    }

    /** Base premium plus a rate per thousand of the insured amount. */
    static double premium(JsonObject rates, String policy, double amount) {
        return dbl(rates, policy + "Base") + amount / 1000 * dbl(rates, policy + "PerThousand");
    }

    /** The whole escrow fee (each side pays half): the office's schedule, or another company's estimate. */
    static double escrowFee(JsonObject d, JsonObject rates, double price) {
        JsonObject escrow = obj(d, "escrowServices");
        JsonObject other = obj(escrow, "other");
        if (!bool(escrow, "isOldRepublic") && num(other, "estimatedCost") > 0) return num(other, "estimatedCost") * 2;
        return dbl(rates, "escrowBase") + price / 1000 * dbl(rates, "escrowPerThousand");
    }

    static void addFees(Section s, JsonObject d) {
        JsonElement list = d.get("additionalFees");
        if (list != null && list.isJsonArray())
            for (JsonElement e : list.getAsJsonArray()) if (e.isJsonObject()) s.add(first(str(e.getAsJsonObject(), "description"), "Additional fee"), num(e.getAsJsonObject(), "amount"));
    }

    JsonObject response(JsonObject d, String title, List<String> names, LocalDate closing, List<Section> sections) {
        JsonObject out = new JsonObject();
        JsonObject header = new JsonObject();
        JsonObject agent = new JsonObject();
        for (String f : List.of("email", "name", "phone", "company")) agent.addProperty(f, str(obj(d, "agent"), f));
        header.add("agent", agent);
        out.add("header", header);
        JsonObject report = new JsonObject();
        report.addProperty("title", title);
        JsonArray subtitle = new JsonArray();
        names.stream().filter(s -> !isBlank(s)).forEach(subtitle::add);
        JsonObject a = obj(d, "address");
        String where = String.join(" ", str(a, "lineOne"), str(a, "lineTwo"), str(a, "city"), str(a, "stateAbbreviation"), str(a, "zip")).trim().replaceAll("\\s+", " ");
        if (!where.isEmpty()) subtitle.add(where);
        subtitle.add("Closing " + closing.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)) + (isBlank(str(d, "saleType")) ? "" : " - " + str(d, "saleType")));
        report.add("subtitle", subtitle);
        JsonArray sectionArray = new JsonArray();
        for (Section s : sections) {
            JsonObject so = new JsonObject();
            so.addProperty("title", s.title);
            so.addProperty("subtitle", "");
            JsonArray items = new JsonArray();
            for (Item i : s.items) items.add(item(i.name(), i.amount(), i.total(), false));
            boolean summed = s.items.stream().anyMatch(i -> !i.total());
            if (summed) items.add(item("Total " + s.title.toLowerCase(Locale.US), s.sum(), true, false));
            if (s.title.equals("Totals")) {
                JsonObject last = items.get(items.size() - 1).getAsJsonObject();
                last.addProperty("accent", true);
                last.addProperty("emphasise", true);
            }
            so.add("items", items);
            sectionArray.add(so);
        }
        report.add("sections", sectionArray);
        JsonObject body = new JsonObject();
        body.add("report", report);
        out.add("body", body);
        JsonObject footer = new JsonObject();
        footer.addProperty("copyright", "\u00a9 " + LocalDate.now().getYear() + " " + str(fees, "copyright"));
        footer.add("disclaimer", fees.getAsJsonArray("disclaimer").deepCopy());
        out.add("footer", footer);
        JsonObject client = new JsonObject();
        client.addProperty("name", str(fees, "company"));
        out.add("client", client);
        return out;
    }

    static JsonObject item(String name, double amount, boolean highlight, boolean accent) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("value", String.format(Locale.US, "%s$%,.2f", amount < 0 ? "-" : "", Math.abs(amount)));
        o.addProperty("highlight", highlight);
        o.addProperty("emphasise", false);
        o.addProperty("accent", accent);
        return o;
    }

    static StubServer.Resp error(int status, String code, String message) {
        return StubServer.Resp.json(status, Map.of("code", code, "message", message));
    }

    /** Closing date as yyyy-MM-dd, MM/dd/yyyy or "MMM dd, yyyy"; 30 days from today when absent. */
    static LocalDate date(String s) {
        for (String pattern : List.of("yyyy-MM-dd", "MM/dd/yyyy", "MMM dd, yyyy", "MMM d, yyyy")) {
            try { return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(pattern, Locale.US)); } catch (RuntimeException ignored) { }
        }
        return LocalDate.now().plus(30, ChronoUnit.DAYS);
    }

    static JsonObject obj(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonObject() ? o.getAsJsonObject(name) : new JsonObject();
    }

    static double num(JsonObject o, String name) { return PropertyService.parse(str(o, name)); }

    static double dbl(JsonObject o, String name) { return o.get(name).getAsDouble(); }

    static boolean bool(JsonObject o, String name) { return "true".equals(str(o, name)); }

    static String first(String... values) {
        for (String v : values) if (!isBlank(v)) return v;
        return "";
    }
}
