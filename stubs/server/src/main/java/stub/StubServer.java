// Stand-in for the app's outside web services on 127.0.0.1:8089 (property/login service, net sheets, PDF mail, CoreFact, Campaign Monitor, Slack, geocoders, SES, web pages) with a mail outbox.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Runs a small HTTP server on the loopback address that answers, from in-memory state and JSON
 * data files, the requests the app would send to several outside web services. Each request is
 * read once in serve, where form-encoded bodies are merged into the query map. The first route
 * whose prefix matches the raw path gets a Req carrying the decoded rest of that path, so the
 * order of routes in the constructor decides overlapping prefixes. A RuntimeException in any
 * handler becomes a 400 reply. Handlers share the mail outbox, subscriber lists, account and farm
 * records and posted chat texts. These live only as long as the process, though each mail is also
 * written under the outbox directory, and read-back routes let tests see what was sent.
 */
public class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One request: method, path below the route prefix, decoded query, raw body and headers. */
    record Req(String method, String path, Map<String, String> query, String body, Map<String, List<String>> headers) {
        String q(String name) { return query.get(name); }
        JsonObject json() {
            JsonElement e = body.isBlank() ? null : JsonParser.parseString(body);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
        String header(String name) {
            for (Map.Entry<String, List<String>> h : headers.entrySet())
                if (h.getKey() != null && h.getKey().equalsIgnoreCase(name) && !h.getValue().isEmpty()) return h.getValue().get(0);
            return null;
        }
    }

    record Resp(int status, String type, byte[] body) {
        static Resp json(int status, Object o) {
            return new Resp(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
        static Resp json(Object o) { return json(200, o); }
        static Resp html(String s) { return new Resp(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Resp notFound(String what) { return json(404, Map.of("code", "NOT_FOUND", "message", what)); }
    }

    final Path dataDir;
    final Path outboxDir;
    final Map<String, Function<Req, Resp>> routes = new LinkedHashMap<>();
    final List<JsonObject> outbox = new ArrayList<>();
    final List<String> slackMessages = new ArrayList<>();
    final Map<String, Map<String, JsonObject>> subscribers = new ConcurrentHashMap<>();
    final Map<String, JsonObject> corefactAccounts = new ConcurrentHashMap<>();
    final List<JsonObject> corefactFarms = new ArrayList<>();
    final AtomicInteger ids = new AtomicInteger();
    final AtomicInteger corefactIds = new AtomicInteger(1000);
    final JsonObject pages;

    StubServer(Path dataDir, Path outboxDir) throws IOException {
        this.dataDir = dataDir;
        this.outboxDir = outboxDir;
        this.pages = load("pages.json").getAsJsonObject("pages");
        PropertyService ws = new PropertyService(this);
        NetSheets netSheets = new NetSheets(load("fees.json"));
        Geocoding geo = new Geocoding(ws.properties);
        routes.put("/ws/", ws::handle);
        routes.put("/netcalcs/api/v2/netsheet/", netSheets::handle);
        routes.put("/api/v2/report/pdf/mail", this::pdfMail);
        routes.put("/corefact/", this::corefact);
        routes.put("/createsend/subscribers/", this::createsend);
        routes.put("/slack/", this::slack);
        routes.put("/mapbox/mapbox.places/", geo::mapbox);
        routes.put("/mapquest/geocoding/v1/", geo::mapquest);
        routes.put("/google/geocode/json", geo::google);
        routes.put("/ses/send", this::ses);
        routes.put("/outbox", r -> Resp.json(Map.of("messages", outboxCopy())));
        routes.put("/pages/", this::page);
    }

    JsonObject load(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir.resolve(name))).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(setting("stub.data", "STUB_DATA_DIR", "stubs/server/data"));
        Path outbox = Path.of(setting("outbox.dir", "OUTBOX_DIR", "target/outbox"));
        int port = Integer.parseInt(setting("stub.port", "STUB_PORT", "8089"));
        StubServer stub = new StubServer(data, outbox);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::serve);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + port + "/ (data " + data.toAbsolutePath() + ", outbox " + outbox.toAbsolutePath() + ")");
    }

    static String setting(String property, String env, String fallback) {
        String v = System.getProperty(property, System.getenv(env));
        return v == null || v.isBlank() ? fallback : v;
    }

    void serve(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String body;
            try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) query.putAll(parseQuery(body));
            resp = Resp.notFound("No route for " + path);
            for (Map.Entry<String, Function<Req, Resp>> route : routes.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    String rest = URLDecoder.decode(path.substring(route.getKey().length()), StandardCharsets.UTF_8);
                    resp = route.getValue().apply(new Req(ex.getRequestMethod(), rest, query, body, ex.getRequestHeaders()));
                    break;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Resp.json(400, Map.of("code", "BAD_REQUEST", "message", String.valueOf(e.getMessage())));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + resp.status());
        ex.getResponseHeaders().set("Content-Type", resp.type());
        ex.sendResponseHeaders(resp.status(), resp.body().length == 0 ? -1 : resp.body().length);
        try (OutputStream out = ex.getResponseBody()) { out.write(resp.body()); }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- mail outbox ----

    /** Keeps a message in memory and writes it (and its attachments) under the outbox directory. */
    synchronized JsonObject mail(String from, List<String> to, String subject, String body, Map<String, byte[]> attachments) {
        String id = Instant.now().toEpochMilli() + "-" + ids.incrementAndGet();
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("time", Instant.now().toString());
        m.addProperty("from", from);
        m.add("to", GSON.toJsonTree(to));
        m.addProperty("subject", subject);
        m.addProperty("body", body);
        m.add("attachments", GSON.toJsonTree(new ArrayList<>(attachments.keySet())));
        outbox.add(m);
        try {
            Files.createDirectories(outboxDir);
            Files.writeString(outboxDir.resolve(id + ".json"), GSON.toJson(m));
            for (Map.Entry<String, byte[]> a : attachments.entrySet())
                Files.write(outboxDir.resolve(id + "-" + a.getKey().replaceAll("[^A-Za-z0-9._-]", "_")), a.getValue());
        } catch (IOException e) {
            System.err.println("Cannot write outbox: " + e);
        }
        return m;
    }

    synchronized List<JsonObject> outboxCopy() { return new ArrayList<>(outbox); }

    Resp ses(Req r) {
        JsonObject b = r.json();
        List<String> to = strings(b.get("to"));
        if (to.isEmpty()) return Resp.json(400, Map.of("code", "InvalidParameterValue", "message", "Missing destination"));
        JsonObject m = mail(str(b, "from"), to, str(b, "subject"), str(b, "body"), Map.of());
        return Resp.json(Map.of("MessageId", m.get("id").getAsString()));
    }

    /** NetCalcs PDF mail: renders the posted net sheet report as a PDF and mails it. */
    Resp pdfMail(Req r) {
        if (!"POST".equals(r.method())) return Resp.json(405, Map.of("code", "METHOD", "message", "POST only"));
        String key = r.header("NETCALCS-SECURITY-KEY");
        if (key == null || key.isBlank()) return Resp.json(401, Map.of("code", "UNAUTHORIZED", "message", "Missing security key"));
        JsonObject data = r.json().getAsJsonObject("data");
        if (data == null || !data.has("ReportData") || !data.get("ReportData").isJsonObject())
            return Resp.json(400, Map.of("code", "REPORT_DATA_MISSING", "message", "data.ReportData is required"));
        JsonObject config = data.has("EmailConfiguration") && data.get("EmailConfiguration").isJsonObject() ? data.getAsJsonObject("EmailConfiguration") : new JsonObject();
        List<String> to = strings(field(config, "to"));
        if (to.isEmpty() || !to.stream().allMatch(a -> a.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
            return Resp.json(400, Map.of("code", "EMAIL_INVALID", "message", "A valid recipient address is required"));
        JsonObject report = data.getAsJsonObject("ReportData");
        byte[] pdf = Pdfs.netSheet(report);
        String title = Pdfs.path(report, "body", "report", "title");
        String from = strings(field(config, "from")).stream().findFirst().orElse("netsheets@127.0.0.1");
        JsonObject m = mail(from, to, title.isEmpty() ? "Net sheet" : title, "Your estimate is attached.", Map.of("estimate.pdf", pdf));
        return Resp.json(Map.of("status", "sent", "messageId", m.get("id").getAsString()));
    }

    // ---- CoreFact ----

    Resp corefact(Req r) {
        // Read-back for tests: the accounts and the uploaded farms.
        if (r.path().equals("uploads") && "GET".equals(r.method())) {
            synchronized (corefactFarms) { return Resp.json(Map.of("accounts", new ArrayList<>(corefactAccounts.values()), "farms", new ArrayList<>(corefactFarms))); }
        }
        if (isBlank(r.q("access_token"))) return Resp.json(401, Map.of("status", "error", "errorMessage", "Missing access token"));
        JsonObject b = r.json();
        if (r.path().equals("linkAccount")) {
            String email = str(b, "email").trim().toLowerCase();
            if (!email.contains("@")) return Resp.json(Map.of("status", "error", "errorMessage", "A valid email is required"));
            JsonObject account = corefactAccounts.get(email);
            String accountStatus;
            if (account != null) {
                accountStatus = "LINKED";
            } else {
                account = new JsonObject();
                account.addProperty("corefact_account_id", corefactIds.incrementAndGet());
                account.addProperty("email", email);
                for (String f : List.of("first", "last", "state")) account.addProperty(f, str(b, f));
                corefactAccounts.put(email, account);
                // Linking an unknown address leaves an account to finish on the web; creating one with a password completes it.
                accountStatus = isBlank(str(b, "password")) ? "UNLINKED_ACCOUNT" : "CREATED";
            }
            int id = account.get("corefact_account_id").getAsInt();
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "ok");
            reply.addProperty("errorMessage", "");
            reply.addProperty("external_id", str(b, "external_id"));
            reply.addProperty("corefact_account_id", id);
            reply.addProperty("account_status", accountStatus);
            reply.addProperty("sso_url", "http://127.0.0.1:8089/pages/corefact-sso.html?email=" + encode(email) + "&account=" + id);
            return Resp.json(reply);
        }
        if (r.path().equals("farm")) {
            int id = b.has("corefact_account_id") && !b.get("corefact_account_id").isJsonNull() ? b.get("corefact_account_id").getAsInt() : -1;
            if (corefactAccounts.values().stream().noneMatch(a -> a.get("corefact_account_id").getAsInt() == id))
                return Resp.json(Map.of("status", "error", "errorMessage", "Unknown CoreFact account " + id));
            JsonArray farm = b.has("farm") && b.get("farm").isJsonArray() ? b.getAsJsonArray("farm") : new JsonArray();
            if (farm.isEmpty()) return Resp.json(Map.of("status", "error", "errorMessage", "The farm has no properties"));
            synchronized (corefactFarms) { corefactFarms.add(b); }
            return Resp.json(Map.of("status", "ok", "errorMessage", "Farm '" + str(b, "farm_name") + "' uploaded with " + farm.size() + " properties"));
        }
        return Resp.notFound("CoreFact " + r.path());
    }

    // ---- Campaign Monitor ----

    Resp createsend(Req r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return Resp.json(401, Map.of("Code", 50, "Message", "Must be logged in."));
        String user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        if (user.startsWith(":") || !user.contains(":")) return Resp.json(401, Map.of("Code", 100, "Message", "Invalid API Key"));
        Matcher m = Pattern.compile("([^/]+)\\.json").matcher(r.path());
        if (!m.matches()) return Resp.notFound("list");
        Map<String, JsonObject> list = subscribers.computeIfAbsent(m.group(1), k -> new ConcurrentHashMap<>());
        if ("GET".equals(r.method())) {
            JsonObject s = list.get(String.valueOf(r.q("email")).toLowerCase());
            return s == null ? Resp.json(400, Map.of("Code", 203, "Message", "Subscriber not in list or has already been removed.")) : Resp.json(s);
        }
        JsonObject b = r.json();
        String email = str(b, "EmailAddress").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Resp.json(400, Map.of("Code", 1, "Message", "Invalid Email Address"));
        JsonObject s = new JsonObject();
        s.addProperty("EmailAddress", email);
        s.addProperty("Name", str(b, "Name"));
        s.addProperty("Date", Instant.now().toString());
        s.addProperty("State", "Active");
        list.put(email.toLowerCase(), s);
        return Resp.json(201, email);
    }

    // ---- Slack ----

    Resp slack(Req r) {
        if (r.path().equals("messages") && "GET".equals(r.method())) {
            synchronized (slackMessages) { return Resp.json(Map.of("messages", new ArrayList<>(slackMessages))); }
        }
        String text = str(r.json(), "text");
        if (text.isBlank()) return Resp.json(400, Map.of("ok", false, "error", "no_text"));
        synchronized (slackMessages) { slackMessages.add(text); }
        return Resp.json(Map.of("ok", true));
    }

    // ---- web pages ----

    Resp page(Req r) {
        if (r.path().equals("rep-photo.png")) return new Resp(200, "image/png", photo());
        String name = r.path().replaceFirst("\\.html$", "");
        if (!pages.has(name)) return Resp.notFound("page " + r.path());
        String html = pages.get(name).getAsString();
        Matcher m = Pattern.compile("\\{\\{(\\w+)}}").matcher(html);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(escape(r.query().getOrDefault(m.group(1), ""))));
        m.appendTail(sb);
        return Resp.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>" + sb + "</body></html>");
    }

    /** Placeholder rep photo: one solid disc. */
    static byte[] photo() {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    // ---- helpers ----

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonElement field(JsonObject o, String name) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isJsonNull()) return e.getValue();
        return null;
    }

    /** A string, a comma-separated string or an array of strings, as a list. */
    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) { for (JsonElement x : e.getAsJsonArray()) out.addAll(strings(x)); return out; }
        for (String s : e.getAsString().split("[,;]")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    static boolean isBlank(String s) { return s == null || s.isBlank(); }

    static String encode(String s) { return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
