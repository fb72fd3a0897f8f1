// Stand-in for the maker's property web service and rep-data/login service (/ws/): answers from data/properties.json, reps.json and accounts.json in the {"d": body} envelope.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import static stub.StubServer.isBlank;
import static stub.StubServer.str;

class PropertyService {
    static final long KEY_LIFE_MS = 12L * 60 * 60 * 1000;
    static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final Map<String, String> STATES = Map.of("CA", "California", "WA", "Washington", "AZ", "Arizona", "OR", "Oregon",
            "NV", "Nevada", "HI", "Hawaii", "TX", "Texas");
    static final Set<String> INTERNAL = Set.of("OwnerFirst", "OwnerMiddle", "OwnerLast", "Owner2First", "Owner2Last", "OwnerOccupied",
            "HomeownerExemption", "Stories", "AssessedLandValue", "AssessedImprovementValue", "SaleType", "county", "UseCodeDescription",
            "TBMapPageGrid", "TransHistory");

    record Key(String username, String type, long expires) {}

    final StubServer server;
    final List<JsonObject> properties = new ArrayList<>();
    final JsonObject reps;
    final JsonObject terms;
    final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    final Map<String, Key> keys = new ConcurrentHashMap<>();
    final Map<String, JsonObject> referrals = new ConcurrentHashMap<>();
    final HttpClient http = HttpClient.newHttpClient();

    PropertyService(StubServer server) throws java.io.IOException {
        this.server = server;
        server.load("properties.json").getAsJsonArray("properties").forEach(e -> properties.add(e.getAsJsonObject()));
        reps = server.load("reps.json").getAsJsonObject("reps");
        JsonObject a = server.load("accounts.json");
        terms = a.getAsJsonObject("terms");
        a.getAsJsonArray("accounts").forEach(e -> accounts.put(str(e.getAsJsonObject(), "username").toLowerCase(), e.getAsJsonObject()));
    }

    StubServer.Resp handle(StubServer.Req r) {
        JsonObject body = switch (r.path()) {
            case "GetRepData" -> repData(r);
            case "Login" -> rep(r.q("securityCode")) != null && !usesProviderLogin(rep(r.q("securityCode")))
                    ? status("Authentication", "OK", "This office does not sign in to a data provider") : issueKey(r, "property");
            case "GetProfileKey" -> issueKey(r, "property");
            case "GetFarmKey" -> issueKey(r, "farm");
            case "AcceptTerms" -> acceptTerms(r);
            case "ChangePassword" -> changePassword(r);
            case "UpdateReferral" -> updateReferral(r);
            case "GetFarmCredits" -> keyed(r, "farm", "FarmCount", this::farmCredits);
            case "FindByAddress" -> keyed(r, "property", "Property", q -> propertyReply(findByAddress(q.q("address"), q.q("zip"), q.q("lat"), q.q("lon")), q));
            case "FindByOwner" -> keyed(r, "property", "Property", q -> propertyReply(findByOwner(q), q));
            case "FindByAPN" -> keyed(r, "property", "Property", q -> propertyReply(findByApn(q), q));
            case "SendDocumentImage" -> keyed(r, "property", "WebServiceBody", this::sendDocument);
            case "GetMapDT" -> keyed(r, "property", "Property", this::mailPlatMap);
            case "GetProfilePdf" -> keyed(r, "property", "PdfResponse", this::profilePdf);
            case "GetFarmCount" -> keyed(r, "farm", "FarmCount", this::farmCount);
            case "GetFarmReportv2" -> keyed(r, "farm", "FarmReport", this::farmReport);
            case "GetFarmLabelsPdfCloud" -> keyed(r, "farm", "PdfResponse", this::farmLabels);
            case "SendWalkingFarmPdfCloud" -> keyed(r, "farm", "PdfResponse", this::walkingFarmPdf);
            default -> null;
        };
        return body == null ? StubServer.Resp.notFound("No web service method " + r.path()) : StubServer.Resp.json(Map.of("d", body));
    }

    static JsonObject status(String type, String code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("__type", type);
        if (Set.of("Property", "FarmCount").contains(type)) o.addProperty("responseType", type);
        if (type.equals("Authentication")) o.addProperty("responseType", "AuthenticationResponse");
        o.addProperty("StatusCode", code);
        o.addProperty("Status", text);
        return o;
    }

    // ---- rep data and provider login ----

    JsonObject rep(String code) {
        return code == null ? null : reps.has(code.trim().toUpperCase()) ? reps.getAsJsonObject(code.trim().toUpperCase()) : null;
    }

    /** The rep named by the OFFICECODE entry of the deviceData query parameter. */
    JsonObject repOf(StubServer.Req r) {
        for (String part : String.valueOf(r.q("deviceData")).split(",")) {
            if (part.startsWith("OFFICECODE|")) return rep(part.substring("OFFICECODE|".length()));
        }
        return null;
    }

    static boolean usesProviderLogin(JsonObject rep) {
        return rep != null && Set.of("LPS", "GPS").contains(str(rep, "ProviderId"));
    }

