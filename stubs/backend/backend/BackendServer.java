/*
 * Stands in for the app's backend server, which can't be had here: an in-process HTTP server on
 * 127.0.0.1 answering the app's API under "/live/", with test streams under "/streams/" and PNGs under
 * "/images/" (see StreamMedia). State lives in memory, seeded from the test resource "/backend.json";
 * every answer is computed from the request and that state. Anything else is a 404.
 *
 *   BackendServer server = BackendServer.start();  // the app's live URL: server.baseUrl() + "/live/"
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.*;
import java.net.*;
import java.security.*;
import java.time.Clock;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
    /** error_code of the answers with success false. */
    public static final int ERR_LOGIN = 1, ERR_REFUSED = 1001, ERR_QUOTA = 1002, ERR_NOT_FOUND = 1003,
            ERR_CHANNEL = 1004, ERR_VIEW = 1005, ERR_LICENSE = 1006;

    // What the server saw, for tests.
    public record Login(String userId, String deviceType, String instanceId, boolean success) {}
    /** kind: "live", "lookback" or "recording"; request: the JSON body as sent. */
    public record PlayStart(int channelViewId, String kind, long channelId, String userId, String request) {}
    public record PlayContinue(int channelViewId, long channelId, String key, String analyticsJson) {}
    public record LicenseRequest(int streamId, String drmScheme, String payload, boolean success) {}
    /** state: "scheduled", "recording" or "recorded" at the time of the call. */
    public record Recording(String id, long channelId, String programId, String title, long startTime,
                            long duration, String state, long progress) {}

    // Seed data (snake_case keys in /backend.json).
    static final class Seed {
        List<String> alternativeHosts = List.of();
        List<User> users = List.of();
        User deviceAccount = new User();
        List<JsonObject> languages = List.of();
        List<SeedChannel> channels = List.of();
        Map<String, List<SeedRecording>> recordings = Map.of();
    }
    static final class User {
        String userId, password; boolean dvrEnabled; int devMode; long quotaMs; transient boolean device;
        long quota() { return dvrEnabled ? quotaMs : 0; }
    }
    static final class SeedChannel {
        long id; String name; int number; String key; int videoType; String drmScheme; int streamId; int strategy;
        long durationMs; long segmentSize; String licenseSecret; String multicast; List<Template> programs;
    }
    static final class Template {
        String title, type, description, longDescription, contentRating, qualityRating, year, seriesId;
        int minutes; boolean recordingProhibited, hasLookback; List<String> genres = List.of(); List<Episode> episodes;
    }
    static final class Episode { int season, episode; String title; }
    static final class SeedRecording { long channelId; String title, seriesId, when; Integer season, episode; long progressMs; }

    /** One airing on the EPG. */
    static final class Program {
        final SeedChannel ch; final Template t; final Episode ep; final long start, end; final String programId;
        Program(SeedChannel ch, Template t, Episode ep, long start) {
            this.ch = ch; this.t = t; this.ep = ep; this.start = start; this.end = start + t.minutes * 60_000L;
            this.programId = ch.id + "-" + t.title.toLowerCase().replaceAll("[^a-z0-9]+", "-")
                    + (ep == null ? "" : String.format("-s%02de%02d", ep.season, ep.episode));
        }
        long duration() { return end - start; }
    }
    record Rec(String id, User user, Program p, long progress) {}
    record Reply(int status, String type, byte[] body, List<String> cookies) {
        static Reply json(int status, JsonElement e) { return new Reply(status, JSON, PLAIN.toJson(e).getBytes(UTF_8), List.of()); }
        static Reply of(String type, byte[] body) { return new Reply(200, type, body, List.of()); }
        static Reply text(String type, String body) { return of(type, body.getBytes(UTF_8)); }
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson PLAIN = new Gson();   // leaves null members out
    private static final long DAY = 86_400_000L, HALF_HOUR = 1_800_000L;
    static final Reply NOT_FOUND = Reply.json(404, resp(false, 404, "Not found"));
    private static final Reply UNAUTHORIZED = Reply.json(401, resp(false, 401, "Unauthorized"));

    private final Clock clock = Clock.systemUTC();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor;
    private final String base, hostPort;
    private final Seed seed;
    private final Map<Long, SeedChannel> channels = new LinkedHashMap<>();
    private final Map<Long, List<Program>> epg = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<Rec> recs = new ArrayList<>();
    private final Map<Integer, Long> viewChannels = new HashMap<>();
    private final List<Login> logins = new ArrayList<>();
    private final List<PlayStart> playStarts = new ArrayList<>();
    private final List<PlayContinue> playContinues = new ArrayList<>();
    private final List<LicenseRequest> licenseRequests = new ArrayList<>();
    private int nextRecId = 1;

    /** Starts on 127.0.0.1 on a free port. */
    public static BackendServer start() throws IOException { return start(0); }

    /** Starts on 127.0.0.1:port (0: a free port), seeded from /backend.json on the class path. */
    public static BackendServer start(int port) throws IOException {
        Seed seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend.json")) {
            if (in == null) throw new IOException("/backend.json is not on the class path");
            seed = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                    .fromJson(new InputStreamReader(in, UTF_8), Seed.class);
        }
        BackendServer server = new BackendServer(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0), seed);
        server.http.start();
        return server;
    }

    /** Runs on its own until killed: args[0] = port (default: a free one). */
    public static void main(String[] args) throws IOException {
        System.out.println("Backend stand-in: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl() + "/live/");
    }

    private BackendServer(HttpServer http, Seed seed) {
        this.http = http;
        this.seed = seed;
        hostPort = "127.0.0.1:" + http.getAddress().getPort();
        base = "http://" + hostPort;
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        // Each channel's templates back to back, from two days before now (on a half hour) to five days after.
        long now = now();
        for (SeedChannel ch : seed.channels) {
            channels.put(ch.id, ch);
            List<Program> list = new ArrayList<>();
            int[] aired = new int[ch.programs.size()];
            for (long t = (now - 2 * DAY) / HALF_HOUR * HALF_HOUR; t < now + 5 * DAY; t = list.get(list.size() - 1).end) {
                int i = list.size() % aired.length;
                Template tp = ch.programs.get(i);
                list.add(new Program(ch, tp, tp.episodes == null ? null : tp.episodes.get(aired[i]++ % tp.episodes.size()), t));
            }
            epg.put(ch.id, list);
        }
        for (User u : seed.users) users.put(u.userId, u);
        // Seeded recordings: the latest past airing ("past") or the next one ("future") that matches.
        seed.recordings.forEach((userId, list) -> list.forEach(s -> {
            Program found = null;
            for (Program p : epg.getOrDefault(s.channelId, List.of())) {
                if ((s.title != null && !s.title.equals(p.t.title)) || (s.seriesId != null && !s.seriesId.equals(p.t.seriesId))
                        || (s.season != null && (p.ep == null || p.ep.season != s.season))
                        || (s.episode != null && (p.ep == null || p.ep.episode != s.episode))) continue;
                if ("future".equals(s.when) ? p.start > now && found == null : p.end <= now) found = p;
            }
            if (found == null || !users.containsKey(userId)) throw new IllegalStateException("backend.json: no program for a recording of " + userId);
            addRec(users.get(userId), found, s.progressMs);
        }));
    }

    /** "http://127.0.0.1:PORT" */
    public String baseUrl() { return base; }
    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); executor.shutdownNow(); }

    public synchronized List<Login> logins() { return List.copyOf(logins); }
    public synchronized List<PlayStart> playStarts() { return List.copyOf(playStarts); }
    public synchronized List<PlayContinue> playContinues() { return List.copyOf(playContinues); }
    public synchronized List<LicenseRequest> licenseRequests() { return List.copyOf(licenseRequests); }

    /** The user's recordings (recorded, recording and scheduled) by start time. */
    public synchronized List<Recording> recordings(String userId) {
        return recs.stream().filter(r -> r.user().userId.equals(userId)).sorted((a, b) -> Long.compare(a.p().start, b.p().start))
                .map(r -> new Recording(r.id(), r.p().ch.id, r.p().programId, r.p().t.title, r.p().start, r.p().duration(), state(r.p()), r.progress()))
                .toList();
    }

    // ---- HTTP and API

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            synchronized (this) { r = route(ex, body); }
        } catch (Exception e) {
            r = Reply.json(400, resp(false, 400, "Bad request: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        r.cookies().forEach(c -> ex.getResponseHeaders().add("Set-Cookie", c));
        if (r.status() == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"live\"");
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        ex.getResponseBody().write(r.body());
        ex.close();
    }

    private Reply route(HttpExchange ex, String body) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        boolean get = method.equals("GET");
        if (get && path.startsWith("/streams/")) return StreamMedia.serve(this, path.substring(9));
        if (get && path.startsWith("/images/") && path.endsWith(".png")) return Reply.of("image/png", StreamMedia.png(path));
        if (!path.startsWith("/live/")) return NOT_FOUND;
        String[] s = path.substring(6).split("/");
        User session = sessionUser(ex);
        switch (method + " " + s[0] + "/" + s.length) {
            case "POST session/1": return session(parse(body));
            case "GET channels/1": return Reply.json(200, json(channels.values().stream().map(this::channelJson).toList()));
            case "GET epg/2": return epg(s[1], query(ex.getRequestURI().getRawQuery()), session);
            case "GET programs/2": case "GET programs/3": return programDetails(s[1], s.length == 3 ? Long.parseLong(s[2]) : now(), session);
            case "GET languages/1": return ok("data", seed.languages);
            case "GET dvr/1": return session == null ? UNAUTHORIZED : dvrList(session);
            case "GET dvr/2": case "DELETE dvr/2": case "POST dvr/1": case "POST dvr/4": {
                User u = basicUser(ex);
                if (u == null) return UNAUTHORIZED;
                if (s.length == 1) return schedule(u, parse(body));
                if (s.length == 4) return s[1].equals("series") ? scheduleSeason(u, s[2], Integer.parseInt(s[3])) : NOT_FOUND;
                Rec r = rec(u, s[1]);
                if (r == null) return fail(ERR_NOT_FOUND, "Unknown recording " + s[1]);
                if (method.equals("GET")) return ok("data", dvrJson(r));
                recs.remove(r);   // deletes the recording or cancels the scheduled one
                return recordReply(u, r.id());
            }
            case "POST play/3": {
                if (!s[1].equals("recording")) return NOT_FOUND;
                if (session == null) return UNAUTHORIZED;
                Rec r = rec(session, s[2]);
                if (r == null || r.p().start > now()) return fail(ERR_NOT_FOUND, "Unknown recording " + s[2]);
                return view(r.p().ch.id, "recording", session, body);
            }
            case "POST play/2": return play(s[1], parse(body), session, body);
            default: return NOT_FOUND;
        }
    }

    private Reply session(JsonObject b) {
        String user = str(b, "user_id"), pw = str(b, "password");
        JsonElement analytics = b.get("analytics");
        User u = user == null || pw == null ? null : authenticate(user, pw);
        logins.add(new Login(user, str(b, "device_type"),
                analytics != null && analytics.isJsonObject() ? str(analytics.getAsJsonObject(), "instance_id") : null, u != null));
        if (u == null) return fail(ERR_LOGIN, "Invalid user id or password");
        byte[] t = new byte[16];
        random.nextBytes(t);
        String token = HexFormat.of().formatHex(t);
        sessions.put(token, u);
        JsonObject o = resp(true, 0, "", "account", o("dev_mode", u.devMode, "dvr_enabled", u.dvrEnabled),
                "dns_ext", List.of(o("base", hostPort, "hosts", seed.alternativeHosts.stream().map(h -> h + ":" + port()).toList())));
        return new Reply(200, JSON, PLAIN.toJson(o).getBytes(UTF_8), List.of("SESSION=" + token + "; Path=/; HttpOnly", "USER=" + u.userId + "; Path=/"));
    }

    private Reply epg(String channelId, Map<String, String> q, User u) {
        SeedChannel ch = channel(channelId);
        if (ch == null) return fail(ERR_CHANNEL, "Unknown channel");
        long from = Long.parseLong(q.getOrDefault("start", "" + Long.MIN_VALUE)), to = Long.parseLong(q.getOrDefault("end", "" + Long.MAX_VALUE));
        List<JsonObject> data = new ArrayList<>();
        for (Program p : epg.get(ch.id)) if (p.start < to && p.end > from)
            data.add(put(describe(p), "id", ch.id, "local_id", ch.number, "icon_url", iconUrl(ch), "end_time", p.end,
                    "program_id", p.programId, "broadcast_genre", String.join(", ", p.t.genres), "quality_rating", rating(p.t.qualityRating),
                    "season_number", p.ep == null ? null : p.ep.season, "graphic", imageUrl(p), "recording_prohibited", p.t.recordingProhibited,
                    "has_lookback", p.t.hasLookback, "has_dvr", recOf(u, p) != null));
        return ok("data", data, "channel", channelJson(ch));
    }

    private Reply programDetails(String channelId, long time, User u) {
        SeedChannel ch = channel(channelId);
        if (ch == null) return fail(ERR_CHANNEL, "Unknown channel");
        Program p = programAt(ch, time);
        if (p == null) return fail(ERR_NOT_FOUND, "No program at " + time);
        Rec r = recOf(u, p);
        return ok("data", put(describe(p), "channel_id", ch.id, "channel_name", ch.name, "local_id", String.valueOf(ch.number),
                "broadcast_genre", String.join(", ", p.t.genres), "end_time", p.end, "icon_url", iconUrl(ch),
                "poster_url", imageUrl(p), "graphic_url", imageUrl(p), "program_id", p.programId,
                "recording_prohibited", p.t.recordingProhibited, "season_number", p.ep == null ? null : String.valueOf(p.ep.season),
                "recording_id", r == null ? null : r.id(), "dvr_recording_id", r == null ? null : r.id(), "dvr_recording_state", r == null ? null : state(p),
                "url", p.t.hasLookback && p.end <= now() ? base + "/streams/lookback/" + ch.id + "/" + p.start + "/manifest.mpd" : null,
                "series_id", p.t.seriesId, "quality_rating", rating(Double.parseDouble(p.t.qualityRating))));
    }

    private Reply dvrList(User u) {
        List<JsonObject> recorded = new ArrayList<>(), scheduled = new ArrayList<>();
        for (Rec r : recs) if (r.user() == u) (state(r.p()).equals("scheduled") ? scheduled : recorded).add(dvrJson(r));
        return ok("data", o("recorded", recorded, "scheduled", scheduled), "storage", storage(u));
    }

    private Reply schedule(User u, JsonObject b) {
        SeedChannel ch = channel(str(b, "channel_id"));
        if (ch == null) return fail(ERR_CHANNEL, "Unknown channel");
        Program p = programAt(ch, b.get("start_time").getAsLong());
        if (p == null) return fail(ERR_NOT_FOUND, "No program at that time");
        if (p.t.recordingProhibited) return fail(ERR_REFUSED, "Recording is not allowed for this program");
        if (recOf(u, p) != null) return fail(ERR_REFUSED, "This program is already scheduled or recorded");
        if (used(u) + p.duration() > u.quota()) return fail(ERR_QUOTA, quotaMessage(u));
        return recordReply(u, addRec(u, p, 0).id);
    }

    /** Schedules the first coming (or airing) showing of each episode of the season that the user has not got. */
    private Reply scheduleSeason(User u, String seriesId, int season) {
        Map<String, Program> todo = new LinkedHashMap<>();
        boolean any = false;
        for (List<Program> list : epg.values()) for (Program p : list) {
            if (!seriesId.equals(p.t.seriesId) || p.ep == null || p.ep.season != season || p.end <= now()) continue;
            any = true;
            if (!p.t.recordingProhibited && recs.stream().noneMatch(r -> r.user() == u && r.p().programId.equals(p.programId)))
                todo.merge(p.programId, p, (a, b) -> a.start <= b.start ? a : b);
        }
        if (!any) return fail(ERR_NOT_FOUND, "No coming episodes of " + seriesId + " season " + season);
        if (todo.isEmpty()) return fail(ERR_REFUSED, "All episodes are already scheduled or recorded");
        if (used(u) + todo.values().stream().mapToLong(Program::duration).sum() > u.quota()) return fail(ERR_QUOTA, quotaMessage(u));
        todo.values().forEach(p -> addRec(u, p, 0));
        return Reply.json(200, resp(true, 0, "Scheduled " + todo.size() + " episode(s)"));
    }

    private Reply play(String op, JsonObject b, User u, String body) throws Exception {
        switch (op) {
            case "start": case "lookback": {
                SeedChannel ch = channel(str(b, "channel_id"));
                if (ch == null) return fail(ERR_CHANNEL, "Unknown channel");
                if (op.equals("start")) return view(ch.id, "live", u, body);
                String t = str(b, "program_start_time");
                Program p = t == null ? null : programAt(ch, Long.parseLong(t));
                if (p == null || !p.t.hasLookback || p.start > now()) return fail(ERR_NOT_FOUND, "No look-back for this program");
                return view(ch.id, "lookback", u, body);
            }
            case "continue": {
                int id = b.get("channel_view_id").getAsInt();
                Long channelId = viewChannels.get(id);
                if (channelId == null) return fail(ERR_VIEW, "Unknown channel view");
                String key = sha256(id + ":" + now() / 60_000).substring(0, 32);   // view id + the minute
                playContinues.add(new PlayContinue(id, channelId, key, String.valueOf(b.get("analytics"))));
                return ok("key", key, "channel_id", channelId);
            }
            case "license": {
                int streamId = b.get("streamId").getAsInt();
                String scheme = str(b, "drm_scheme"), payload = str(b, "payload");
                SeedChannel ch = channels.values().stream().filter(c -> c.streamId == streamId).findFirst().orElse(null);
                byte[] in;
                try { in = Base64.getDecoder().decode(payload == null ? "" : payload); } catch (IllegalArgumentException e) { in = new byte[0]; }
                boolean ok = ch != null && ch.licenseSecret != null && in.length > 0;
                licenseRequests.add(new LicenseRequest(streamId, scheme, payload, ok));
                if (!ok) return fail(ERR_LICENSE, ch == null ? "Unknown stream" : "Bad licence request payload");
                Mac mac = Mac.getInstance("HmacSHA256");   // the licence: HMAC of the request with the stream's secret
                mac.init(new SecretKeySpec(ch.licenseSecret.getBytes(UTF_8), "HmacSHA256"));
                return ok("payload", Base64.getEncoder().encodeToString(mac.doFinal(in)));
            }
            default: return NOT_FOUND;
        }
    }

    private Reply view(long channelId, String kind, User u, String body) {
        int id = viewChannels.size() + 1;
        viewChannels.put(id, channelId);
        playStarts.add(new PlayStart(id, kind, channelId, u == null ? null : u.userId, body));
        return ok("channel_view_id", id);
    }

    private Reply recordReply(User u, String id) { return ok("data", o("id", id), "storage", storage(u)); }

    // ---- state helpers (also used by StreamMedia)

    long now() { return clock.millis(); }

    SeedChannel channel(String id) {
        try { return id == null ? null : channels.get(Long.parseLong(id)); } catch (NumberFormatException e) { return null; }
    }

    SeedChannel channelByKey(String key) { return channels.values().stream().filter(c -> c.key.equals(key)).findFirst().orElse(null); }

    /** The program airing at time (start <= time < end), or null. */
    Program programAt(SeedChannel ch, long time) {
        return epg.get(ch.id).stream().filter(p -> p.start <= time && time < p.end).findFirst().orElse(null);
    }

    /** Any user's recording (streams need no login). */
    Rec recById(String id) { return recs.stream().filter(r -> r.id().equals(id)).findFirst().orElse(null); }

    String state(Program p) { long now = now(); return now < p.start ? "scheduled" : now < p.end ? "recording" : "recorded"; }

    private User authenticate(String user, String password) {
        User u = users.get(user);
        if (u != null && !u.device) return u.password.equals(password) ? u : null;
        if (user.isEmpty() || !user.equals(password)) return null;
        // The device-id login (user id == password == device id): an account without DVR.
        return users.computeIfAbsent(user, id -> {
            User d = PLAIN.fromJson(PLAIN.toJson(seed.deviceAccount), User.class);
            d.userId = d.password = id;
            d.device = true;
            return d;
        });
    }

    private User basicUser(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : authenticate(pair.substring(0, colon), pair.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private User sessionUser(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";"))
                if (c.trim().startsWith("SESSION=") && sessions.containsKey(c.trim().substring(8))) return sessions.get(c.trim().substring(8));
        return null;
    }

    private Rec addRec(User u, Program p, long progress) {
        Rec r = new Rec("rec-" + nextRecId++, u, p, progress);
        recs.add(r);
        return r;
    }

    private Rec rec(User u, String id) { Rec r = recById(id); return r != null && r.user() == u ? r : null; }

    private Rec recOf(User u, Program p) { return recs.stream().filter(r -> r.user() == u && r.p() == p).findFirst().orElse(null); }

    private long used(User u) { return recs.stream().filter(r -> r.user() == u).mapToLong(r -> r.p().duration()).sum(); }

    private JsonObject storage(User u) { return o("quota", u.quota(), "used", used(u)); }

    private static String quotaMessage(User u) { return u.dvrEnabled ? "Not enough DVR storage left" : "DVR is not enabled for this account"; }

    // ---- JSON

    private JsonObject channelJson(SeedChannel ch) {
        String root = base + "/streams/" + ch.key;
        return o("id", ch.id, "name", ch.name, "number", ch.number, "iconUrl", iconUrl(ch), "posterUrl", base + "/images/poster-" + ch.id + ".png",
                "videoSrc", ch.videoType == 2 ? root + "/index.m3u8" : ch.multicast != null ? ch.multicast + "@" + root : root + "/manifest.mpd",
                "videoType", ch.videoType, "drmScheme", ch.drmScheme, "streamId", ch.streamId, "strategy", ch.strategy,
                "duration", ch.durationMs, "channelUri", root, "segmentSize", ch.segmentSize);
    }

    /** The keys shared by EPG events, program details and DVR programs. */
    private static JsonObject describe(Program p) {
        return o("title", p.t.title, "type", p.t.type, "description", p.t.description, "long_description", p.t.longDescription,
                "content_rating", List.of(p.t.contentRating), "content_rating_json", rating(p.t.contentRating),
                "episode_number", p.ep == null ? null : p.ep.episode, "episode_title", p.ep == null ? null : p.ep.title,
                "year_of_release", p.t.year, "start_time", p.start);
    }

    private JsonObject dvrJson(Rec r) {
        Program p = r.p();
        String state = state(p);
        return put(describe(p), "id", r.id(), "channel_id", p.ch.id, "icon_url", iconUrl(p.ch), "poster_url", imageUrl(p),
                "season_number", p.ep == null ? 0 : p.ep.season, "broadcast_genre", p.t.genres,
                "quality_rating", rating(Double.parseDouble(p.t.qualityRating)),
                "url", state.equals("scheduled") ? null : base + "/streams/dvr/" + r.id() + "/manifest.mpd",
                "series_id", p.t.seriesId, "dvr_recording_state", state, "duration", p.duration(), "progress", r.progress());
    }

    private String iconUrl(SeedChannel ch) { return base + "/images/channel-" + ch.id + ".png"; }
    private String imageUrl(Program p) { return base + "/images/program-" + p.programId + ".png"; }

    static JsonObject resp(boolean success, int code, String msg, Object... more) {
        return put(o("success", success, "error_code", code, "msg", msg), more);
    }
    private static Reply ok(Object... keysAndValues) { return Reply.json(200, resp(true, 0, "", keysAndValues)); }
    private static Reply fail(int code, String msg) { return Reply.json(200, resp(false, code, msg)); }

    private static JsonObject o(Object... keysAndValues) { return put(new JsonObject(), keysAndValues); }

    /** Adds key, value, key, value...; a null value is left out of the answer. */
    private static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    private static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof List<?> list) { JsonArray a = new JsonArray(); list.forEach(x -> a.add(json(x))); return a; }
        return new JsonPrimitive(v.toString());
    }

    private static List<JsonObject> rating(Object value) { return List.of(o("rating", value)); }

    private static JsonObject parse(String body) { return JsonParser.parseString(body).getAsJsonObject(); }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return q;
    }

    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
