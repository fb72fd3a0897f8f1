// Stand-in for the MapBox, MapQuest and Google geocoding APIs: forward lookups match the addresses of data/properties.json, reverse lookups give the nearest one.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stub.PropertyService.STATES;
import static stub.PropertyService.normAddress;
import static stub.PropertyService.num;
import static stub.StubServer.isBlank;
import static stub.StubServer.str;

class Geocoding {
    static final Pattern LAT_LON = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    static final Set<String> NOISE = Set.of("USA", "US", "UNITED", "STATES", "OF", "AMERICA");
    final List<JsonObject> properties;

    Geocoding(List<JsonObject> properties) { this.properties = properties; }

    static String[] words(String s) {
        return Arrays.stream(normAddress(s).split(" ")).filter(w -> !w.isEmpty() && !NOISE.contains(w)).toArray(String[]::new);
    }

    /** One entry per street address (units folded) holding every query word; the last word may be a prefix. */
    List<JsonObject> search(String text, int max) {
        String[] query = words(text);
        Map<String, JsonObject> found = new LinkedHashMap<>();
        if (query.length == 0) return List.of();
        for (JsonObject p : properties) {
            String state = str(p, "SiteState");
            List<String> have = List.of(words(String.join(" ", str(p, "SiteAddress"), str(p, "SiteUnit"), str(p, "SiteCity"), state, STATES.getOrDefault(state, ""), str(p, "SiteZip"))));
            boolean all = true;
            for (int i = 0; i < query.length && all; i++) {
                String w = query[i];
                all = have.contains(w) || (i == query.length - 1 && have.stream().anyMatch(h -> h.startsWith(w)));
            }
            if (all) found.putIfAbsent(str(p, "SiteAddress") + "|" + str(p, "SiteZip"), p);
        }
        return found.values().stream().sorted(Comparator.comparing((JsonObject p) -> !words(str(p, "SiteAddress"))[0].equals(query[0])))
                .limit(max).toList();
    }