    JsonObject repData(StubServer.Req r) {
        JsonObject rep = rep(r.q("securityCode"));
        if (rep == null) {
            JsonObject o = new JsonObject();
            o.addProperty("__type", "RepData");
            o.addProperty("Type", "INVALID");
            o.addProperty("Error", "The security code was not found");
            return o;
        }
        JsonObject o = rep.deepCopy();
        o.addProperty("__type", "RepData");
        o.addProperty("Error", "");
        return o;
    }

    /** Checks the account, its password, expiry and accepted terms, then issues a key valid for 12 hours. */
    JsonObject issueKey(StubServer.Req r, String type) {
        JsonObject rep = rep(r.q("securityCode"));
        if (rep == null) return status("Authentication", "CR", "The security code was not found");
        if (!usesProviderLogin(rep)) return status("Authentication", "CR", "This office does not sign in to a data provider");
        JsonObject account = accounts.get(String.valueOf(r.q("username")).trim().toLowerCase());
        if (account == null || !str(account, "password").equals(r.q("password")))
            return status("Authentication", "IR", "Invalid user name or password");
        if (account.get("expired").getAsBoolean()) return status("Authentication", "EXPIRED", "Your password has expired");
        JsonObject current = terms.getAsJsonObject(type);
        JsonObject accepted = account.getAsJsonObject("accepted");
        if (!str(current, "version").equals(str(accepted, type))) {
            JsonObject o = status("Authentication", "TERMS", "Please accept the terms of use");
            o.addProperty("AgreementHtml", str(current, "html"));
            o.addProperty("AgreementVersion", str(current, "version"));
            return o;
        }
        String key = UUID.randomUUID().toString();
        keys.put(key, new Key(str(account, "username"), type, System.currentTimeMillis() + KEY_LIFE_MS));
        JsonObject o = status("Authentication", "OK", "OK");
        o.addProperty("Key", key);
        return o;
    }

    JsonObject acceptTerms(StubServer.Req r) {
        JsonObject account = accounts.get(String.valueOf(r.q("username")).trim().toLowerCase());
        if (rep(r.q("securityCode")) == null) return status("Authentication", "CR", "The security code was not found");
        if (account == null) return status("Authentication", "IR", "Invalid user name");
        String type = "farm".equalsIgnoreCase(r.q("type")) ? "farm" : "property";
        if (isBlank(r.q("version"))) return status("Authentication", "ERROR", "ERROR: No terms version given");
        account.getAsJsonObject("accepted").addProperty(type, r.q("version"));
        return status("Authentication", "OK", "Terms accepted");
    }

    JsonObject changePassword(StubServer.Req r) {
        JsonObject account = accounts.get(String.valueOf(r.q("username")).trim().toLowerCase());
        if (account == null || !str(account, "password").equals(r.q("password")))
            return status("WebServiceBody", "IR", "Invalid user name or password");
        String next = String.valueOf(r.q("newPassword"));
        if (next.length() < 8 || next.equals(r.q("password")))
            return status("WebServiceBody", "PW", "The new password must have at least 8 characters and differ from the old one");
        account.addProperty("password", next);
        account.addProperty("expired", false);
        return status("WebServiceBody", "OK", "Password changed");
    }

    JsonObject updateReferral(StubServer.Req r) {
        if (rep(r.q("securityCode")) == null) return status("WebServiceBody", "CR", "The security code was not found");
        JsonObject o = new JsonObject();
        for (String f : List.of("securityCode", "referralCode", "phone", "firstName", "lastName", "company")) o.addProperty(f, r.query().getOrDefault(f, ""));
        referrals.put(r.q("securityCode").trim().toUpperCase() + "|" + o.get("referralCode").getAsString(), o);
        return status("WebServiceBody", "OK", "Referral updated");
    }

    /** Runs the call when its key is valid; offices that sign in to a provider must send one. */
    JsonObject keyed(StubServer.Req r, String type, String replyType, Function<StubServer.Req, JsonObject> call) {
        String key = r.q("key");
        if (isBlank(key)) {
            if (usesProviderLogin(repOf(r))) return status(replyType, "IK", "Invalid Key");
        } else {
            Key k = keys.get(key);
            if (k == null || k.expires() < System.currentTimeMillis() || !k.type().equals(type)) return status(replyType, "IK", "Invalid Key");
        }
        return call.apply(r);
    }

    JsonObject account(StubServer.Req r) {
        Key k = isBlank(r.q("key")) ? null : keys.get(r.q("key"));
        return k == null ? null : accounts.get(k.username().toLowerCase());
    }

    JsonObject farmCredits(StubServer.Req r) {
        JsonObject account = account(r);
        JsonObject o = status("FarmCount", account == null ? "IK" : "OK", account == null ? "Invalid Key" : "OK");
        o.addProperty("Count", account == null ? -1 : account.get("credits").getAsInt());
        o.addProperty("TurnoverPercent", "-1");
        o.add("Message", new JsonArray());
        return o;
    }

    // ---- property search ----

