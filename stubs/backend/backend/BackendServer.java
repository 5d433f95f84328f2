/*
 * Stands in for the app's backend server, which can't be had here: an in-process HTTP server on
 * 127.0.0.1 answering the app's API under "/live/", with test streams under "/streams/" and PNGs under
 * "/images/" (see StreamMedia). State lives in memory, seeded from the test resource "/backend.json";
 * every answer is computed from the request and that state. Anything else is a 404.
 *
 *   BackendServer server = BackendServer.start();  // the app's live URL: server.baseUrl() + "/live/"
 */
package backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
    /** error_code of the answers with success false. */
    public static final int ERR_LOGIN = 1;
    public static final int ERR_REFUSED = 1001;
    public static final int ERR_QUOTA = 1002;
    public static final int ERR_NOT_FOUND = 1003;
    public static final int ERR_CHANNEL = 1004;
    public static final int ERR_VIEW = 1005;
    public static final int ERR_LICENSE = 1006;

    // What the server saw, for tests.
    public record Login(String userId, String deviceType, boolean success) {
    }

    /** kind: "live", "lookback" or "recording"; request: the JSON body as sent. */
    public record PlayStart(int channelViewId, String kind, long channelId, String userId, String request) {
    }

    public record PlayContinue(int channelViewId, long channelId, String analyticsJson) {
    }

    public record LicenseRequest(int streamId, String drmScheme, String payload, boolean success) {
    }

    /** state: "scheduled", "recording" or "recorded" at the time of the call. */
    public record Recording(String id, long channelId, String programId, String title, long startTime,
                            long duration, String state, long progress) {
    }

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
        String userId;
        String password;
        boolean dvrEnabled;
        int devMode;
        long quotaMs;
        transient boolean device;

        long quota() {
            return dvrEnabled ? quotaMs : 0;
        }
    }

    static final class SeedChannel {
        long id;
        String name;
        int number;
        String key;
        int videoType;
        String drmScheme;
        int streamId;
        int strategy;
        long durationMs;
        long segmentSize;
        String licenseSecret;
        String multicast;
        List<Template> programs;
    }

    static final class Template {
        String title;
        String type;
        String description;
        String longDescription;
        String contentRating;
        String qualityRating;
        String year;
        String seriesId;
        int minutes;
        boolean recordingProhibited;
        boolean hasLookback;
        List<String> genres = List.of();
        List<Episode> episodes;
    }

    static final class Episode {
        int season;
        int episode;
        String title;
    }

    static final class SeedRecording {
        long channelId;
        String title;
        String seriesId;
        String when;
        Integer season;
        Integer episode;
        long progressMs;
    }

    /** One airing on the EPG. */
    static final class Program {
        final SeedChannel channel;
        final Template template;
        final Episode episode;
        final long start;
        final long end;
        final String programId;

        Program(SeedChannel channel, Template template, Episode episode, long start) {
            this.channel = channel;
            this.template = template;
            this.episode = episode;
            this.start = start;
            this.end = start + template.minutes * 60_000L;
            String titleId = template.title.toLowerCase().replaceAll("[^a-z0-9]+", "-");
            String episodeId = episode == null ? "" : String.format("-s%02de%02d", episode.season, episode.episode);
            this.programId = channel.id + "-" + titleId + episodeId;
        }

        long duration() {
            return end - start;
        }
    }

    record StoredRecording(String id, User user, Program program, long progress) {
    }

    record Reply(int status, String type, byte[] body, List<String> cookies) {
        static Reply json(int status, JsonElement element) {
            return new Reply(status, JSON, PLAIN.toJson(element).getBytes(UTF_8), List.of());
        }

        static Reply of(String type, byte[] body) {
            return new Reply(200, type, body, List.of());
        }

        static Reply text(String type, String body) {
            return of(type, body.getBytes(UTF_8));
        }
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson PLAIN = new Gson();   // leaves null members out
    private static final long DAY = 86_400_000L;
    private static final long HALF_HOUR = 1_800_000L;
    static final Reply NOT_FOUND = Reply.json(404, response(false, 404, "Not found"));
    private static final Reply UNAUTHORIZED = Reply.json(401, response(false, 401, "Unauthorized"));

    private final Clock clock = Clock.systemUTC();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor;
    private final String base;
    private final String hostPort;
    private final Seed seed;
    private final Map<Long, SeedChannel> channels = new LinkedHashMap<>();
    private final Map<Long, List<Program>> epg = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<StoredRecording> storedRecordings = new ArrayList<>();
    private final Map<Integer, Long> viewChannels = new HashMap<>();
    private final List<Login> logins = new ArrayList<>();
    private final List<PlayStart> playStarts = new ArrayList<>();
    private final List<PlayContinue> playContinues = new ArrayList<>();
    private final List<LicenseRequest> licenseRequests = new ArrayList<>();
    private int nextRecordingId = 1;

    /** Starts on 127.0.0.1 on a free port, seeded from /backend.json on the class path. */
    public static BackendServer start() throws IOException {
        Seed seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend.json")) {
            if (in == null) {
                throw new IOException("/backend.json is not on the class path");
            }
            Gson snakeCase = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            seed = snakeCase.fromJson(new InputStreamReader(in, UTF_8), Seed.class);
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
        BackendServer server = new BackendServer(HttpServer.create(address, 0), seed);
        server.http.start();
        return server;
    }

    private BackendServer(HttpServer http, Seed seed) {
        this.http = http;
        this.seed = seed;
        hostPort = "127.0.0.1:" + http.getAddress().getPort();
        base = "http://" + hostPort;
        executor = Executors.newCachedThreadPool(BackendServer::daemonThread);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        long now = now();
        for (SeedChannel channel : seed.channels) {
            channels.put(channel.id, channel);
            epg.put(channel.id, airings(channel, now));
        }
        for (User user : seed.users) {
            users.put(user.userId, user);
        }
        for (Map.Entry<String, List<SeedRecording>> entry : seed.recordings.entrySet()) {
            for (SeedRecording seeded : entry.getValue()) {
                addSeededRecording(entry.getKey(), seeded, now);
            }
        }
    }

    /** "http://127.0.0.1:PORT" */
    public String baseUrl() {
        return base;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Login> logins() {
        return List.copyOf(logins);
    }

    public synchronized List<PlayStart> playStarts() {
        return List.copyOf(playStarts);
    }

    public synchronized List<PlayContinue> playContinues() {
        return List.copyOf(playContinues);
    }

    public synchronized List<LicenseRequest> licenseRequests() {
        return List.copyOf(licenseRequests);
    }

    /** The user's recordings (recorded, recording and scheduled) by start time. */
    public synchronized List<Recording> recordings(String userId) {
        return storedRecordings.stream()
                .filter(stored -> stored.user().userId.equals(userId))
                .sorted(Comparator.comparingLong((StoredRecording stored) -> stored.program().start))
                .map(this::toRecording)
                .toList();
    }

    private Recording toRecording(StoredRecording stored) {
        Program program = stored.program();
        return new Recording(stored.id(), program.channel.id, program.programId, program.template.title, program.start,
                program.duration(), state(program), stored.progress());
    }

    private static Thread daemonThread(Runnable task) {
        Thread thread = new Thread(task, "backend-stand-in");
        thread.setDaemon(true);
        return thread;
    }

    /** A channel's templates back to back, from two days before now (on a half hour) to five days after. */
    private static List<Program> airings(SeedChannel channel, long now) {
        List<Program> programs = new ArrayList<>();
        int[] aired = new int[channel.programs.size()];
        long start = (now - 2 * DAY) / HALF_HOUR * HALF_HOUR;
        while (start < now + 5 * DAY) {
            int index = programs.size() % aired.length;
            Template template = channel.programs.get(index);
            Episode episode = null;
            if (template.episodes != null) {
                episode = template.episodes.get(aired[index]++ % template.episodes.size());
            }
            Program program = new Program(channel, template, episode, start);
            programs.add(program);
            start = program.end;
        }
        return programs;
    }

    /** A seeded recording: the latest past airing ("past") or the next one ("future") that matches. */
    private void addSeededRecording(String userId, SeedRecording seeded, long now) {
        Program found = null;
        for (Program program : epg.getOrDefault(seeded.channelId, List.of())) {
            if (!matches(seeded, program)) {
                continue;
            }
            if ("future".equals(seeded.when) ? program.start > now && found == null : program.end <= now) {
                found = program;
            }
        }
        if (found == null || !users.containsKey(userId)) {
            throw new IllegalStateException("backend.json: no program for a recording of " + userId);
        }
        addRecording(users.get(userId), found, seeded.progressMs);
    }

    private static boolean matches(SeedRecording seeded, Program program) {
        Episode episode = program.episode;
        return (seeded.title == null || seeded.title.equals(program.template.title))
                && (seeded.seriesId == null || seeded.seriesId.equals(program.template.seriesId))
                && (seeded.season == null || episode != null && episode.season == seeded.season)
                && (seeded.episode == null || episode != null && episode.episode == seeded.episode);
    }

    // ---- HTTP and API

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (Exception e) {
            reply = Reply.json(400, response(false, 400, "Bad request: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        for (String cookie : reply.cookies()) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    private Reply route(HttpExchange exchange, String body) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        boolean get = method.equals("GET");
        if (get && path.startsWith("/streams/")) {
            return StreamMedia.serve(this, path.substring(9));
        }
        if (get && path.startsWith("/images/") && path.endsWith(".png")) {
            return Reply.of("image/png", StreamMedia.png(path));
        }
        if (!path.startsWith("/live/")) {
            return NOT_FOUND;
        }
        String[] parts = path.substring(6).split("/");
        User session = sessionUser(exchange);
        switch (method + " " + parts[0] + "/" + parts.length) {
            case "POST session/1":
                return session(parseObject(body));
            case "GET channels/1":
                return Reply.json(200, toJson(channels.values().stream().map(this::channelJson).toList()));
            case "GET epg/2":
                return guide(parts[1], parseQuery(exchange.getRequestURI().getRawQuery()), session);
            case "GET programs/2":
            case "GET programs/3":
                return programDetails(parts[1], parts.length == 3 ? Long.parseLong(parts[2]) : now(), session);
            case "GET languages/1":
                return ok("data", seed.languages);
            case "GET dvr/1":
                return session == null ? UNAUTHORIZED : dvrList(session);
            case "GET dvr/2":
            case "DELETE dvr/2":
            case "POST dvr/1":
            case "POST dvr/4":
                return dvr(method, parts, basicUser(exchange), body);
            case "POST play/3":
                return playRecording(parts, session, body);
            case "POST play/2":
                return play(parts[1], parseObject(body), session, body);
            default:
                return NOT_FOUND;
        }
    }

    private Reply session(JsonObject body) {
        String userId = getString(body, "user_id");
        String password = getString(body, "password");
        User user = userId == null || password == null ? null : authenticate(userId, password);
        logins.add(new Login(userId, getString(body, "device_type"), user != null));
        if (user == null) {
            return fail(ERR_LOGIN, "Invalid user id or password");
        }
        byte[] tokenBytes = new byte[16];
        random.nextBytes(tokenBytes);
        String token = HexFormat.of().formatHex(tokenBytes);
        sessions.put(token, user);
        List<String> hosts = seed.alternativeHosts.stream().map(host -> host + ":" + port()).toList();
        JsonObject answer = response(true, 0, "",
                "account", object("dev_mode", user.devMode, "dvr_enabled", user.dvrEnabled),
                "dns_ext", List.of(object("base", hostPort, "hosts", hosts)));
        List<String> cookies = List.of("SESSION=" + token + "; Path=/; HttpOnly", "USER=" + user.userId + "; Path=/");
        return new Reply(200, JSON, PLAIN.toJson(answer).getBytes(UTF_8), cookies);
    }

    private Reply guide(String channelId, Map<String, String> query, User user) {
        SeedChannel channel = channel(channelId);
        if (channel == null) {
            return fail(ERR_CHANNEL, "Unknown channel");
        }
        long from = Long.parseLong(query.getOrDefault("start", "" + Long.MIN_VALUE));
        long to = Long.parseLong(query.getOrDefault("end", "" + Long.MAX_VALUE));
        List<JsonObject> data = new ArrayList<>();
        for (Program program : epg.get(channel.id)) {
            if (program.start < to && program.end > from) {
                data.add(guideEventJson(program, user));
            }
        }
        return ok("data", data, "channel", channelJson(channel));
    }

    private Reply programDetails(String channelId, long time, User user) {
        SeedChannel channel = channel(channelId);
        if (channel == null) {
            return fail(ERR_CHANNEL, "Unknown channel");
        }
        Program program = programAt(channel, time);
        if (program == null) {
            return fail(ERR_NOT_FOUND, "No program at " + time);
        }
        StoredRecording recording = recordingOf(user, program);
        String recordingId = recording == null ? null : recording.id();
        Template template = program.template;
        String lookbackUrl = null;
        if (template.hasLookback && program.end <= now()) {
            lookbackUrl = base + "/streams/lookback/" + channel.id + "/" + program.start + "/manifest.mpd";
        }
        return ok("data", put(describe(program), "channel_id", channel.id, "channel_name", channel.name,
                "local_id", String.valueOf(channel.number), "broadcast_genre", String.join(", ", template.genres),
                "end_time", program.end, "icon_url", iconUrl(channel),
                "poster_url", imageUrl(program), "graphic_url", imageUrl(program), "program_id", program.programId,
                "recording_prohibited", template.recordingProhibited,
                "season_number", program.episode == null ? null : String.valueOf(program.episode.season),
                "recording_id", recordingId, "dvr_recording_id", recordingId,
                "dvr_recording_state", recording == null ? null : state(program),
                "url", lookbackUrl, "series_id", template.seriesId,
                "quality_rating", rating(Double.parseDouble(template.qualityRating))));
    }

    private Reply dvrList(User user) {
        List<JsonObject> recorded = new ArrayList<>();
        List<JsonObject> scheduled = new ArrayList<>();
        for (StoredRecording recording : storedRecordings) {
            if (recording.user() == user) {
                (state(recording.program()).equals("scheduled") ? scheduled : recorded).add(dvrJson(recording));
            }
        }
        return ok("data", object("recorded", recorded, "scheduled", scheduled), "storage", storage(user));
    }

    /** The DVR calls with Basic auth: schedule, schedule a season, get, and delete or cancel. */
    private Reply dvr(String method, String[] parts, User user, String body) {
        if (user == null) {
            return UNAUTHORIZED;
        }
        if (parts.length == 1) {
            return schedule(user, parseObject(body));
        }
        if (parts.length == 4) {
            return parts[1].equals("series") ? scheduleSeason(user, parts[2], Integer.parseInt(parts[3])) : NOT_FOUND;
        }
        StoredRecording recording = findRecording(user, parts[1]);
        if (recording == null) {
            return fail(ERR_NOT_FOUND, "Unknown recording " + parts[1]);
        }
        if (method.equals("GET")) {
            return ok("data", dvrJson(recording));
        }
        storedRecordings.remove(recording);   // deletes the recording or cancels the scheduled one
        return recordReply(user, recording.id());
    }

    private Reply schedule(User user, JsonObject body) {
        SeedChannel channel = channel(getString(body, "channel_id"));
        if (channel == null) {
            return fail(ERR_CHANNEL, "Unknown channel");
        }
        Program program = programAt(channel, body.get("start_time").getAsLong());
        if (program == null) {
            return fail(ERR_NOT_FOUND, "No program at that time");
        }
        if (program.template.recordingProhibited) {
            return fail(ERR_REFUSED, "Recording is not allowed for this program");
        }
        if (recordingOf(user, program) != null) {
            return fail(ERR_REFUSED, "This program is already scheduled or recorded");
        }
        if (used(user) + program.duration() > user.quota()) {
            return fail(ERR_QUOTA, quotaMessage(user));
        }
        return recordReply(user, addRecording(user, program, 0).id());
    }

    /** Schedules the first coming (or airing) showing of each episode of the season that the user has not got. */
    private Reply scheduleSeason(User user, String seriesId, int season) {
        Map<String, Program> todo = new LinkedHashMap<>();
        boolean any = false;
        for (List<Program> programs : epg.values()) {
            for (Program program : programs) {
                if (!seriesId.equals(program.template.seriesId) || program.episode == null
                        || program.episode.season != season || program.end <= now()) {
                    continue;
                }
                any = true;
                if (!program.template.recordingProhibited && !hasEpisode(user, program)) {
                    todo.merge(program.programId, program, BackendServer::earlier);
                }
            }
        }
        if (!any) {
            return fail(ERR_NOT_FOUND, "No coming episodes of " + seriesId + " season " + season);
        }
        if (todo.isEmpty()) {
            return fail(ERR_REFUSED, "All episodes are already scheduled or recorded");
        }
        long needed = todo.values().stream().mapToLong(Program::duration).sum();
        if (used(user) + needed > user.quota()) {
            return fail(ERR_QUOTA, quotaMessage(user));
        }
        for (Program program : todo.values()) {
            addRecording(user, program, 0);
        }
        return Reply.json(200, response(true, 0, "Scheduled " + todo.size() + " episode(s)"));
    }

    private static Program earlier(Program first, Program second) {
        return first.start <= second.start ? first : second;
    }

    private Reply playRecording(String[] parts, User user, String body) {
        if (!parts[1].equals("recording")) {
            return NOT_FOUND;
        }
        if (user == null) {
            return UNAUTHORIZED;
        }
        StoredRecording recording = findRecording(user, parts[2]);
        if (recording == null || recording.program().start > now()) {
            return fail(ERR_NOT_FOUND, "Unknown recording " + parts[2]);
        }
        return view(recording.program().channel.id, "recording", user, body);
    }

    private Reply play(String operation, JsonObject body, User user, String rawBody) throws GeneralSecurityException {
        switch (operation) {
            case "start":
            case "lookback":
                return playChannel(operation, body, user, rawBody);
            case "continue":
                return playContinue(body);
            case "license":
                return license(body);
            default:
                return NOT_FOUND;
        }
    }

    private Reply playChannel(String operation, JsonObject body, User user, String rawBody) {
        SeedChannel channel = channel(getString(body, "channel_id"));
        if (channel == null) {
            return fail(ERR_CHANNEL, "Unknown channel");
        }
        if (operation.equals("start")) {
            return view(channel.id, "live", user, rawBody);
        }
        String startTime = getString(body, "program_start_time");
        Program program = startTime == null ? null : programAt(channel, Long.parseLong(startTime));
        if (program == null || !program.template.hasLookback || program.start > now()) {
            return fail(ERR_NOT_FOUND, "No look-back for this program");
        }
        return view(channel.id, "lookback", user, rawBody);
    }

    private Reply playContinue(JsonObject body) {
        int viewId = body.get("channel_view_id").getAsInt();
        Long channelId = viewChannels.get(viewId);
        if (channelId == null) {
            return fail(ERR_VIEW, "Unknown channel view");
        }
        playContinues.add(new PlayContinue(viewId, channelId, String.valueOf(body.get("analytics"))));
        return ok("channel_id", channelId);
    }

    private Reply license(JsonObject body) throws GeneralSecurityException {
        int streamId = body.get("streamId").getAsInt();
        String scheme = getString(body, "drm_scheme");
        String payload = getString(body, "payload");
        SeedChannel channel = channels.values().stream()
                .filter(candidate -> candidate.streamId == streamId).findFirst().orElse(null);
        byte[] request = decodeBase64(payload);
        boolean granted = channel != null && channel.licenseSecret != null && request.length > 0;
        licenseRequests.add(new LicenseRequest(streamId, scheme, payload, granted));
        if (!granted) {
            return fail(ERR_LICENSE, channel == null ? "Unknown stream" : "Bad licence request payload");
        }
        // The licence: HMAC of the request with the stream's secret.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(channel.licenseSecret.getBytes(UTF_8), "HmacSHA256"));
        return ok("payload", Base64.getEncoder().encodeToString(mac.doFinal(request)));
    }

    private Reply view(long channelId, String kind, User user, String body) {
        int id = viewChannels.size() + 1;
        viewChannels.put(id, channelId);
        playStarts.add(new PlayStart(id, kind, channelId, user == null ? null : user.userId, body));
        return ok("channel_view_id", id);
    }

    private Reply recordReply(User user, String id) {
        return ok("data", object("id", id), "storage", storage(user));
    }

    // ---- state helpers (also used by StreamMedia)

    long now() {
        return clock.millis();
    }

    SeedChannel channel(String id) {
        if (id == null) {
            return null;
        }
        try {
            return channels.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    SeedChannel channelByKey(String key) {
        return channels.values().stream().filter(channel -> channel.key.equals(key)).findFirst().orElse(null);
    }

    /** The program airing at time (start <= time < end), or null. */
    Program programAt(SeedChannel channel, long time) {
        return epg.get(channel.id).stream()
                .filter(program -> program.start <= time && time < program.end).findFirst().orElse(null);
    }

    /** Any user's recording (streams need no login). */
    StoredRecording recordingById(String id) {
        return storedRecordings.stream().filter(recording -> recording.id().equals(id)).findFirst().orElse(null);
    }

    String state(Program program) {
        long now = now();
        if (now < program.start) {
            return "scheduled";
        }
        return now < program.end ? "recording" : "recorded";
    }

    private User authenticate(String userId, String password) {
        User user = users.get(userId);
        if (user != null && !user.device) {
            return user.password.equals(password) ? user : null;
        }
        if (userId.isEmpty() || !userId.equals(password)) {
            return null;
        }
        // The device-id login (user id == password == device id): an account without DVR.
        return users.computeIfAbsent(userId, this::deviceAccount);
    }

    private User deviceAccount(String deviceId) {
        User account = PLAIN.fromJson(PLAIN.toJson(seed.deviceAccount), User.class);
        account.userId = deviceId;
        account.password = deviceId;
        account.device = true;
        return account;
    }

    private User basicUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : authenticate(pair.substring(0, colon), pair.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private User sessionUser(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String trimmed = cookie.trim();
                if (trimmed.startsWith("SESSION=") && sessions.containsKey(trimmed.substring(8))) {
                    return sessions.get(trimmed.substring(8));
                }
            }
        }
        return null;
    }

    private StoredRecording addRecording(User user, Program program, long progress) {
        StoredRecording recording = new StoredRecording("rec-" + nextRecordingId++, user, program, progress);
        storedRecordings.add(recording);
        return recording;
    }

    private StoredRecording findRecording(User user, String id) {
        StoredRecording recording = recordingById(id);
        return recording != null && recording.user() == user ? recording : null;
    }

    private StoredRecording recordingOf(User user, Program program) {
        return storedRecordings.stream()
                .filter(recording -> recording.user() == user && recording.program() == program)
                .findFirst().orElse(null);
    }

    /** Whether the user has any airing of this program's episode. */
    private boolean hasEpisode(User user, Program program) {
        return storedRecordings.stream().anyMatch(recording -> recording.user() == user
                && recording.program().programId.equals(program.programId));
    }

    private long used(User user) {
        return storedRecordings.stream()
                .filter(recording -> recording.user() == user)
                .mapToLong(recording -> recording.program().duration()).sum();
    }

    private JsonObject storage(User user) {
        return object("quota", user.quota(), "used", used(user));
    }

    private static String quotaMessage(User user) {
        return user.dvrEnabled ? "Not enough DVR storage left" : "DVR is not enabled for this account";
    }

    // ---- JSON

    private JsonObject channelJson(SeedChannel channel) {
        String root = base + "/streams/" + channel.key;
        String videoSource = root + "/manifest.mpd";
        if (channel.videoType == 2) {
            videoSource = root + "/index.m3u8";
        } else if (channel.multicast != null) {
            videoSource = channel.multicast + "@" + root;
        }
        return object("id", channel.id, "name", channel.name, "number", channel.number, "iconUrl", iconUrl(channel),
                "posterUrl", base + "/images/poster-" + channel.id + ".png", "videoSrc", videoSource,
                "videoType", channel.videoType, "drmScheme", channel.drmScheme, "streamId", channel.streamId,
                "strategy", channel.strategy, "duration", channel.durationMs, "channelUri", root,
                "segmentSize", channel.segmentSize);
    }

    private JsonObject guideEventJson(Program program, User user) {
        SeedChannel channel = program.channel;
        Template template = program.template;
        return put(describe(program), "id", channel.id, "local_id", channel.number, "icon_url", iconUrl(channel),
                "end_time", program.end, "program_id", program.programId,
                "broadcast_genre", String.join(", ", template.genres), "quality_rating", rating(template.qualityRating),
                "season_number", program.episode == null ? null : program.episode.season, "graphic", imageUrl(program),
                "recording_prohibited", template.recordingProhibited, "has_lookback", template.hasLookback,
                "has_dvr", recordingOf(user, program) != null);
    }

    /** The keys shared by EPG events, program details and DVR programs. */
    private static JsonObject describe(Program program) {
        Template template = program.template;
        Episode episode = program.episode;
        return object("title", template.title, "type", template.type, "description", template.description,
                "long_description", template.longDescription, "content_rating", List.of(template.contentRating),
                "content_rating_json", rating(template.contentRating),
                "episode_number", episode == null ? null : episode.episode,
                "episode_title", episode == null ? null : episode.title,
                "year_of_release", template.year, "start_time", program.start);
    }

    private JsonObject dvrJson(StoredRecording recording) {
        Program program = recording.program();
        Template template = program.template;
        String state = state(program);
        String url = state.equals("scheduled") ? null : base + "/streams/dvr/" + recording.id() + "/manifest.mpd";
        return put(describe(program), "id", recording.id(), "channel_id", program.channel.id,
                "icon_url", iconUrl(program.channel), "poster_url", imageUrl(program),
                "season_number", program.episode == null ? 0 : program.episode.season,
                "broadcast_genre", template.genres,
                "quality_rating", rating(Double.parseDouble(template.qualityRating)), "url", url,
                "series_id", template.seriesId, "dvr_recording_state", state, "duration", program.duration(),
                "progress", recording.progress());
    }

    private String iconUrl(SeedChannel channel) {
        return base + "/images/channel-" + channel.id + ".png";
    }

    private String imageUrl(Program program) {
        return base + "/images/program-" + program.programId + ".png";
    }

    static JsonObject response(boolean success, int code, String message, Object... more) {
        return put(object("success", success, "error_code", code, "msg", message), more);
    }

    private static Reply ok(Object... keysAndValues) {
        return Reply.json(200, response(true, 0, "", keysAndValues));
    }

    private static Reply fail(int code, String message) {
        return Reply.json(200, response(false, code, message));
    }

    private static JsonObject object(Object... keysAndValues) {
        return put(new JsonObject(), keysAndValues);
    }

    /** Adds key, value, key, value...; a null value is left out of the answer. */
    private static JsonObject put(JsonObject object, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], toJson(keysAndValues[i + 1]));
        }
        return object;
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement element) {
            return element;
        }
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        if (value instanceof Boolean flag) {
            return new JsonPrimitive(flag);
        }
        if (value instanceof List<?> list) {
            JsonArray array = new JsonArray();
            for (Object item : list) {
                array.add(toJson(item));
            }
            return array;
        }
        return new JsonPrimitive(value.toString());
    }

    private static List<JsonObject> rating(Object value) {
        return List.of(object("rating", value));
    }

    private static JsonObject parseObject(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static byte[] decodeBase64(String text) {
        try {
            return Base64.getDecoder().decode(text == null ? "" : text);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> parameters = new HashMap<>();
        if (raw == null) {
            return parameters;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return parameters;
    }
}
