/*
 * Stand-in for the app's API server. The real REST server cannot be had here, so this is a small
 * working replacement written from the app's request classes (models/network) and the API notes.
 * It runs on the JDK's own HTTP server (127.0.0.1), answers every request the app sends under
 * /api/v1, keeps its data in memory and seeds it from seed.json beside this file. Every answer is
 * computed from the request and that store. It uses only the JDK and Gson, no Android classes.
 */
package ru.ixdatix.tlum.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Usage: {@code StubServer s = StubServer.start(0); s.url(); ... s.stop();}. The seed is read from
 * the system property {@code stubserver.seed} (a file path) if set, else from the class path
 * resource {@code ru/ixdatix/tlum/stubs/server/seed.json}, else from
 * {@code stubs/ru/ixdatix/tlum/stubs/server/seed.json} relative to the working directory.
 */
public final class StubServer {
    private static final String API = "/api/v1";
    private static final String SEED_PATH = "stubs/ru/ixdatix/tlum/stubs/server/seed.json";
    private static final int DEFAULT_LIMIT = 24;
    private static final int[] PALETTE = {0x3F7FBF, 0xBF5F3F, 0x4F9F5F, 0x8F5FAF, 0xC09030, 0x3F9F9F, 0xAF4F7F, 0x6F7F8F};

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final ZoneId zone = ZoneId.systemDefault();
    private final LocalDate today = LocalDate.now(zone);
    private final long created = today.minusDays(10).atStartOfDay(zone).toEpochSecond();

    private final Map<Integer, String> cities = new LinkedHashMap<>();
    private final Map<Integer, String> types = new LinkedHashMap<>();
    private final Map<Integer, String> tagGroups = new LinkedHashMap<>();
    private final Map<Integer, int[]> tags = new LinkedHashMap<>();      // id -> {group}
    private final Map<Integer, String> tagNames = new HashMap<>();
    private final Map<String, String> providers = new LinkedHashMap<>();
    private final Map<Integer, Ev> events = new LinkedHashMap<>();
    private final Map<Integer, Nw> news = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> promoblocks = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> keys = new HashMap<>();
    private final Map<String, String> oauthCodes = new HashMap<>();    // one-time code -> provider
    private final Map<String, String> accessTokens = new HashMap<>();  // access token -> provider
    private final Map<String, User> providerUsers = new HashMap<>();

    private HttpServer http;
    private ExecutorService executor;
    private String base;
    private boolean verbose;

    private static final Comparator<Ev> EVENT_ORDER =
            Comparator.<Ev>comparingLong(e -> e.timeFrom).thenComparingInt(e -> e.id);
    private static final Comparator<Nw> NEWS_ORDER =
            Comparator.<Nw>comparingLong(n -> -n.published).thenComparingInt(n -> -n.id);

    private static final class Ev {
        int id, cityId, typeId;
        long timeFrom, timeTo;
        boolean promo;
        Set<Integer> tags = new HashSet<>();
        JsonObject seed;

        long end() {
            return timeTo >= timeFrom ? timeTo : Long.MAX_VALUE; // no end date: open-ended
        }
    }

    private static final class Nw {
        int id;
        long published;
        Set<Integer> tags = new HashSet<>();
        JsonObject seed;
    }

    private static final class User {
        int id;
        String email = "", password, firstName = "", lastName = "", phone = "", gender = "", birthday = "";
        int cityId;
        boolean subPush, subEmail, subCalendar, emailConfirmed;
        String avatarId = "", avatarType = "";
        byte[] avatar;
        String deviceToken, deviceType;
        int confirmRequests;
        final Map<Integer, long[]> calendar = new LinkedHashMap<>(); // event id -> {from, to}
    }

    private static final class Part {
        String name = "", filename, type = "";
        byte[] data;
    }

    private static final class Req {
        String method, path, apikey, contentType;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, Part> files = new HashMap<>();
        String emptyKey;          // payload key the app's parser reads first, sent empty on errors
        JsonElement emptyValue;