    static String normAddress(String s) {
        String t = (" " + String.valueOf(s).toUpperCase(Locale.US).replaceAll("[.,#]", " ") + " ").replaceAll("\\s+", " ");
        String[][] words = {{"DRIVE", "DR"}, {"AVENUE", "AVE"}, {"STREET", "ST"}, {"ROAD", "RD"}, {"COURT", "CT"}, {"LANE", "LN"},
                {"BOULEVARD", "BLVD"}, {"CIRCLE", "CIR"}, {"PLACE", "PL"}, {"NORTHEAST", "NE"}, {"UNIT", ""}, {"APT", ""}, {"STE", ""}, {"SUITE", ""}};
        for (String[] w : words) t = t.replace(" " + w[0] + " ", w[1].isEmpty() ? " " : " " + w[1] + " ");
        return t.trim().replaceAll("\\s+", " ");
    }

    static String unitLine(JsonObject p) {
        return (str(p, "SiteAddress") + " " + str(p, "SiteUnit")).trim();
    }

    /** "zip" is a postal code or "City, ST" (state as abbreviation or name). */
    static boolean inLocality(JsonObject p, String zip) {
        if (isBlank(zip)) return true;
        zip = zip.trim();
        if (zip.matches("\\d{5}(-\\d{4})?")) return zip.startsWith(str(p, "SiteZip"));
        String[] parts = zip.split(",");
        boolean city = parts[0].trim().equalsIgnoreCase(str(p, "SiteCity"));
        return city && (parts.length < 2 || stateMatches(p, parts[1]));
    }

    static boolean stateMatches(JsonObject p, String state) {
        if (isBlank(state)) return true;
        String abbr = str(p, "SiteState");
        return state.trim().equalsIgnoreCase(abbr) || state.trim().equalsIgnoreCase(STATES.getOrDefault(abbr, abbr));
    }

    record Match(String code, String status, List<JsonObject> found) {}

    static Match match(List<JsonObject> found, String none) {
        if (found.isEmpty()) return new Match("NF", "ERROR: " + none, found);
        if (found.size() > 1) return new Match("MM", "Multiple properties match", found);
        return new Match("OK", "OK", found);
    }

    Match findByAddress(String address, String zip, String lat, String lon) {
        String q = normAddress(address);
        List<JsonObject> local = properties.stream().filter(p -> inLocality(p, zip)).toList();
        List<JsonObject> exact = local.stream().filter(p -> normAddress(unitLine(p)).equals(q)).toList();
        if (!exact.isEmpty()) return match(exact, "");
        List<JsonObject> building = local.stream().filter(p -> {
            String site = normAddress(str(p, "SiteAddress"));
            return q.equals(site) || q.startsWith(site + " ");
        }).toList();
        if (building.size() == 1 && q.equals(normAddress(str(p0(building), "SiteAddress")))) return match(building, "");
        if (!building.isEmpty()) return new Match("MM", "Multiple units match", building);
        double la = parse(lat), lo = parse(lon);
        if (la != 0 || lo != 0) {
            JsonObject nearest = nearest(properties, la, lo);
            if (nearest != null && distanceMiles(nearest, la, lo) < 0.02) return match(List.of(nearest), "");
        }
        String street = q.replaceFirst("^\\d+\\s*", "");
        List<JsonObject> near = local.stream().filter(p -> normAddress(str(p, "SiteAddress")).replaceFirst("^\\d+\\s*", "").equals(street)).toList();
        if (!street.isEmpty() && !near.isEmpty()) return new Match("NM", "No exact match; nearby addresses on the street", near);
        return match(List.of(), "No property was found at that address");
    }

    static JsonObject p0(List<JsonObject> l) { return l.get(0); }

    Match findByOwner(StubServer.Req r) {
        String first = String.valueOf(r.q("firstName")).trim(), last = String.valueOf(r.q("lastName")).trim();
        if (last.isEmpty() || last.equals("null")) return match(List.of(), "A last name is required");
        return match(properties.stream().filter(p ->
                (str(p, "OwnerLast").equalsIgnoreCase(last) || str(p, "OwnerLast").toUpperCase().startsWith(last.toUpperCase() + " "))
                && (isBlank(first) || first.equals("null") || first.equalsIgnoreCase(str(p, "OwnerFirst")) || first.equalsIgnoreCase(str(p, "Owner2First")))
                && (isBlank(r.q("county")) || r.q("county").replaceFirst("(?i)\\s+county$", "").equalsIgnoreCase(str(p, "county")))
                && stateMatches(p, r.q("state")) && (isBlank(r.q("zip")) || r.q("zip").startsWith(str(p, "SiteZip")))).toList(),
                "No property was found for that owner");
    }

    Match findByApn(StubServer.Req r) {
        String apn = String.valueOf(r.q("apn")).replaceAll("[^A-Za-z0-9]", "");
        return match(properties.stream().filter(p -> str(p, "APN").replaceAll("[^A-Za-z0-9]", "").equalsIgnoreCase(apn)
                && (isBlank(r.q("county")) || r.q("county").replaceFirst("(?i)\\s+county$", "").equalsIgnoreCase(str(p, "county")))
                && stateMatches(p, r.q("state"))).toList(), "No property was found with that APN");
    }