    List<JsonObject> lookup(String text, int max) {
        Matcher m = LAT_LON.matcher(text);
        if (m.matches()) {
            JsonObject p = PropertyService.nearest(properties, Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
            return p == null ? List.of() : List.of(p);
        }
        return search(text, max);
    }

    static String street(JsonObject p) { return str(p, "SiteAddress").replaceFirst("^\\S+\\s", ""); }

    static String house(JsonObject p) { return str(p, "SiteAddress").replaceFirst("\\s.*", ""); }

    static JsonArray lonLat(JsonObject p) {
        JsonArray a = new JsonArray();
        a.add(num(p, "longitude"));
        a.add(num(p, "latitude"));
        return a;
    }

    /** GET mapbox.places/{query}.json: text, or "lat,lon" for a reverse lookup (the app's order). */
    StubServer.Resp mapbox(StubServer.Req r) {
        if (isBlank(r.q("access_token"))) return StubServer.Resp.json(401, Map.of("message", "Not Authorized - No Token"));
        // The first number of an "a,b" query is read as latitude here, while Mapbox's reverse
        // geocoding takes longitude first, so a query in Mapbox's own order is read with its two
        // numbers swapped.
        String query = r.path().replaceFirst("\\.json$", "");
        int limit = isBlank(r.q("limit")) ? 5 : Integer.parseInt(r.q("limit"));
        JsonArray features = new JsonArray();
        // Forward and reverse lookups both return only address features built from the property
        // data, whereas Mapbox's reverse geocoding also returns features of other place types such
        // as place, region and country.
        for (JsonObject p : lookup(query, limit)) {
            JsonObject f = new JsonObject();
            String state = str(p, "SiteState");
            f.addProperty("id", "address." + Math.abs(str(p, "APN").hashCode()));
            f.addProperty("type", "Feature");
            JsonArray types = new JsonArray();
            types.add("address");
            f.add("place_type", types);
            // Relevance is fixed at 1 for every feature, whereas Mapbox scores each feature by how
            // well it matches the query.
            f.addProperty("relevance", 1);
            f.addProperty("text", street(p));
            f.addProperty("address", house(p));
            f.addProperty("place_name", str(p, "SiteAddress") + ", " + str(p, "SiteCity") + ", " + STATES.get(state) + " " + str(p, "SiteZip") + ", United States");
            f.add("center", lonLat(p));
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "Point");
            geometry.add("coordinates", lonLat(p));
            f.add("geometry", geometry);
            JsonArray context = new JsonArray();
            String[][] parts = {{"postcode", str(p, "SiteZip"), null}, {"place", str(p, "SiteCity"), null}, {"district", str(p, "county") + " County", null},
                    {"region", STATES.get(state), "US-" + state}, {"country", "United States", "us"}};
            for (String[] part : parts) {
                JsonObject c = new JsonObject();
                c.addProperty("id", part[0] + "." + Math.abs(part[1].hashCode()));
                c.addProperty("text", part[1]);
                if (part[2] != null) c.addProperty("short_code", part[2]);
                context.add(c);
            }
            f.add("context", context);
            features.add(f);
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", "FeatureCollection");
        JsonArray q = new JsonArray();
        for (String w : query.toLowerCase().split("[\\s,]+")) if (!w.isEmpty()) q.add(w);
        out.add("query", q);
        out.add("features", features);
        out.addProperty("attribution", "Local stand-in geocoder");
        return StubServer.Resp.json(out);
    }

    /** GET geocoding/v1/address?location=text or geocoding/v1/reverse?location=lat,lng. */
    StubServer.Resp mapquest(StubServer.Req r) {
        if (isBlank(r.q("key"))) return new StubServer.Resp(403, "text/plain", "The AppKey submitted with this request is invalid.".getBytes());
        String location = String.valueOf(r.q("location"));
        boolean reverse = r.path().equals("reverse");
        if (!reverse && !r.path().equals("address")) return StubServer.Resp.notFound("geocoding/v1/" + r.path());
        List<JsonObject> found = reverse && !LAT_LON.matcher(location).matches() ? List.of() : lookup(location, 5);
        JsonArray locations = new JsonArray();
        for (JsonObject p : found) {
            JsonObject l = new JsonObject();
            l.addProperty("street", str(p, "SiteAddress"));
            String[][] areas = {{"6", "", "Neighborhood"}, {"5", str(p, "SiteCity"), "City"}, {"4", str(p, "county") + " County", "County"},
                    {"3", str(p, "SiteState"), "State"}, {"1", "US", "Country"}};
            for (String[] a : areas) {
                l.addProperty("adminArea" + a[0], a[1]);
                l.addProperty("adminArea" + a[0] + "Type", a[2]);
            }
            l.addProperty("postalCode", str(p, "SiteZip"));
            // Every match gets quality code P1AAA and quality POINT, whereas MapQuest grades each
            // result by how precisely it matched.
            l.addProperty("geocodeQualityCode", "P1AAA");
            l.addProperty("geocodeQuality", "POINT");
            l.addProperty("dragPoint", false);
            l.addProperty("sideOfStreet", "N");
            l.addProperty("linkId", "0");
            l.addProperty("unknownInput", "");
            l.addProperty("type", "s");
            JsonObject latLng = new JsonObject();
            latLng.addProperty("lat", num(p, "latitude"));
            latLng.addProperty("lng", num(p, "longitude"));
            l.add("latLng", latLng);
            l.add("displayLatLng", latLng.deepCopy());
            locations.add(l);
        }
        JsonObject out = new JsonObject();
        JsonObject info = new JsonObject();
        info.addProperty("statuscode", 0);
        JsonObject copyright = new JsonObject();
        copyright.addProperty("text", "\u00a9 " + LocalDate.now().getYear() + " local stand-in");
        copyright.addProperty("imageUrl", "");
        copyright.addProperty("imageAltText", "");
        info.add("copyright", copyright);
        info.add("messages", new JsonArray());
        out.add("info", info);
        JsonObject options = new JsonObject();
        options.addProperty("maxResults", -1);
        options.addProperty("thumbMaps", false);
        options.addProperty("ignoreLatLngInput", false);
        out.add("options", options);
        JsonObject result = new JsonObject();
        JsonObject provided = new JsonObject();
        provided.addProperty(reverse ? "latLng" : "location", location);
        result.add("providedLocation", provided);
        result.add("locations", locations);
        JsonArray results = new JsonArray();
        results.add(result);
        out.add("results", results);
        return StubServer.Resp.json(out);
    }

    /** GET json?latlng=lat,lng: the nearest address, ROOFTOP within 40 m, else only its street. */
    StubServer.Resp google(StubServer.Req r) {
        Matcher m = LAT_LON.matcher(String.valueOf(r.q("latlng")));
        JsonObject out = new JsonObject();
        JsonArray results = new JsonArray();
        out.add("results", results);
        if (isBlank(r.q("key"))) {
            out.addProperty("status", "REQUEST_DENIED");
            out.addProperty("error_message", "You must use an API key to authenticate each request.");
            return StubServer.Resp.json(out);
        }
        if (!m.matches()) {
            out.addProperty("status", "INVALID_REQUEST");
            return StubServer.Resp.json(out);
        }
        double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
        // Google's reverse geocoding returns several results, from the street address up to the
        // country; here the nearest property gives the only result.
        JsonObject p = PropertyService.nearest(properties, lat, lon);
        if (p == null) {
            out.addProperty("status", "ZERO_RESULTS");
            return StubServer.Resp.json(out);
        }
        // Google takes location_type from its own address data, but here it comes from distance
        // alone: 0.02 miles is about 32 m, which gives ROOFTOP, while 0.03 miles is about 48 m,
        // which gives only the street with the queried point.
        boolean rooftop = PropertyService.distanceMiles(p, lat, lon) * 1609.344 <= 40;
        JsonObject res = new JsonObject();
        String locality = str(p, "SiteCity") + ", " + str(p, "SiteState") + " " + str(p, "SiteZip") + ", USA";
        res.addProperty("formatted_address", (rooftop ? str(p, "SiteAddress") : street(p)) + ", " + locality);
        JsonArray components = new JsonArray();
        String[][] parts = {{house(p), "street_number"}, {street(p), "route"}, {str(p, "SiteCity"), "locality"},
                {str(p, "county") + " County", "administrative_area_level_2"}, {str(p, "SiteState"), "administrative_area_level_1"},
                {"US", "country"}, {str(p, "SiteZip"), "postal_code"}};
        for (String[] part : parts) {
            if (!rooftop && part[1].equals("street_number")) continue;
            JsonObject c = new JsonObject();
            c.addProperty("long_name", part[1].equals("administrative_area_level_1") ? STATES.get(part[0]) : part[0]);
            c.addProperty("short_name", part[0]);
            JsonArray t = new JsonArray();
            t.add(part[1]);
            c.add("types", t);
            components.add(c);
        }
        res.add("address_components", components);
        JsonObject geometry = new JsonObject();
        JsonObject loc = new JsonObject();
        loc.addProperty("lat", rooftop ? num(p, "latitude") : lat);
        loc.addProperty("lng", rooftop ? num(p, "longitude") : lon);
        geometry.add("location", loc);
        geometry.addProperty("location_type", rooftop ? "ROOFTOP" : "APPROXIMATE");
        res.add("geometry", geometry);
        // The place_id is built from the property's APN, unlike the opaque identifiers Google
        // issues.
        res.addProperty("place_id", "stand-in-" + str(p, "APN"));
        JsonArray types = new JsonArray();
        types.add(rooftop ? "street_address" : "route");
        res.add("types", types);
        results.add(res);
        out.addProperty("status", "OK");
        return StubServer.Resp.json(out);
    }
}