        String p(String k) {
            List<String> v = params.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String k) {
            List<String> v = params.get(k);
            return v == null ? Collections.emptyList() : v;
        }
    }

    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- start, stop, accessors

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.load(s.readSeed());
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort();
        return s;
    }

    /** The server root without /api/v1, e.g. http://127.0.0.1:8080 */
    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last device token sent with POST /user/device by the user with this e-mail, or null. */
    public synchronized String deviceToken(String email) {
        User u = userByEmail(email);
        return u == null ? null : u.deviceToken;
    }

    /** The user's calendar: event id -> {calendar_time_from, calendar_time_to} in seconds. */
    public synchronized Map<Integer, long[]> calendar(String email) {
        User u = userByEmail(email);
        Map<Integer, long[]> copy = new LinkedHashMap<>();
        if (u != null) {
            u.calendar.forEach((k, v) -> copy.put(k, v.clone()));
        }
        return copy;
    }

    /** The stored profile as GET /user sends it, or null. */
    public synchronized JsonObject user(String email) {
        User u = userByEmail(email);
        return u == null ? null : userJson(u);
    }

    /** How many e-mail confirmation requests the user has made. */
    public synchronized int emailConfirmRequests(String email) {
        User u = userByEmail(email);
        return u == null ? 0 : u.confirmRequests;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.verbose = true;
        System.out.println("Stub API server at " + s.url() + " (API under " + s.url() + API + ")");
    }

    // ---------------------------------------------------------------- seed

    private JsonObject readSeed() throws IOException {
        String prop = System.getProperty("stubserver.seed");
        InputStream in = prop != null ? Files.newInputStream(new File(prop).toPath())
                : StubServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            in = Files.newInputStream(new File(SEED_PATH).toPath());
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private void load(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            cities.put(e.getAsJsonObject().get("id").getAsInt(), str(e.getAsJsonObject(), "name"));
        }
        for (JsonElement e : seed.getAsJsonArray("types")) {
            types.put(e.getAsJsonObject().get("id").getAsInt(), str(e.getAsJsonObject(), "name"));
        }
        for (JsonElement e : seed.getAsJsonArray("tag_groups")) {
            tagGroups.put(e.getAsJsonObject().get("id").getAsInt(), str(e.getAsJsonObject(), "name"));
        }
        for (JsonElement e : seed.getAsJsonArray("tags")) {
            JsonObject o = e.getAsJsonObject();
            tags.put(o.get("id").getAsInt(), new int[]{o.get("group").getAsInt()});
            tagNames.put(o.get("id").getAsInt(), str(o, "name"));
        }
        for (JsonElement e : seed.getAsJsonArray("providers")) {
            providers.put(str(e.getAsJsonObject(), "id"), str(e.getAsJsonObject(), "name"));
        }
        for (JsonElement e : seed.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            Ev ev = new Ev();
            ev.seed = o;
            ev.id = o.get("id").getAsInt();
            ev.cityId = o.get("city").getAsInt();
            ev.typeId = o.get("type").getAsInt();
            ev.promo = o.has("is_promo") && o.get("is_promo").getAsBoolean();
            ev.timeFrom = day(o.get("from")).atStartOfDay(zone).toEpochSecond() + 12 * 3600;
            JsonElement to = o.get("to");
            ev.timeTo = to == null || to.isJsonNull() ? 0 : day(to).atStartOfDay(zone).toEpochSecond() + 13 * 3600;
            for (JsonElement t : arr(o, "tags")) {
                ev.tags.add(t.getAsInt());
            }
            events.put(ev.id, ev);
        }
        for (JsonElement e : seed.getAsJsonArray("news")) {
            JsonObject o = e.getAsJsonObject();
            Nw n = new Nw();
            n.seed = o;
            n.id = o.get("id").getAsInt();
            n.published = today.minusDays(o.get("days_ago").getAsInt()).atStartOfDay(zone).toEpochSecond() + 10 * 3600;
            for (JsonElement t : arr(o, "tags")) {
                n.tags.add(t.getAsInt());
            }
            news.put(n.id, n);
        }
        for (JsonElement e : seed.getAsJsonArray("promoblocks")) {
            promoblocks.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser();
            u.email = str(o, "email");
            u.password = str(o, "password");
            u.firstName = str(o, "first_name");
            u.lastName = str(o, "last_name");
            u.phone = str(o, "phone");
            u.gender = str(o, "gender");
            u.birthday = str(o, "birthday");
            u.cityId = o.has("city") ? o.get("city").getAsInt() : 0;
            JsonObject sub = o.getAsJsonObject("subscription");
            u.subPush = sub.get("push").getAsBoolean();
            u.subEmail = sub.get("email").getAsBoolean();
            u.subCalendar = sub.get("calendar").getAsBoolean();
            u.emailConfirmed = o.get("is_email_confirmed").getAsBoolean();
        }
    }

    /** A seed day: a number of days from today, or "sat"/"sun" of the coming weekend. */
    private LocalDate day(JsonElement v) {
        String s = v.getAsString();
        LocalDate sat = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
        if (s.equals("sat")) {
            return sat;
        }
        if (s.equals("sun")) {
            return sat.plusDays(1);
        }
        return today.plusDays(Integer.parseInt(s));
    }

    private User newUser() {
        User u = new User();
        u.id = users.size() + 1;
        users.add(u);
        return u;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(API + "/")) {
                api(ex, path.substring(API.length()));
            } else {
                page(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, error(500, String.valueOf(e), null, null));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = path;
        r.apikey = ex.getRequestHeaders().getFirst("X-Apikey");
        r.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        parseQuery(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        JsonObject reply;
        synchronized (this) {
            try {
                if (r.contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                    parseQuery(new String(body, StandardCharsets.UTF_8), r.params);
                } else if (r.contentType.toLowerCase().startsWith("multipart/form-data")) {
                    parseMultipart(body, r);
                }
                reply = route(r, body);
                reply.addProperty("code", 200);
            } catch (ApiError e) {
                reply = error(e.code, e.getMessage(), r.emptyKey, r.emptyValue);
            }
        }
        int code = reply.get("code").getAsInt();
        int status = code == 200 ? 200 : code == 401 || code == 403 ? code : 400;
        if (verbose) {
            System.out.println(r.method + " " + API + path + (ex.getRequestURI().getRawQuery() == null ? ""
                    : "?" + ex.getRequestURI().getRawQuery()) + " -> " + code);
        }
        sendJson(ex, status, reply);
    }

    /** Pages outside the API: plain images, avatars, the stand-in provider login pages and password restore. */
    private void page(HttpExchange ex, String path) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("/img/([^/]+)\\.png").matcher(path)).matches()) {
            send(ex, 200, "image/png", png(320, 180, PALETTE[Math.floorMod(m.group(1).hashCode(), PALETTE.length)]));
            return;
        }
        if ((m = Pattern.compile("/avatar/([^/]+)").matcher(path)).matches()) {
            synchronized (this) {
                for (User u : users) {
                    if (u.avatar != null && u.avatarId.equals(m.group(1))) {
                        send(ex, 200, u.avatarType, u.avatar);
                        return;
                    }
                }
            }
        }
        if ((m = Pattern.compile("/oauth2/([^/]+)/(login|callback)").matcher(path)).matches()
                && providers.containsKey(m.group(1))) {
            if (m.group(2).equals("login")) {
                String code;
                synchronized (this) {
                    code = token("c");
                    oauthCodes.put(code, m.group(1));
                }
                ex.getResponseHeaders().set("Location", base + "/oauth2/" + m.group(1) + "/callback?code=" + code);
                send(ex, 302, "text/html; charset=utf-8", new byte[0]);
            } else {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>Вход через "
                        + providers.get(m.group(1)) + " выполнен.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        if (path.equals("/user/password/restore")) {
            Map<String, List<String>> form = new HashMap<>();
            try (InputStream in = ex.getRequestBody()) {
                parseQuery(new String(in.readAllBytes(), StandardCharsets.UTF_8), form);
            }
            String html;
            if (!form.containsKey("email")) {
                html = "<form method=\"post\"><p>E-mail: <input type=\"email\" name=\"email\"></p>"
                        + "<p><input type=\"submit\" value=\"Восстановить пароль\"></p></form>";
            } else {
                synchronized (this) {
                    html = userByEmail(form.get("email").get(0)) != null
                            ? "<p>Письмо для восстановления пароля отправлено.</p>"
                            : "<p>Пользователь с таким e-mail не найден.</p>";
                }
            }
            send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static JsonObject error(int code, String message, String emptyKey, JsonElement emptyValue) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        JsonArray errors = new JsonArray();
        errors.add(message);
        o.add("errors", errors);
        if (emptyKey != null) {
            o.add(emptyKey, emptyValue);
        }
        return o;
    }

    private static void parseQuery(String q, Map<String, List<String>> into) {
        if (q == null || q.isEmpty()) {
            return;
        }
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            String v = i < 0 ? "" : decode(pair.substring(i + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseMultipart(byte[] body, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!bm.find()) {
            throw new ApiError(400, "Нет границы multipart");
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEndMark = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, headEndMark, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            Part part = new Part();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher nm = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(line);
                    Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                    part.name = nm.find() ? nm.group(1) : "";
                    part.filename = fm.find() ? fm.group(1) : null;
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            if (part.filename != null) {
                r.files.put(part.name, part);
            } else {
                r.params.computeIfAbsent(part.name, x -> new ArrayList<>())
                        .add(new String(part.data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- routes

    private JsonObject route(Req r, byte[] body) {
        String p = r.path;
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        Matcher m;
        if (get && p.equals("/apikey")) {
            return signIn(r);
        }
        if (post && p.equals("/user/register")) {
            return register(r);
        }
        if (post && p.equals("/user/password/change")) {
            return changePassword(r);
        }
        if (get && p.equals("/user")) {
            empty(r, "user", new JsonObject());
            JsonObject o = new JsonObject();
            o.add("user", userJson(needUser(r)));
            return o;
        }
        if (post && p.equals("/user")) {
            return updateUser(r);
        }
        if (post && p.equals("/user/email-confirm-request")) {
            needUser(r).confirmRequests++;
            return new JsonObject();
        }
        if (post && p.equals("/user/device")) {
            User u = needUser(r);
            if (r.p("token") == null || r.p("token").isEmpty()) {
                throw new ApiError(400, "Не передан token");
            }
            u.deviceToken = r.p("token");
            u.deviceType = r.p("type");
            return new JsonObject();
        }
        if (p.equals("/user/subscription") && (get || r.method.equals("PUT"))) {
            empty(r, get ? "status" : null, new JsonObject());
            User u = needUser(r);
            JsonObject o = new JsonObject();
            if (get) {
                o.add("status", subscriptionJson(u));
                return o;
            }
            JsonObject s = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            u.subPush = s.has("push") ? s.get("push").getAsBoolean() : u.subPush;
            u.subEmail = s.has("email") ? s.get("email").getAsBoolean() : u.subEmail;
            u.subCalendar = s.has("calendar") ? s.get("calendar").getAsBoolean() : u.subCalendar;
            return o;
        }
        if (get && p.equals("/oauth2/providers")) {
            JsonObject o = new JsonObject();
            o.add("data", gson.toJsonTree(new ArrayList<>(providers.keySet())));
            return o;
        }
        if (get && (m = Pattern.compile("/oauth2/([^/]+)/(redirect|token|apikey)").matcher(p)).matches()) {
            return oauth(r, m.group(1), m.group(2));
        }
        if (get && p.equals("/club-events")) {
            empty(r, "items", new JsonArray());
            return eventList(r);
        }
        if (get && p.equals("/club-events/types")) {
            JsonObject o = new JsonObject();
            o.add("items", idNames(types));
            return o;
        }
        if (get && (m = Pattern.compile("/club-event/(\\d+)").matcher(p)).matches()) {
            User u = caller(r);
            JsonObject o = new JsonObject();
            o.add("club_event", eventJson(event(m.group(1)), u));
            return o;
        }
        if (post && (m = Pattern.compile("/club-event/(add-to|remove-from)-calendar/(\\d+)").matcher(p)).matches()) {
            User u = needUser(r);
            Ev e = event(m.group(2));
            if (m.group(1).equals("add-to")) {
                long day = e.timeFrom - Math.floorMod(e.timeFrom, 86400L); // GMT day of the start
                long from = longParam(r, "calendar_time_from", day);
                u.calendar.put(e.id, new long[]{from, longParam(r, "calendar_time_to", from)});
            } else {
                u.calendar.remove(e.id);
            }
            return new JsonObject();
        }
        if (get && p.equals("/calendar-club-events")) {
            empty(r, "items", new JsonArray());
            return calendarList(r);
        }
        if (get && p.equals("/news")) {
            empty(r, "items", new JsonArray());
            return newsList(r);
        }
        if (get && (m = Pattern.compile("/news/(\\d+)").matcher(p)).matches()) {
            Nw n = news.get(Integer.parseInt(m.group(1)));
            if (n == null) {
                throw new ApiError(404, "Новость не найдена");
            }
            JsonObject o = new JsonObject();
            o.add("news", newsJson(n));
            return o;
        }
        if (get && p.equals("/tag/groups/for_news")) {
            JsonObject o = new JsonObject();
            o.add("tag_groups", idNames(tagGroups));
            return o;
        }
        if (get && (m = Pattern.compile("/promoblock/(\\d+)").matcher(p)).matches()) {
            empty(r, "item", new JsonObject());
            return promoblock(r, Integer.parseInt(m.group(1)));
        }
        throw new ApiError(404, "Неизвестный запрос: " + r.method + " " + p);
    }

    private static void empty(Req r, String key, JsonElement value) {
        r.emptyKey = key;
        r.emptyValue = value;
    }

    /** The user of the X-Apikey header; null when it is empty or absent; 403 when it is unknown. */
    private User caller(Req r) {
        if (r.apikey == null || r.apikey.isEmpty()) {
            return null;
        }
        User u = keys.get(r.apikey);
        if (u == null) {
            throw new ApiError(403, "Неверный ключ доступа");
        }
        return u;
    }

    private User needUser(Req r) {
        User u = caller(r);
        if (u == null) {
            throw new ApiError(401, "Требуется авторизация");
        }
        return u;
    }

    private JsonObject signIn(Req r) {
        String email = r.p("email"), password = r.p("password");
        User u = userByEmail(email);
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw new ApiError(401, "Неверный e-mail или пароль");
        }
        return issueKey(u);
    }

    private JsonObject issueKey(User u) {
        String key = token("k");
        keys.put(key, u);
        JsonObject o = new JsonObject();
        o.addProperty("apikey", key);
        return o;
    }

    private JsonObject register(Req r) {
        String email = r.p("email") != null ? r.p("email") : r.p("username");
        String password = r.p("password");
        if (email == null || !email.contains("@")) {
            throw new ApiError(400, "Неверный e-mail");
        }
        if (password == null || password.length() < 6) {
            throw new ApiError(400, "Пароль должен быть не короче 6 символов");
        }
        if (userByEmail(email) != null) {
            throw new ApiError(400, "Пользователь с таким e-mail уже зарегистрирован");
        }
        User u = newUser();
        u.email = email;
        u.password = password;
        u.firstName = orEmpty(r.p("first_name"));
        u.lastName = orEmpty(r.p("last_name"));
        u.gender = orEmpty(r.p("gender")).toLowerCase();
        u.phone = orEmpty(r.p("phone"));
        u.cityId = (int) longParam(r, "city", 0);
        u.subPush = u.subEmail = true;
        return new JsonObject();
    }

    private JsonObject changePassword(Req r) {
        User u = needUser(r);
        if (u.password == null || !u.password.equals(r.p("current_password"))) {
            throw new ApiError(400, "Неверный текущий пароль");
        }
        String np = r.p("new_password");
        if (np == null || np.length() < 6) {
            throw new ApiError(400, "Пароль должен быть не короче 6 символов");
        }
        u.password = np;
        return new JsonObject();
    }

    /** POST /user (multipart): a part that is absent keeps the stored value. */
    private JsonObject updateUser(Req r) {
        User u = needUser(r);
        String email = r.p("email");
        if (email != null && !email.equalsIgnoreCase(u.email)) {
            if (!email.contains("@")) {
                throw new ApiError(400, "Неверный e-mail");
            }
            User other = userByEmail(email);
            if (other != null) {
                throw new ApiError(400, "Пользователь с таким e-mail уже зарегистрирован");
            }
            u.email = email;
            u.emailConfirmed = false;
        }
        u.firstName = r.p("first_name") != null ? r.p("first_name") : u.firstName;
        u.lastName = r.p("last_name") != null ? r.p("last_name") : u.lastName;
        u.phone = r.p("phone") != null ? r.p("phone") : u.phone;
        u.birthday = r.p("birthday") != null ? r.p("birthday") : u.birthday;
        u.gender = r.p("gender") != null ? r.p("gender").toLowerCase() : u.gender;
        u.cityId = (int) longParam(r, "city_id", u.cityId);
        u.subPush = r.p("subscriptions[push]") != null ? "1".equals(r.p("subscriptions[push]")) : u.subPush;
        u.subEmail = r.p("subscriptions[email]") != null ? "1".equals(r.p("subscriptions[email]")) : u.subEmail;
        u.subCalendar = r.p("subscriptions[calendar]") != null ? "1".equals(r.p("subscriptions[calendar]")) : u.subCalendar;
        Part avatar = r.files.get("avatar");
        if (avatar != null && avatar.data.length > 0) {
            boolean jpeg = avatar.data.length > 1 && (avatar.data[0] & 0xff) == 0xFF && (avatar.data[1] & 0xff) == 0xD8;
            u.avatar = avatar.data;
            u.avatarType = jpeg ? "image/jpeg" : avatar.type.isEmpty() ? "application/octet-stream" : avatar.type;
            u.avatarId = u.id + "-" + token("a").substring(1, 9);
        }
        return new JsonObject();
    }

    private JsonObject oauth(Req r, String provider, String step) {
        if (!providers.containsKey(provider)) {
            throw new ApiError(404, "Неизвестный провайдер: " + provider);
        }
        JsonObject o = new JsonObject();
        switch (step) {
            case "redirect":
                o.addProperty("redirect", base + "/oauth2/" + provider + "/login");
                return o;
            case "token":
                String code = r.p("code");
                if (code == null || !provider.equals(oauthCodes.get(code))) {
                    throw new ApiError(400, "Неверный или использованный код");
                }
                oauthCodes.remove(code);
                String accessToken = token("t");
                accessTokens.put(accessToken, provider);
                o.addProperty("access_token", accessToken);
                return o;
            default:
                if (!provider.equals(accessTokens.get(r.p("access_token")))) {
                    throw new ApiError(400, "Неверный access_token");
                }
                User u = providerUsers.get(provider);
                if (u == null) {
                    u = newUser();
                    u.firstName = "Пользователь";
                    u.lastName = providers.get(provider);
                    u.emailConfirmed = true;
                    providerUsers.put(provider, u);
                }
                return issueKey(u);
        }
    }

    private JsonObject eventList(Req r) {
        User u = caller(r);
        long city = longParam(r, "city_id", 0), type = longParam(r, "type_id", 0);
        long from = longParam(r, "time_from", Long.MIN_VALUE), to = longParam(r, "time_to", Long.MAX_VALUE);
        boolean promo = "true".equals(r.p("is_promo")) || "1".equals(r.p("is_promo"));
        Set<Integer> wanted = tagParams(r);
        List<Ev> list = new ArrayList<>();
        for (Ev e : events.values()) {
            if ((city <= 0 || e.cityId == city) && (type <= 0 || e.typeId == type) && (!promo || e.promo)
                    && e.end() >= from && e.timeFrom <= to
                    && (wanted.isEmpty() || !Collections.disjoint(wanted, e.tags))) {
                list.add(e);
            }
        }
        long lastId = longParam(r, "last_id", 0);
        JsonArray items = new JsonArray();
        for (Ev e : page(list, lastId > 0 ? events.get((int) lastId) : null, lastId > 0, EVENT_ORDER, r)) {
            items.add(eventJson(e, u));
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    private JsonObject calendarList(Req r) {
        User u = needUser(r);
        long from = longParam(r, "calendar_time_from", 0), to = longParam(r, "calendar_time_to", Long.MAX_VALUE);
        List<Map.Entry<Integer, long[]>> entries = new ArrayList<>(u.calendar.entrySet());
        entries.sort(Comparator.<Map.Entry<Integer, long[]>>comparingLong(x -> x.getValue()[0]).thenComparing(Map.Entry::getKey));
        JsonArray items = new JsonArray();
        for (Map.Entry<Integer, long[]> x : entries) {
            if (x.getValue()[0] < to && x.getValue()[1] >= from) {
                JsonObject o = eventJson(events.get(x.getKey()), u);
                o.addProperty("calendar_time_from", x.getValue()[0]);
                o.addProperty("calendar_time_to", x.getValue()[1]);
                items.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    private JsonObject newsList(Req r) {
        long group = longParam(r, "tag_group_id", -1);
        Set<Integer> wanted = tagParams(r);
        List<Nw> list = new ArrayList<>();
        for (Nw n : news.values()) {
            boolean inGroup = group < 0;
            for (int t : n.tags) {
                inGroup |= tags.containsKey(t) && tags.get(t)[0] == group;
            }
            if (inGroup && (wanted.isEmpty() || !Collections.disjoint(wanted, n.tags))) {
                list.add(n);
            }
        }
        long lastId = longParam(r, "last_id", 0);
        JsonArray items = new JsonArray();
        for (Nw n : page(list, lastId > 0 ? news.get((int) lastId) : null, lastId > 0, NEWS_ORDER, r)) {
            items.add(newsJson(n));
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    private JsonObject promoblock(Req r, int id) {
        User u = caller(r);
        JsonObject seed = promoblocks.get(id);
        if (seed == null) {
            throw new ApiError(404, "Промоблок не найден");
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("title", str(seed, "title"));
        JsonArray n = new JsonArray(), e = new JsonArray();
        for (JsonElement x : arr(seed, "news")) {
            if (news.containsKey(x.getAsInt())) {
                n.add(newsJson(news.get(x.getAsInt())));
            }
        }
        for (JsonElement x : arr(seed, "club_events")) {
            if (events.containsKey(x.getAsInt())) {
                e.add(eventJson(events.get(x.getAsInt()), u));
            }
        }
        item.add("news", n);
        item.add("club_events", e);
        JsonObject o = new JsonObject();
        o.add("item", item);
        return o;
    }

    /** The items after {@code last} in {@code order}; an unknown last id gives none. */
    private static <T> List<T> page(List<T> list, T last, boolean hasLastId, Comparator<T> order, Req r) {
        List<T> out = new ArrayList<>();
        if (hasLastId && last == null) {
            return out;
        }
        list.sort(order);
        long limit = longParam(r, "limit", DEFAULT_LIMIT);
        for (T t : list) {
            if (out.size() >= (limit > 0 ? limit : DEFAULT_LIMIT)) {
                break;
            }
            if (last == null || order.compare(t, last) > 0) {
                out.add(t);
            }
        }
        return out;
    }

    private static Set<Integer> tagParams(Req r) {
        Set<Integer> out = new HashSet<>();
        List<String> all = new ArrayList<>(r.all("tags[]"));
        all.addAll(r.all("tags"));
        for (String t : all) {
            try {
                int id = Integer.parseInt(t.trim());
                if (id > 0) {
                    out.add(id); // -1 means all
                }
            } catch (NumberFormatException ignored) {
                // an empty or odd tag filters nothing
            }
        }
        return out;
    }

    private Ev event(String id) {
        Ev e = events.get(Integer.parseInt(id));
        if (e == null) {
            throw new ApiError(404, "Событие не найдено");
        }
        return e;
    }

    // ---------------------------------------------------------------- JSON of stored objects

    private JsonObject eventJson(Ev e, User u) {
        JsonObject s = e.seed, o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("name", str(s, "name"));
        o.addProperty("announcement", str(s, "announcement"));
        o.addProperty("full_text", str(s, "full_text"));
        o.add("image", image(str(s, "image")));
        o.add("city", idName(e.cityId, cities.get(e.cityId)));
        o.addProperty("url", base + "/events/" + e.id);
        o.add("event_type", idName(e.typeId, types.get(e.typeId)));
        o.addProperty("is_promo", e.promo);
        o.addProperty("is_premiere", s.has("is_premiere") && s.get("is_premiere").getAsBoolean());
        o.addProperty("time_created", created);
        o.addProperty("time_modifed", created);
        o.addProperty("time_published", created);
        o.addProperty("time_from", e.timeFrom);
        o.addProperty("time_to", e.timeTo);
        o.addProperty("day_time_from", str(s, "day_time_from"));
        o.addProperty("day_time_to", str(s, "day_time_to"));
        o.add("author", new JsonObject());
        o.addProperty("age", s.has("age") ? s.get("age").getAsInt() : -1);
        o.addProperty("address", str(s, "address"));
        o.addProperty("is_add_to_calendar", u != null && u.calendar.containsKey(e.id));
        o.addProperty("copyright", str(s, "copyright"));
        o.addProperty("counter", "");
        o.add("link", s.has("link") ? link(s.getAsJsonObject("link")) : JsonNull.INSTANCE);
        JsonArray t = new JsonArray();
        for (int id : e.tags) {
            t.add(idName(id, tagNames.get(id)));
        }
        o.add("tags", t);
        JsonArray links = new JsonArray();
        for (JsonElement l : arr(s, "links")) {
            links.add(link(l.getAsJsonObject()));
        }
        o.add("links", links);
        return o;
    }

    private JsonObject newsJson(Nw n) {
        JsonObject s = n.seed, o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("title", str(s, "title"));
        o.addProperty("preview", str(s, "preview"));
        o.addProperty("full_text", str(s, "full_text"));
        o.add("image", image(str(s, "image")));
        o.addProperty("url", base + "/news/" + n.id);
        o.addProperty("copyrights", str(s, "copyrights"));
        o.addProperty("time_published", n.published);
        return o;
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        o.addProperty("gender", u.gender);
        o.addProperty("birthday", u.birthday);
        o.add("city", idName(u.cityId, cities.getOrDefault(u.cityId, "")));
        JsonObject avatar = new JsonObject();
        avatar.addProperty("id", u.avatarId);
        avatar.addProperty("url", u.avatar == null ? "" : base + "/avatar/" + u.avatarId);
        o.add("avatar", avatar);
        o.add("subscription", subscriptionJson(u));
        o.addProperty("is_email_confirmed", u.emailConfirmed);
        return o;
    }

    private static JsonObject subscriptionJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("push", u.subPush);
        o.addProperty("email", u.subEmail);
        o.addProperty("calendar", u.subCalendar);
        return o;
    }

    private JsonObject link(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("href", str(s, "href"));
        o.add("image", image(str(s, "image")));
        return o;
    }

    private JsonObject image(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("src", base + "/img/" + name + ".png");
        return o;
    }

    private static JsonObject idName(int id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name == null ? "" : name);
        return o;
    }

    private static JsonArray idNames(Map<Integer, String> map) {
        JsonArray a = new JsonArray();
        map.forEach((id, name) -> a.add(idName(id, name)));
        return a;
    }

    // ---------------------------------------------------------------- small helpers

    private User userByEmail(String email) {
        for (User u : users) {
            if (email != null && !email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private String token(String prefix) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static long longParam(Req r, String key, long def) {
        try {
            return r.p(key) == null ? def : Long.parseLong(r.p(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** A solid-colour RGB PNG, written by hand so no desktop classes are loaded. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