    JsonObject propertyReply(Match m, StubServer.Req r) {
        if (m.code().equals("OK")) return profile(m.found().get(0), !"DataTrace".equals(str(repOf(r), "ProviderId")));
        JsonObject o = status("Property", m.code(), m.status());
        JsonArray locations = new JsonArray();
        for (JsonObject p : m.found()) {
            JsonObject l = new JsonObject();
            l.addProperty("__type", "PropertyLocation");
            l.addProperty("APN", str(p, "APN"));
            l.addProperty("Address", str(p, "SiteAddress"));
            l.addProperty("county", str(p, "county"));
            l.addProperty("FIPS", str(p, "fips"));
            l.addProperty("UnitNumber", str(p, "SiteUnit"));
            l.addProperty("UnitType", str(p, "SiteUnitType"));
            l.addProperty("City", str(p, "SiteCity"));
            l.addProperty("State", str(p, "SiteState"));
            l.addProperty("ZIP", str(p, "SiteZip"));
            l.addProperty("ZIP4", str(p, "SiteZip4"));
            locations.add(l);
        }
        o.add("Locations", locations);
        return o;
    }

    static String ownerName(JsonObject p, boolean second) {
        String name = second ? (str(p, "Owner2First") + " " + str(p, "Owner2Last"))
                : (str(p, "OwnerFirst") + " " + str(p, "OwnerMiddle") + " " + str(p, "OwnerLast"));
        return second && isBlank(str(p, "Owner2First")) ? "" : name.trim().replaceAll("\\s+", " ");
    }

    static double num(JsonObject p, String f) { return parse(str(p, f)); }

    static double parse(String s) {
        try { return isBlank(s) ? 0 : Double.parseDouble(s.replaceAll("[^0-9.\\-]", "")); } catch (NumberFormatException e) { return 0; }
    }

