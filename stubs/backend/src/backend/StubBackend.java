// Stand-in for the app's backend: serves the live-TV API, config, images and stream manifests from stubs/backend/data.json.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * An in-memory backend on 127.0.0.1. Programmes are expanded from the daily slots in the data file for whatever
 * day is asked about; sessions, play views, heartbeats and recordings live as long as the server does.
 * Application failures answer HTTP 200 with success false and an error_code, so the app can read them; only
 * unknown paths (404), malformed requests (400) and /config without a session (401) use other HTTP statuses.
 */
public final class StubBackend {
    /** One received HTTP request. query is the raw query string (null if none); body is "" when empty. */
    public static final class Request {
        public final String method, path, query, body, authorization;

        Request(String method, String path, String query, String body, String authorization) {
            this.method = method; this.path = path; this.query = query; this.body = body; this.authorization = authorization;
        }

        @Override public String toString() { return method + " " + path + (query == null ? "" : "?" + query); }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final ZoneId zone = ZoneId.systemDefault();
    private static final long MINUTE = 60_000, DAY = 86_400_000, SEGMENT_MS = 2_000, LIVE_MS = 30_000;
    private static final byte[] PIXEL = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /** One airing of a daily slot on a channel. */
    private record Prog(JsonObject ch, JsonObject slot, long start, long end) {
        long channelId() { return ch.get("id").getAsLong(); }
        String id() { return channelId() + "-" + start; }
        String s(String key) { return str(slot, key); }
        Integer i(String key) { return integer(slot, key); }
    }

    private static final class Rec {
        final String id; final Prog p; long progress;
        Rec(String id, Prog p) { this.id = id; this.p = p; }
    }

    private record Reply(int status, String type, byte[] body) {}
    private record Route(String method, Pattern pattern, Function<Call, Reply> handler) {}
    private record Call(Request req, Matcher m, HttpExchange ex, Map<String, List<String>> query) {
        String param(String k) { List<String> v = query.get(k); return v == null ? null : v.get(0); }
        long longParam(String k, long otherwise) { String v = param(k); return v == null ? otherwise : Long.parseLong(v); }
        JsonObject json() { return req.body.isBlank() ? new JsonObject() : JsonParser.parseString(req.body).getAsJsonObject(); }
    }

    private final String publicBase;
    private final List<JsonObject> accounts = new ArrayList<>();
    private final Map<Long, JsonObject> channels = new LinkedHashMap<>();
    private final Map<Long, List<JsonObject>> slots = new HashMap<>();
    private final JsonArray languages;
    private final long quota, mbPerMinute;
    private long used;
    private final Map<String, Rec> recordings = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();      // token -> account
    private final Map<Integer, Long> channelViews = new HashMap<>();       // channel_view_id -> channel
    private final Map<Integer, String> dvrViews = new HashMap<>();         // dvr_view_id -> recording id, "" for lookback
    private final Map<Integer, Integer> heartbeats = new HashMap<>();      // either kind of view id -> count
    private final Map<Long, Integer> lastViews = new HashMap<>();          // channel -> latest channel_view_id
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final Set<Long> notPreferred = new HashSet<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private int nextViewId = 1, nextRecording;
    private final HttpServer server;
    private final ExecutorService pool;

    public static StubBackend start(int port) { return start(port, Path.of("stubs/backend/data.json")); }