    static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.US, "%.2f", d);
    }

    static double distanceMiles(JsonObject p, double lat, double lon) {
        double la1 = Math.toRadians(num(p, "latitude")), la2 = Math.toRadians(lat);
        double dLa = la2 - la1, dLo = Math.toRadians(lon - num(p, "longitude"));
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JsonObject nearest(List<JsonObject> properties, double lat, double lon) {
        return properties.stream().min(Comparator.comparingDouble(p -> distanceMiles(p, lat, lon))).orElse(null);
    }

    List<JsonObject> neighbours(JsonObject subject, int n, Predicate<JsonObject> filter) {
        double lat = num(subject, "latitude"), lon = num(subject, "longitude");
        return properties.stream().filter(p -> p != subject && filter.test(p))
                .sorted(Comparator.comparingDouble(p -> distanceMiles(p, lat, lon))).limit(n).toList();
    }

    /** The full profile: record fields plus owners, mailing address, comps, area statistics, neighbours, history and plat map. */
    JsonObject profile(JsonObject p, boolean withPlatMap) {
        JsonObject o = status("Property", "OK", "OK");
        p.entrySet().forEach(e -> { if (!INTERNAL.contains(e.getKey())) o.add(e.getKey(), e.getValue().deepCopy()); });
        o.addProperty("PrimaryOwnerName", ownerName(p, false));
        o.addProperty("SecondaryOwnerName", ownerName(p, true));
        o.addProperty("AssessedValue", fmt(num(p, "AssessedLandValue") + num(p, "AssessedImprovementValue")));
        if (!p.has("mailingAddress")) {
            o.addProperty("mailingAddress", str(p, "SiteAddress"));
            o.addProperty("mailingUnit", str(p, "SiteUnit"));
            o.addProperty("mailingUnitType", str(p, "SiteUnitType"));
            o.addProperty("mailingCity", str(p, "SiteCity"));
            o.addProperty("mailingState", str(p, "SiteState"));
            o.addProperty("mailingZip", str(p, "SiteZip"));
            o.addProperty("mailingZip4", str(p, "SiteZip4"));
        }
        o.addProperty("restrictForeclosure", "N");
        o.addProperty("dataRestrictedByState", false);
        List<JsonObject> comps = neighbours(p, 6, c -> str(c, "SiteCity").equals(str(p, "SiteCity")) && num(c, "SalesPrice") > 0);
        JsonArray compSales = new JsonArray();
        for (JsonObject c : comps) {
            JsonObject s = new JsonObject();
            s.addProperty("__type", "ComparableSale");
            s.addProperty("RecordingDate", str(c, "TransferDate"));
            s.addProperty("SalePrice", str(c, "SalesPrice"));
            s.addProperty("siteZip", str(c, "SiteZip"));
            s.addProperty("SiteCity", str(c, "SiteCity"));
            s.addProperty("siteState", str(c, "SiteState"));
            s.addProperty("SiteAddress", str(c, "SiteAddress"));
            s.addProperty("SiteUnit", str(c, "SiteUnit"));
            s.addProperty("SiteUnitType", str(c, "SiteUnitType"));
            s.addProperty("Baths", str(c, "Baths"));
            s.addProperty("Bedrooms", str(c, "Bedrooms"));
            s.addProperty("bldgSize", str(c, "BuildingArea"));
            s.addProperty("lotSize", str(c, "LotSize"));
            s.addProperty("PricePerSQFT", pricePerSqFt(c));
            s.addProperty("UseCodeDescription", str(c, "UseCodeDescription"));
            compSales.add(s);
        }
        o.add("ComparableSales", compSales);
        o.add("AreaSales", areaSales(p, comps));
        JsonArray neighbourhood = new JsonArray();
        for (JsonObject n : neighbours(p, 6, n -> str(n, "SiteCity").equals(str(p, "SiteCity")))) {
            JsonObject s = new JsonObject();
            s.addProperty("__type", "Neighbor");
            s.addProperty("SiteAddress", unitLine(n));
            s.addProperty("OwnerName", ownerName(n, false));
            neighbourhood.add(s);
        }
        o.add("Neighborhood", neighbourhood);
        JsonArray history = new JsonArray();
        for (JsonElement h : p.getAsJsonArray("TransHistory")) {
            JsonObject t = h.getAsJsonObject().deepCopy();
            t.addProperty("__type", "TransactionHistory");
            history.add(t);
        }
        o.add("TransHistory", history);
        // Placer County's assessor gives its maps as images; the others as PDF
        boolean png = "Placer".equals(str(p, "county"));
        o.addProperty("PlatMapType", !withPlatMap ? "NONE" : png ? "DATA" : "ASSESSOR");
        o.addProperty("PlatMapEncoding", !withPlatMap ? "" : png ? "PNG" : "PDF");
        o.addProperty("PlatMapData", !withPlatMap ? "" : Base64.getEncoder().encodeToString(png
                ? Pdfs.platMapPng(p, neighbours(p, 8, n -> true)) : Pdfs.platMap(p, neighbours(p, 8, n -> true))));
        o.addProperty("ComparablesMapType", "NONE");
        o.addProperty("ComparablesMapEncoding", "");
        o.addProperty("ComparablesMapData", "");
        return o;
    }

    static String pricePerSqFt(JsonObject p) {
        double area = num(p, "BuildingArea");
        return area > 0 ? String.format(Locale.US, "%.2f", num(p, "SalesPrice") / area) : "";
    }

    JsonObject areaSales(JsonObject subject, List<JsonObject> comps) {
        JsonObject a = new JsonObject();
        a.addProperty("__type", "AreaSales");
        double lat = num(subject, "latitude"), lon = num(subject, "longitude");
        Object[][] measures = {
                {"LivingArea", (Function<JsonObject, Double>) p -> num(p, "BuildingArea")},
                {"LotSize", (Function<JsonObject, Double>) p -> num(p, "LotSize")},
                {"NumBaths", (Function<JsonObject, Double>) p -> num(p, "Baths")},
                {"NumBeds", (Function<JsonObject, Double>) p -> num(p, "Bedrooms")},
                {"PricePerSqFt", (Function<JsonObject, Double>) p -> parse(pricePerSqFt(p))},
                {"Stories", (Function<JsonObject, Double>) p -> num(p, "Stories")},
                {"TotalValue", (Function<JsonObject, Double>) p -> num(p, "SalesPrice")},
                {"YearBuilt", (Function<JsonObject, Double>) p -> num(p, "YearBuilt")},
                {"Distance", (Function<JsonObject, Double>) p -> Math.round(distanceMiles(p, lat, lon) * 100) / 100.0}};
        for (Object[] m : measures) {
            @SuppressWarnings("unchecked") Function<JsonObject, Double> f = (Function<JsonObject, Double>) m[1];
            List<Double> values = comps.stream().map(f).sorted().toList();
            if (values.isEmpty()) continue;
            a.addProperty("Min" + m[0], fmt(values.get(0)));
            a.addProperty("Max" + m[0], fmt(values.get(values.size() - 1)));
            a.addProperty("Median" + m[0], fmt(median(values)));
            if (!m[0].equals("Distance")) a.addProperty("Subject" + m[0], fmt(f.apply(subject)));
        }
        List<Double> prices = comps.stream().map(p -> num(p, "SalesPrice")).sorted().toList();
        if (!prices.isEmpty()) {
            a.addProperty("MedianValue", fmt(median(prices)));
            a.addProperty("PriceRangeMin", fmt(prices.get(0)));
            a.addProperty("PriceRangeMax", fmt(prices.get(prices.size() - 1)));
        }
        a.addProperty("SubjectSalePrice", str(subject, "SalesPrice"));
        a.addProperty("TotalAreaSales", String.valueOf(comps.size()));
        return a;
    }

    static double median(List<Double> sorted) {
        int n = sorted.size();
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
    }

    // ---- documents and PDFs ----

    JsonObject sendDocument(StubServer.Req r) {
        JsonObject params = r.q("parameters") == null ? new JsonObject() : JsonParser.parseString(r.q("parameters")).getAsJsonObject();
        String docNum = String.valueOf(r.q("docNum"));
        JsonObject property = null, doc = null;
        for (JsonObject p : properties) {
            boolean sameParcel = !isBlank(str(params, "apn"))
                    ? str(p, "APN").replaceAll("[^A-Za-z0-9]", "").equalsIgnoreCase(str(params, "apn").replaceAll("[^A-Za-z0-9]", ""))
                    : normAddress(str(params, "streetAddress")).equals(normAddress(unitLine(p))) || normAddress(str(params, "streetAddress")).equals(normAddress(str(p, "SiteAddress")));
            if (!sameParcel) continue;
            for (JsonElement h : p.getAsJsonArray("TransHistory")) {
                JsonObject t = h.getAsJsonObject();
                if (docNum.equals(str(t, "DocumentNum")) || (!isBlank(str(params, "cmtIdentifier")) && str(params, "cmtIdentifier").equals(str(t, "cmtIdentifier")))) {
                    property = p;
                    doc = t;
                }
            }
        }
        if (doc == null) return status("WebServiceBody", "NF", "ERROR: Document " + docNum + " was not found");
        if (isBlank(r.q("email"))) return status("WebServiceBody", "NE", "ERROR: An email address is required");
        JsonObject account = account(r);
        if (account != null) {
            if (account.get("credits").getAsInt() <= 0) return status("WebServiceBody", "NC", "No Credits");
            account.addProperty("credits", account.get("credits").getAsInt() - 1);
        }
        String subject = isBlank(r.q("subject")) ? "Document " + docNum : r.q("subject");
        server.mail("documents@127.0.0.1", List.of(r.q("email")), subject, String.valueOf(r.query().getOrDefault("body", "")),
                Map.of(docNum + ".pdf", Pdfs.document(property, doc)));
        return status("WebServiceBody", "OK", "Document " + docNum + " was sent to " + r.q("email"));
    }

    JsonObject mailPlatMap(StubServer.Req r) {
        Match m = findByAddress(r.q("address"), r.q("zip"), null, null);
        if (!m.code().equals("OK")) return status("Property", "NF", "ERROR: The plat map needs a single property; " + m.status().replace("ERROR: ", "").toLowerCase());
        if (isBlank(r.q("deliveryEmail"))) return status("Property", "NE", "ERROR: A delivery email is required");
        JsonObject p = m.found().get(0);
        server.mail("maps@127.0.0.1", List.of(r.q("deliveryEmail")), "Plat map for " + unitLine(p), "The plat map for " + unitLine(p) + ", " + str(p, "SiteCity") + " is attached.",
                Map.of("platmap_" + str(p, "APN") + ".pdf", Pdfs.platMap(p, neighbours(p, 8, n -> true))));
        return status("Property", "OK", "The plat map was sent to " + r.q("deliveryEmail"));
    }

    JsonObject profilePdf(StubServer.Req r) {
        JsonObject b = r.json();
        if (!b.has("propertyData") || !b.get("propertyData").isJsonObject()) return status("PdfResponse", "ERROR", "ERROR: propertyData is required");
        JsonObject o = status("PdfResponse", "OK", "OK");
        o.addProperty("DocPdfData", Base64.getEncoder().encodeToString(Pdfs.profile(b.getAsJsonObject("propertyData"),
                b.has("showComps") && b.get("showComps").getAsBoolean(), b.has("showHistory") && b.get("showHistory").getAsBoolean(),
                b.has("showNeighbors") && b.get("showNeighbors").getAsBoolean())));
        return o;
    }

    // ---- farms ----

    /** Properties inside the posted polygon ({"points":[{x:lat,y:lng}]}) or circle ({latitude,longitude,radius in miles}) that pass the filters. */
    List<JsonObject> farm(StubServer.Req r) {
        JsonObject shape = JsonParser.parseString(String.valueOf(r.q("shapeJson"))).getAsJsonObject();
        JsonObject filter = isBlank(r.q("filterJson")) ? new JsonObject() : JsonParser.parseString(r.q("filterJson")).getAsJsonObject();
        Predicate<JsonObject> inside;
        if (shape.has("points")) {
            List<double[]> pts = new ArrayList<>();
            shape.getAsJsonArray("points").forEach(e -> pts.add(new double[]{e.getAsJsonObject().get("x").getAsDouble(), e.getAsJsonObject().get("y").getAsDouble()}));
            if (pts.size() < 3) throw new IllegalArgumentException("The farm area needs at least three points");
            inside = p -> inPolygon(pts, num(p, "latitude"), num(p, "longitude"));
        } else {
            double lat = shape.get("latitude").getAsDouble(), lon = shape.get("longitude").getAsDouble(), radius = shape.get("radius").getAsDouble();
            if (radius <= 0) throw new IllegalArgumentException("The farm radius must be positive");
            inside = p -> distanceMiles(p, lat, lon) <= radius;
        }
        return properties.stream().filter(inside.and(p -> passes(p, filter))).toList();
    }

    static boolean inPolygon(List<double[]> pts, double x, double y) {
        boolean in = false;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            double[] a = pts.get(i), b = pts.get(j);
            if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
        }
        return in;
    }

    static boolean passes(JsonObject p, JsonObject f) {
        String sale = str(p, "TransferDate");
        String saleKey = sale.length() == 10 ? sale.substring(6) + sale.substring(0, 2) + sale.substring(3, 5) : "";
        if (!isBlank(str(f, "StartDate")) && saleKey.compareTo(str(f, "StartDate")) < 0) return false;
        if (!isBlank(str(f, "EndDate")) && (saleKey.isEmpty() || saleKey.compareTo(str(f, "EndDate")) > 0)) return false;
        if (!inList(f.get("UseCodes"), str(p, "UseCode")) || !inList(f.get("SaleTypes"), str(p, "SaleType"))) return false;
        String[][] ranges = {{"Bedrooms", "Bedrooms"}, {"Bathrooms", "Baths"}, {"LivingArea", "BuildingArea"}, {"YearBuilt", "YearBuilt"}};
        for (String[] range : ranges) {
            double v = num(p, range[1]);
            String min = str(f, "Min" + range[0]).replaceAll("[^0-9.]", ""), max = str(f, "Max" + range[0]).replaceAll("[^0-9.]", "");
            if (!min.isEmpty() && v < Double.parseDouble(min)) return false;
            if (!max.isEmpty() && !str(f, "Max" + range[0]).contains("+") && v > Double.parseDouble(max)) return false;
        }
        return yesNo(str(f, "OwnerOccupied"), "Y".equals(str(p, "OwnerOccupied")))
                && yesNo(str(f, "HomeownerExemption"), p.get("HomeownerExemption").getAsBoolean())
                && (isBlank(str(f, "Pool")) || yesNo(str(f, "Pool"), "Y".equals(str(p, "Pool"))) || str(f, "Pool").equalsIgnoreCase(str(p, "Pool")));
    }

    /** Codes as an array (elements may hold several comma-separated codes) or ""; an empty list lets everything pass. */
    static boolean inList(JsonElement codes, String value) {
        List<String> list = StubServer.strings(codes);
        return list.isEmpty() || list.stream().anyMatch(c -> c.equalsIgnoreCase(value));
    }

    /** "Y…"/"true" and "N…"/"false" filter; anything else (blank, "Any") lets everything pass. */
    static boolean yesNo(String filter, boolean value) {
        String f = filter.trim().toUpperCase();
        if (f.startsWith("Y") || f.equals("TRUE")) return value;
        if (f.startsWith("N") || f.equals("FALSE")) return !value;
        return true;
    }

    /** Share of the properties sold in the twelve months before today, in percent. */
    static String turnover(List<JsonObject> farm) {
        if (farm.isEmpty()) return "0";
        LocalDate yearAgo = LocalDate.now().minusYears(1);
        long sold = farm.stream().filter(p -> !isBlank(str(p, "TransferDate")) && LocalDate.parse(str(p, "TransferDate"), US_DATE).isAfter(yearAgo)).count();
        return String.valueOf(Math.round(100.0 * sold / farm.size()));
    }

    JsonObject farmCount(StubServer.Req r) {
        List<JsonObject> farm;
        try { farm = farm(r); } catch (IllegalArgumentException e) { return status("FarmCount", "SH", "ERROR: " + e.getMessage()); }
        JsonObject o = status("FarmCount", "OK", "OK");
        o.addProperty("Count", farm.size());
        JsonObject rep = repOf(r);
        o.addProperty("TurnoverPercent", rep != null && rep.get("SuppressTurnoverRate").getAsBoolean() ? "-1" : turnover(farm));
        JsonArray messages = new JsonArray();
        if (farm.size() >= 1000) messages.add("The area holds more than 999 properties; draw a smaller area.");
        o.add("Message", messages);
        return o;
    }

    JsonObject farmReport(StubServer.Req r) {
        List<JsonObject> farm;
        try { farm = farm(r); } catch (IllegalArgumentException e) { return status("FarmReport", "SH", "ERROR: " + e.getMessage()); }
        JsonObject o = status("FarmReport", "OK", "OK");
        o.addProperty("ReportId", "FR-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        JsonArray messages = new JsonArray();
        if (farm.isEmpty()) messages.add("No properties in the area pass the filters.");
        o.add("Message", messages);
        JsonArray rows = new JsonArray();
        for (int i = 0; i < farm.size(); i++) rows.add(farmRow(farm.get(i), i + 1));
        o.add("Properties", rows);
        return o;
    }

    static JsonObject farmRow(JsonObject p, int number) {
        JsonObject o = new JsonObject();
        String site = str(p, "SiteAddress");
        String[] mail = p.has("mailingAddress")
                ? new String[]{str(p, "mailingAddress"), str(p, "mailingCity") + " " + str(p, "mailingState"), str(p, "mailingZip") + "-" + str(p, "mailingZip4")}
                : new String[]{unitLine(p), str(p, "SiteCity") + " " + str(p, "SiteState"), str(p, "SiteZip") + "-" + str(p, "SiteZip4")};
        double land = num(p, "AssessedLandValue"), improvement = num(p, "AssessedImprovementValue");
        Object[][] fields = {{"__type", "FarmProperty"}, {"A000_PropertyNumber", String.valueOf(number)}, {"A001_Address", unitLine(p)},
                {"A002_HouseNumber", site.replaceFirst("\\s.*", "")}, {"A003_StreetPrefix", ""}, {"A004_StreetName", site.replaceFirst("^\\S+\\s", "")},
                {"A005_UnitNumber", str(p, "SiteUnit")}, {"A006_CityState", str(p, "SiteCity") + " " + str(p, "SiteState")}, {"A007_ZipCode", str(p, "SiteZip")},
                {"A008_Zip4", str(p, "SiteZip4")}, {"A009_OwnerName2", ownerName(p, true)}, {"A010_Owner1FirstName", str(p, "OwnerFirst")},
                {"A011_Owner1MiddleName", str(p, "OwnerMiddle")}, {"A012_Owner1LastName", str(p, "OwnerLast")}, {"A013_Owner2FirstName", str(p, "Owner2First")},
                {"A014_Owner2MiddleName", ""}, {"A015_Owner2LastName", isBlank(str(p, "Owner2First")) ? "" : str(p, "Owner2Last")},
                {"A016_OwnerName", ownerName(p, false)}, {"A017_FullMailAddress", mail[0]}, {"A018_MailAddressCityState", mail[1]}, {"A019_MailAddressZip4", mail[2]},
                {"A020_UseCodeDescription", str(p, "UseCodeDescription")}, {"A021_Zoning", str(p, "Zoning")}, {"A022_BuildingArea", str(p, "BuildingArea")},
                {"A023_Rooms", str(p, "TotalRooms")}, {"A024_Bedrooms", str(p, "Bedrooms")}, {"A025_Bathrooms", str(p, "Baths")}, {"A026_Pool", str(p, "Pool")},
                {"A027_NumberofStories", str(p, "Stories")}, {"A028_NumberofUnits", str(p, "NumUnits")}, {"A029_SalesPrice", str(p, "SalesPrice")},
                {"A030_SaleDate", str(p, "TransferDate")}, {"A031_SalesDocumentNumber", str(p, "DocumentNumber")}, {"A032_AssessedLandValue", fmt(land)},
                {"A033_AssessedImprovePercent", land + improvement > 0 ? String.format(Locale.US, "%.2f", 100 * improvement / (land + improvement)) : ""},
                {"A034_AssessedImprovementValue", fmt(improvement)}, {"A035_LotArea", str(p, "LotSize")}, {"A036_LotAreaUnits", str(p, "LotSizeUnits")},
                {"A037_ParcelNumber", str(p, "APN")}, {"A038_YearBuilt", str(p, "YearBuilt")}, {"A039_TBMapPageGrid", str(p, "TBMapPageGrid")},
                {"A040_OwnerOccupied", str(p, "OwnerOccupied")}, {"A041_Latitude", str(p, "latitude")}, {"A042_Longitude", str(p, "longitude")},
                {"A043_PricePerSqFt", pricePerSqFt(p)}};
        for (Object[] f : fields) o.addProperty((String) f[0], (String) f[1]);
        o.addProperty("A044_Homeowner_Exemption", p.get("HomeownerExemption").getAsBoolean());
        return o;
    }

    /** The rows of a saved Parse Farm, read through Parse's REST API with the master key. */
    JsonObject savedFarm(String id) {
        String url = StubServer.setting("parse.url", "PARSE_SERVER_URL", "http://127.0.0.1:1337/parse");
        String masterKey = StubServer.setting("parse.masterKey", "PARSE_MASTER_KEY", "");
        if (isBlank(id) || masterKey.isEmpty() || !id.matches("[A-Za-z0-9]+")) return null;
        try {
            HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(url + "/classes/Farm/" + id))
                    .header("X-Parse-Application-Id", StubServer.setting("parse.appId", "PARSE_APP_ID", "propertyforce"))
                    .header("X-Parse-Master-Key", masterKey).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) return null;
            JsonObject farm = JsonParser.parseString(res.body()).getAsJsonObject();
            JsonElement rows = farm.get("properties");
            if (rows != null && rows.isJsonPrimitive()) farm.add("properties", JsonParser.parseString(rows.getAsString()));
            return farm.has("properties") && farm.get("properties").isJsonArray() ? farm : null;
        } catch (Exception e) {
            System.err.println("Parse lookup of Farm " + id + " failed: " + e);
            return null;
        }
    }

    JsonObject farmLabels(StubServer.Req r) {
        JsonObject farm = savedFarm(r.q("farmReportId"));
        if (farm == null) return status("PdfResponse", "NF", "File Not Found");
        JsonObject o = status("PdfResponse", "OK", "OK");
        o.addProperty("DocPdfData", Base64.getEncoder().encodeToString(Pdfs.labels(farm.getAsJsonArray("properties"))));
        return o;
    }

    JsonObject walkingFarmPdf(StubServer.Req r) {
        JsonObject farm = savedFarm(r.q("reportId"));
        if (farm == null) return status("PdfResponse", "NF", "File Not Found");
        if (isBlank(r.q("email"))) return status("PdfResponse", "NE", "ERROR: An email address is required");
        int perPage = "4".equals(r.q("propertiesPerPage")) ? 4 : 2;
        String name = str(farm, "name").isEmpty() ? "Farm" : str(farm, "name");
        server.mail("farms@127.0.0.1", List.of(r.q("email")), "Walking farm: " + name,
                "The walking farm list for " + name + " (" + farm.getAsJsonArray("properties").size() + " properties) is attached.",
                Map.of("walking_farm.pdf", Pdfs.walkingFarm(name, farm.getAsJsonArray("properties"), perPage)));
        return status("PdfResponse", "OK", "The walking farm was sent to " + r.q("email"));
    }
}