    public static StubBackend start(int port, Path dataFile) {
        try {
            return new StubBackend(port, dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 4886);
        System.out.println("Stub backend on " + backend.origin());
        Thread.currentThread().join();
    }

    private StubBackend(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        publicBase = data.get("public_base").getAsString();
        data.getAsJsonArray("accounts").forEach(a -> accounts.add(a.getAsJsonObject()));
        data.getAsJsonArray("channels").forEach(c -> channels.put(c.getAsJsonObject().get("id").getAsLong(), c.getAsJsonObject()));
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("programmes").entrySet()) {
            long id = Long.parseLong(e.getKey());
            List<JsonObject> day = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(s -> day.add(s.getAsJsonObject()));
            day.sort(Comparator.comparingInt(s -> s.get("start_minute_of_day").getAsInt()));
            int minute = 0;
            for (JsonObject s : day) {
                if (s.get("start_minute_of_day").getAsInt() != minute) throw new IllegalStateException("Channel " + id + ": gap or overlap at minute " + minute);
                minute += s.get("minutes").getAsInt();
            }
            if (minute != 1440 || !channels.containsKey(id)) throw new IllegalStateException("Channel " + id + ": unknown, or its day does not end at minute 1440");
            slots.put(id, day);
        }
        if (!slots.keySet().containsAll(channels.keySet())) throw new IllegalStateException("A channel has no programmes");
        languages = data.getAsJsonArray("languages");
        JsonObject storage = data.getAsJsonObject("storage");
        quota = storage.get("quota").getAsLong();
        used = storage.get("used").getAsLong();
        mbPerMinute = storage.get("mb_per_minute").getAsLong();
        for (JsonElement e : data.getAsJsonArray("recordings")) {
            JsonObject r = e.getAsJsonObject();
            long day = LocalDate.now(zone).plusDays(r.get("day_offset").getAsLong()).atStartOfDay(zone).toInstant().toEpochMilli();
            Rec rec = new Rec(r.get("id").getAsString(), programmeAt(r.get("channel_id").getAsLong(), day + r.get("start_minute_of_day").getAsLong() * MINUTE));
            rec.progress = r.has("progress") ? r.get("progress").getAsLong() : 0;
            recordings.put(rec.id, rec);
        }
        nextRecording = recordings.size() + 1;

        route("POST", "/live/session", this::session);
        route("GET", "/live/channels", c -> ok("data", channelList()));
        route("GET", "/live/channels/preferred", this::preferred);
        route("POST", "/live/channels/preferred/(\\d+)", c -> signedIn(c, false, this::togglePreferred));
        route("GET", "/live/channels/(\\d+)/program", this::program);
        route("GET", "/live/channels/(\\d+)/events", this::events);
        route("GET", "/live/languages", c -> ok("data", languages));
        route("POST", "/live/play/start", this::playStart);
        route("POST", "/live/play/continue", this::playContinue);
        route("POST", "/live/(?:play|dvr)/license", c -> fail(501, "No DRM licences here"));
        route("POST", "/live/lookback/start", this::lookbackStart);
        route("POST", "/live/dvr/start", this::dvrStart);
        route("POST", "/live/dvr/continue", this::dvrContinue);
        route("GET", "/live/recordings", c -> ok("data", obj("recorded", recordingList(false), "scheduled", recordingList(true)), "storage", storage()));
        route("POST", "/live/recordings", c -> signedIn(c, true, this::record));
        route("DELETE", "/live/recordings/([^/]+)", c -> signedIn(c, true, this::deleteRecording));
        route("POST", "/live/series/([^/]+)/seasons/(\\d+)", c -> signedIn(c, true, this::recordSeason));
        route("GET", "/live/search", c -> signedIn(c, false, this::search));
        route("GET", "/config", this::config);
        route("GET", "/streams/(\\d+)(?:/lookback/(\\d+)|/recordings/([^/]+))?/(index\\.mpd|index\\.m3u8|init\\.mp4|(?:en|fr)\\.vtt|seg-(\\d+)\\.(?:m4s|ts))", this::stream);
        route("GET", "/images/.+\\.png", c -> new Reply(200, "image/png", PIXEL));

        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "stub-backend"); t.setDaemon(true); return t; });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    // ---- API for tests ----

    public int port() { return server.getAddress().getPort(); }
    public String origin() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    public List<Request> requests() { return List.copyOf(requests); }
    public void clearRequests() { requests.clear(); }
    /** Heartbeats (play/continue or dvr/continue) counted for a channel view or DVR/lookback view id. */
    public synchronized int heartbeats(int viewId) { return heartbeats.getOrDefault(viewId, 0); }
    public synchronized Integer lastViewId(long channelId) { return lastViews.get(channelId); }
    /** The next request for this path answers HTTP 503, as a server briefly down would. */
    public void failNext(String path) { failing.add(path); }
    /** The token POST /live/session would issue for these credentials, or null if they are wrong. */
    public String openSession(String name, String password) { return createSession(name, password); }

    // ---- HTTP plumbing ----

    private void route(String method, String regex, Function<Call, Reply> handler) { routes.add(new Route(method, Pattern.compile(regex), handler)); }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            Request req = new Request(ex.getRequestMethod(), uri.getPath(), uri.getRawQuery(),
                    new String(ex.getRequestBody().readAllBytes(), UTF_8), ex.getRequestHeaders().getFirst("Authorization"));
            requests.add(req);
            Reply reply;
            try {
                reply = failing.remove(req.path) ? json(503, obj("success", false, "error_code", 503, "msg", "Unavailable")) : dispatch(req, ex);
            } catch (RuntimeException e) {
                reply = json(400, obj("success", false, "error_code", 400, "msg", "Bad request: " + e));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length);
            ex.getResponseBody().write(reply.body);
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(Request req, HttpExchange ex) {
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(req.path);
            if (r.method.equals(req.method) && m.matches()) {
                Call call = new Call(req, m, ex, parseQuery(req.query));
                synchronized (this) { return r.handler.apply(call); }
            }
        }
        return json(404, obj("success", false, "error_code", 404, "msg", "No such call: " + req.method + " " + req.path));
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            q.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    /** A JSON object from key/value pairs; a later key replaces an earlier one in the same object. */
    private static JsonObject obj(Object... kv) { return put(new JsonObject(), kv); }
    private static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }
    private static Reply json(int status, JsonObject o) { return new Reply(status, "application/json", GSON.toJson(o).getBytes(UTF_8)); }
    private static Reply ok(Object... kv) { return json(200, put(obj("success", true), kv)); }
    private static Reply fail(int code, String msg) { return json(200, obj("success", false, "error_code", code, "msg", msg)); }
    private static Reply notFound(String msg) { return json(404, obj("success", false, "error_code", 404, "msg", msg)); }
    private static String str(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
    private static Integer integer(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? null : e.getAsInt(); }
    private static String text(Object o) { return o == null ? null : o.toString(); }
    private static long now() { return System.currentTimeMillis(); }

    /** The session token in an Authorization header: the bare token, also accepted as "Bearer t" or "session=t". */
    private static String token(String authorization) {
        if (authorization == null) return null;
        String t = authorization.trim();
        for (String prefix : List.of("Bearer ", "session=")) if (t.startsWith(prefix)) t = t.substring(prefix.length()).trim();
        return t;
    }

    private Reply signedIn(Call c, boolean needsDvr, Function<Call, Reply> handler) {
        JsonObject account = sessions.get(token(c.req.authorization));
        if (account == null) return fail(401, "Not signed in");
        if (needsDvr && !account.get("dvr_enabled").getAsBoolean()) return fail(403, "DVR is not enabled for this account");
        return handler.apply(c);
    }

    // ---- schedule ----

    /** The airings of a channel overlapping [from, to); each slot ends where the next one starts, so days join up across DST. */
    private List<Prog> schedule(long channelId, long from, long to) {
        List<JsonObject> day = slots.get(channelId);
        List<Prog> out = new ArrayList<>();
        LocalDate last = LocalDate.ofInstant(Instant.ofEpochMilli(to), zone);
        for (LocalDate d = LocalDate.ofInstant(Instant.ofEpochMilli(from), zone); !d.isAfter(last); d = d.plusDays(1)) {
            long dayStart = d.atStartOfDay(zone).toInstant().toEpochMilli(), nextDay = d.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
            for (int i = 0; i < day.size(); i++) {
                long start = dayStart + day.get(i).get("start_minute_of_day").getAsLong() * MINUTE;
                long end = i + 1 < day.size() ? dayStart + day.get(i + 1).get("start_minute_of_day").getAsLong() * MINUTE : nextDay;
                if (end > from && start < to) out.add(new Prog(channels.get(channelId), day.get(i), start, end));
            }
        }
        return out;
    }

    private Prog programmeAt(long channelId, long time) {
        if (!channels.containsKey(channelId)) throw new IllegalArgumentException("No channel " + channelId);
        return schedule(channelId, time, time + 1).get(0);
    }

    private Rec recordingOf(Prog p) {
        for (Rec r : recordings.values()) if (r.p.channelId() == p.channelId() && r.p.start == p.start) return r;
        return null;
    }

    private String url(String path) { return path == null || !path.startsWith("/") ? path : publicBase + path; }
    private String streamBase(long channelId) { return publicBase + "/streams/" + channelId; }
    private static String state(Prog p, long now) { return p.start > now ? "0" : p.end > now ? "1" : "3"; }
    private static boolean prohibited(Prog p) { JsonElement e = p.slot.get("recording_prohibited"); return e != null && e.getAsBoolean(); }
    private static List<String> ratings(Prog p) { return p.s("rating") == null ? List.of() : List.of(p.s("rating")); }
    private static JsonArray ratingJson(Prog p) { JsonArray a = new JsonArray(); if (p.s("rating") != null) a.add(obj("rating", p.s("rating"))); return a; }
    private static String longDescription(Prog p) { return p.s("description") + (p.i("year") == null ? "" : " (" + p.i("year") + ")"); }

    /** [{"rating": stars}], the stars as a number or, for the guide's events, as text like "4" or "3.5". */
    private static JsonArray quality(Prog p, boolean asText) {
        JsonArray a = new JsonArray();
        JsonElement stars = p.slot.get("stars");
        if (stars != null) a.add(obj("rating", asText ? BigDecimal.valueOf(stars.getAsDouble()).stripTrailingZeros().toPlainString() : stars.getAsDouble()));
        return a;
    }

    /** The keys every programme-shaped answer shares, then the caller's own keys (which may replace them). */
    private JsonObject programme(Prog p, Object... kv) {
        return put(obj("title", p.s("title"), "description", p.s("description"), "episode_title", p.s("episode_title"),
                "type", p.s("type"), "broadcast_genre", p.s("genre"), "content_rating", ratings(p), "start_time", p.start,
                "end_time", p.end, "icon_url", url(str(p.ch, "icon_url")), "poster_url", url(str(p.ch, "poster_url"))), kv);
    }

    // ---- live API ----

    private synchronized String createSession(String name, String password) {
        for (JsonObject a : accounts) {
            if (a.get("name").getAsString().equalsIgnoreCase(String.valueOf(name)) && a.get("password").getAsString().equals(password)) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                sessions.put(token, a);
                return token;
            }
        }
        return null;
    }

    private Reply session(Call c) {
        JsonObject b = c.json();
        String token = createSession(str(b, "name"), str(b, "password"));
        if (token == null) return fail(401, "Wrong e-mail or password");
        JsonObject a = sessions.get(token);
        c.ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        JsonArray dns = new JsonArray();
        dns.add(obj("base", URI.create(publicBase).getHost(), "alt", List.of(origin())));
        return ok("account", obj("dev_mode", a.get("dev_mode").getAsInt(), "dvr_enabled", a.get("dvr_enabled").getAsBoolean()), "dns_ext", dns);
    }

    private JsonArray channelList() {
        JsonArray a = new JsonArray();
        for (JsonObject c : channels.values()) {
            long id = c.get("id").getAsLong();
            String manifest = integer(c, "video_type") == 2 ? "/index.m3u8" : "/index.mpd";
            a.add(obj("id", id, "name", str(c, "name"), "number", integer(c, "number"), "iconUrl", url(str(c, "icon_url")),
                    "posterUrl", url(str(c, "poster_url")), "videoSrc", streamBase(id) + manifest, "videoType", integer(c, "video_type"),
                    "drmScheme", str(c, "drm_scheme"), "streamId", integer(c, "stream_id"), "strategy", integer(c, "strategy"),
                    "duration", 0L, "channelUri", null, "segmentSize", c.get("segment_size").getAsLong()));
        }
        return a;
    }

    /** Adds a channel to the preferred (favourite) channels, or takes it out when it is one. */
    private synchronized Reply togglePreferred(Call c) {
        long id = Long.parseLong(c.m.group(1));
        if (!channels.containsKey(id)) return fail(404, "No channel " + id);
        boolean added = notPreferred.remove(id) || !notPreferred.add(id);
        return ok("msg", str(channels.get(id), "name") + (added ? " added to favourites" : " removed from favourites"));
    }

    /** The first preferred channels by channel number, each with the programme airing now (its ratings as Android TV's flattened ratings). */
    private synchronized Reply preferred(Call c) {
        List<JsonObject> byNumber = new ArrayList<>(channels.values());
        byNumber.removeIf(ch -> notPreferred.contains(ch.get("id").getAsLong()));
        byNumber.sort(Comparator.comparingInt(ch -> ch.get("number").getAsInt()));
        long limit = Math.min(Math.max(0, c.longParam("limit", byNumber.size())), byNumber.size()), now = now();
        JsonArray a = new JsonArray();
        for (int i = 0; i < limit; i++) {
            Prog p = programmeAt(byNumber.get(i).get("id").getAsLong(), now);
            a.add(programme(p, "channel_id", p.channelId(), "duration", (double) (p.end - p.start), "season_number", p.i("season_number"),
                    "episode_number", p.i("episode_number"), "sort_order", i + 1, "live", true, "year_of_release", p.i("year"),
                    "content_rating", ratings(p).stream().map(r -> "com.android.tv/US_TV/US_" + r.replace('-', '_')).toList()));
        }
        return ok("data", a);
    }

    private Reply program(Call c) {
        long id = Long.parseLong(c.m.group(1));
        if (!channels.containsKey(id)) return fail(404, "No channel " + id);
        Prog p = programmeAt(id, c.longParam("start_time", now()));
        Rec r = recordingOf(p);
        return ok("data", programme(p, "channel_id", id, "channel_name", str(p.ch, "name"), "local_id", str(p.ch, "number"),
                "content_rating_json", ratingJson(p), "episode_number", p.i("episode_number"), "graphic_url", url(str(p.ch, "poster_url")),
                "program_id", p.id(), "recording_id", p.id(), "recording_prohibited", prohibited(p),
                "season_number", text(p.i("season_number")), "year_of_release", text(p.i("year")),
                "dvr_recording_id", r == null ? null : r.id, "dvr_recording_state", r == null ? null : state(p, now()),
                "url", streamBase(id) + (r == null ? "/lookback/" + p.start : "/recordings/" + r.id) + "/index.mpd", "series_id", p.s("series_id"), "quality_rating", quality(p, false)));
    }

    private Reply events(Call c) {
        long id = Long.parseLong(c.m.group(1));
        if (!channels.containsKey(id)) return fail(404, "No channel " + id);
        long now = now(), from = c.longParam("start", LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli());
        long to = c.longParam("end", from + DAY);
        JsonArray a = new JsonArray();
        if (to >= from) for (Prog p : schedule(id, from, Math.max(to, from + 1))) {   // a single moment lists what airs then
            a.add(programme(p, "id", id, "local_id", integer(p.ch, "number"), "program_id", p.id(), "long_description", longDescription(p),
                    "quality_rating", quality(p, true), "content_rating_json", ratingJson(p), "season_number", text(p.i("season_number")),
                    "episode_number", text(p.i("episode_number")), "year_of_release", text(p.i("year")), "graphic", url(str(p.ch, "poster_url")),
                    "recording_prohibited", prohibited(p), "has_lookback", p.start <= now, "has_dvr", recordingOf(p) != null));
        }
        return ok("data", a);
    }

    private Reply playStart(Call c) {
        long id = c.json().get("channel_id").getAsLong();
        if (!channels.containsKey(id)) return fail(404, "No channel " + id);
        int view = nextViewId++;
        channelViews.put(view, id);
        lastViews.put(id, view);
        return ok("channel_view_id", view);
    }

    private Reply playContinue(Call c) {
        JsonObject b = c.json();
        long id = b.get("channel_id").getAsLong();
        int view = b.get("channel_view_id").getAsInt();
        if (!Long.valueOf(id).equals(channelViews.get(view))) return fail(410, "Unknown view");
        int count = heartbeats.merge(view, 1, Integer::sum);
        return ok("key", "key-" + id + "-" + view + "-" + count, "channel_id", id);
    }

    private Reply lookbackStart(Call c) {
        JsonObject b = c.json();
        long id = b.get("channel_id").getAsLong();
        JsonElement at = b.get("program_start_time");
        if (!channels.containsKey(id) || at == null || at.isJsonNull()) return fail(404, "No channel " + id + " or no start time");
        Prog p = programmeAt(id, at.getAsLong());
        if (p.start != at.getAsLong() || p.start > now()) return fail(404, "No started programme at " + at + " on channel " + id);
        int view = nextViewId++;
        dvrViews.put(view, "");
        return ok("dvr_view_id", view);
    }

    private Reply dvrStart(Call c) {
        String rec = str(c.json(), "dvr_recording_id");
        if (rec == null || !recordings.containsKey(rec)) return fail(404, "No recording " + rec);
        int view = nextViewId++;
        dvrViews.put(view, rec);
        return ok("dvr_view_id", view);
    }

    /** A heartbeat for a DVR or lookback view; for a recording, position (ms) becomes its progress. */
    private Reply dvrContinue(Call c) {
        JsonObject b = c.json();
        JsonElement v = b.get("dvr_view_id");
        String rec = v == null || v.isJsonNull() ? null : dvrViews.get(v.getAsInt());
        if (rec == null || !rec.isEmpty() && !recordings.containsKey(rec)) return fail(410, "Unknown view");
        int count = heartbeats.merge(v.getAsInt(), 1, Integer::sum);
        if (!rec.isEmpty() && b.has("position")) recordings.get(rec).progress = b.get("position").getAsLong();
        return ok("msg", "Heartbeat " + count + " for view " + v.getAsInt());
    }

    // ---- recordings ----

    private JsonObject storage() { return obj("quota", quota, "used", used); }
    private long cost(Prog p) { return (p.end - p.start) / MINUTE * mbPerMinute; }

    /** Recordings not yet started (scheduled), or the ones airing or aired (recorded); the state follows the clock. */
    private JsonArray recordingList(boolean scheduled) {
        long now = now();
        JsonArray a = new JsonArray();
        for (Rec r : recordings.values()) {
            Prog p = r.p;
            if (scheduled != state(p, now).equals("0")) continue;
            a.add(programme(p, "broadcast_genre", p.s("genre") == null ? List.of() : List.of(p.s("genre")), "channel_id", p.channelId(),
                    "local_id", str(p.ch, "number"), "content_rating_json", ratingJson(p), "duration", p.end - p.start,
                    "episode_number", p.i("episode_number"), "id", r.id, "long_description", longDescription(p), "progress", r.progress,
                    "season_number", Objects.requireNonNullElse(p.i("season_number"), 0), "graphic_url", url(str(p.ch, "poster_url")),
                    "url", streamBase(p.channelId()) + "/recordings/" + r.id + "/index.mpd", "year_of_release", text(p.i("year")),
                    "state", state(p, now), "series_id", p.s("series_id"), "quality_rating", quality(p, false)));
        }
        return a;
    }

    /** Why this airing cannot be recorded, or null if it can. */
    private Reply refusal(Prog p) {
        if (prohibited(p)) return fail(403, "Recording is not allowed for " + p.s("title"));
        if (recordingOf(p) != null) return fail(409, "Already recorded: " + p.s("title"));
        if (used + cost(p) > quota) return fail(507, "Not enough storage for " + p.s("title"));
        return null;
    }

    private Rec addRecording(Prog p) {
        String id;
        do id = "rec-" + nextRecording++; while (recordings.containsKey(id));
        Rec r = new Rec(id, p);
        recordings.put(id, r);
        used += cost(p);
        return r;
    }

    /** Records the programme airing at start_time (now if absent). The id is also put at the top level, where the app's parser reads it. */
    private Reply record(Call c) {
        JsonObject b = c.json();
        long id = b.get("channel_id").getAsLong();
        if (!channels.containsKey(id)) return fail(404, "No channel " + id);
        JsonElement at = b.get("start_time");
        Prog p = programmeAt(id, at == null || at.isJsonNull() ? now() : at.getAsLong());
        Reply refused = refusal(p);
        if (refused != null) return refused;
        Rec r = addRecording(p);
        return ok("data", obj("id", r.id), "storage", storage());
    }

    private Reply deleteRecording(Call c) {
        String id = c.m.group(1);
        Rec r = recordings.remove(id);
        if (r == null) return fail(404, "No recording " + id);
        used = Math.max(0, used - cost(r.p));
        return ok("data", obj("id", id), "storage", storage());
    }

    private Reply recordSeason(Call c) {
        String series = c.m.group(1);
        int season = Integer.parseInt(c.m.group(2));
        long now = now();
        List<String> added = new ArrayList<>();
        for (long ch : channels.keySet()) for (Prog p : schedule(ch, now, now + 3 * DAY)) {
            if (p.start >= now && series.equals(p.s("series_id")) && Integer.valueOf(season).equals(p.i("season_number")) && refusal(p) == null)
                added.add(addRecording(p).id);
        }
        if (added.isEmpty()) return fail(404, "Nothing to record for " + series + " season " + season);
        return ok("msg", "Scheduled " + String.join(", ", added));
    }

    // ---- search and config ----

    /** Channels whose name, and programmes (airing or within 3 days) whose title, description or episode title contain a query word. */
    private Reply search(Call c) {
        List<String> words = new ArrayList<>();
        for (String q : c.query.getOrDefault("query", List.of()))
            for (String w : q.toLowerCase(Locale.ROOT).split("\\s+")) if (!w.isEmpty()) words.add(w);
        long now = now();
        JsonArray a = new JsonArray();
        for (JsonObject ch : channels.values()) {
            long id = ch.get("id").getAsLong();
            String intent = GSON.toJson(obj("id", String.valueOf(id), "type", "0"));
            if (matches(words, str(ch, "name")))
                a.add(programme(programmeAt(id, now), "id", String.valueOf(id), "name", str(ch, "name"), "type", "channel", "intent_extra", intent));
            for (Prog p : schedule(id, now, now + 3 * DAY)) {
                if (matches(words, p.s("title"), p.s("description"), p.s("episode_title")))
                    a.add(programme(p, "id", String.valueOf(id), "name", str(ch, "name"), "season_number", p.i("season_number"),
                            "episode_number", p.i("episode_number"), "intent_extra", intent));
            }
        }
        return ok("data", a);
    }

    private static boolean matches(List<String> words, String... fields) {
        for (String f : fields) if (f != null) for (String w : words) if (f.toLowerCase(Locale.ROOT).contains(w)) return true;
        return false;
    }

    private Reply config(Call c) {
        JsonObject a = sessions.get(token(c.req.authorization));
        if (a == null) return json(401, obj("success", false, "error_code", 401, "msg", "Not signed in"));
        return json(200, obj("success", true, "id", accounts.indexOf(a) + 1, "name", str(a, "name"), "config", publicBase + "/config",
                "portal", publicBase + "/live/", "licensing", publicBase + "/live/play/license", "upgrade", "", "ntp1", "0.pool.ntp.org",
                "ntp2", "1.pool.ntp.org", "ads", "", "news", "", "epg", publicBase + "/live/channels", "weather", "",
                "assets", publicBase + "/images/", "appstore", "", "launcher", "", "account_group_id", a.get("dev_mode").getAsInt() + 1));
    }

    // ---- streams: live (30 s), lookback (the programme) and recordings (the recording), all static ----

    private Reply stream(Call c) {
        long id = Long.parseLong(c.m.group(1));
        String lookback = c.m.group(2), rec = c.m.group(3), file = c.m.group(4);
        if (!channels.containsKey(id)) return notFound("No channel " + id);
        long ms = LIVE_MS;
        if (lookback != null) {
            Prog p = programmeAt(id, Long.parseLong(lookback));
            if (p.start != Long.parseLong(lookback) || p.start > now()) return notFound("No lookback at " + lookback);
            ms = p.end - p.start;
        } else if (rec != null) {
            Rec r = recordings.get(rec);
            if (r == null || r.p.channelId() != id) return notFound("No recording " + rec);
            ms = r.p.end - r.p.start;
        }
        long count = (ms + SEGMENT_MS - 1) / SEGMENT_MS;
        switch (file) {
            case "index.mpd": return new Reply(200, "application/dash+xml", mpd(ms, id + "-" + str(channels.get(id), "stream_id")).getBytes(UTF_8));
            case "index.m3u8": return new Reply(200, "application/vnd.apple.mpegurl", m3u8(count).getBytes(UTF_8));
            case "init.mp4": return new Reply(200, "video/mp4", mp4("ftyp", c.req.path));
            case "en.vtt", "fr.vtt": return new Reply(200, "text/vtt", "WEBVTT\n".getBytes(UTF_8));
            default:
                long n = Long.parseLong(c.m.group(5));
                if (n < 1 || n > count) return notFound("No segment " + n);
                return file.endsWith(".ts") ? new Reply(200, "video/mp2t", ts(c.req.path)) : new Reply(200, "video/mp4", mp4("styp", c.req.path));
        }
    }

    private static String mpd(long ms, String representation) {
        return String.format(Locale.ROOT, """
                <?xml version="1.0" encoding="UTF-8"?>
                <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT%.3fS" minBufferTime="PT2S" profiles="urn:mpeg:dash:profile:isoff-live:2011">
                  <Period id="0" start="PT0S">
                    <AdaptationSet id="0" contentType="video" mimeType="video/mp4" segmentAlignment="true">
                      <Representation id="%s" codecs="avc1.4d401f" bandwidth="800000" width="1280" height="720" frameRate="25">
                        <SegmentTemplate timescale="1000" duration="%d" startNumber="1" initialization="init.mp4" media="seg-$Number$.m4s"/>
                      </Representation>
                    </AdaptationSet>
                    <AdaptationSet id="1" contentType="audio" mimeType="audio/mp4" lang="en">
                      <Representation id="audio-en" codecs="mp4a.40.2" bandwidth="96000" audioSamplingRate="48000">
                        <SegmentTemplate timescale="1000" duration="%4$d" startNumber="1" media="seg-$Number$.m4s"/>
                      </Representation>
                    </AdaptationSet>
                    <AdaptationSet id="2" contentType="audio" mimeType="audio/mp4" lang="es">
                      <Representation id="audio-es" codecs="mp4a.40.2" bandwidth="96000" audioSamplingRate="48000">
                        <SegmentTemplate timescale="1000" duration="%4$d" startNumber="1" media="seg-$Number$.m4s"/>
                      </Representation>
                    </AdaptationSet>
                    <AdaptationSet id="3" contentType="text" mimeType="text/vtt" lang="en">
                      <Representation id="text-en" bandwidth="256"><BaseURL>en.vtt</BaseURL></Representation>
                    </AdaptationSet>
                    <AdaptationSet id="4" contentType="text" mimeType="text/vtt" lang="fr">
                      <Representation id="text-fr" bandwidth="256"><BaseURL>fr.vtt</BaseURL></Representation>
                    </AdaptationSet>
                  </Period>
                </MPD>
                """, ms / 1000.0, representation, SEGMENT_MS, SEGMENT_MS);
    }

    private static String m3u8(long count) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:" + SEGMENT_MS / 1000 + "\n#EXT-X-MEDIA-SEQUENCE:1\n");
        for (long n = 1; n <= count; n++) b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\nseg-%d.ts\n", SEGMENT_MS / 1000.0, n));
        return b.append("#EXT-X-ENDLIST\n").toString();
    }

    /** An ISO-BMFF 'ftyp' or 'styp' box, then a 'free' box naming the segment: well-formed boxes, no media. */
    private static byte[] mp4(String type, String path) {
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 296);
        b.putInt(24).put(type.getBytes(UTF_8)).put("isom".getBytes(UTF_8)).putInt(512).put("isomiso6".getBytes(UTF_8));
        b.putInt(8 + 296).put("free".getBytes(UTF_8)).put(Arrays.copyOf(("stub segment " + path).getBytes(UTF_8), 296));
        return b.array();
    }

    /** Two MPEG-TS null packets (PID 0x1FFF) carrying the segment's path as filler. */
    private static byte[] ts(String path) {
        byte[] out = new byte[2 * 188], text = path.getBytes(UTF_8);
        Arrays.fill(out, (byte) 0xFF);
        for (int k = 0; k < 2; k++) {
            int o = k * 188;
            out[o] = 0x47; out[o + 1] = 0x1F; out[o + 2] = (byte) 0xFF; out[o + 3] = (byte) (0x10 | k);
            System.arraycopy(text, 0, out, o + 4, Math.min(text.length, 184));
        }
        return out;
    }
}
