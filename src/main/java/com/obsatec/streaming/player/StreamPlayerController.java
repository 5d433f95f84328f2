package com.obsatec.streaming.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obsatec.streaming.BaseApplication;
import com.obsatec.streaming.model.ProgramDetails;
import com.obsatec.streaming.model.StreamingAnalytics;
import com.obsatec.streaming.vsm.VsmMessageHandler;

import routing.StreamHostSelector;
import util.BandwidthTracker;
import app.lantevan.CookieProvider;
import app.lantevan.GuideUtils;
import app.lantevan.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import t2.j0_2;
import t2.j_2;
import t2.n_2;
import t2.o_2;
import t2.s_2;
import t2.t_2;
import t2.w_2;

import u0.i3_2;
import u0.i_2;
import u0.k_2;
import u0.l2_2;
import u0.n1_2;
import u0.n3_2;
import u0.o2_2;
import u0.p2_2;
import u0.r_2;
import u0.v1_2;
import u0.z1_2;

import u2.o0_2;

import w1.a0_2;
import w1.d1_2;
import w1.f1_2;
import w1.h0_2;
import w1.i0_2;
import w1.q0_2;
import w1.u_2;
import w1.x_2;

import y0.b0_2;
import y0.h_2;
import y0.v_2;

import z0.f_2;

/**
 * Plays one StreamSource at a time and collects StreamingAnalytics for it. Sources of type 104 and
 * 105 go through a local proxy on proxyPort. The controller is also passed as the event target of
 * every media source it builds (prepareMediaSource).
 */
public class StreamPlayerController implements VsmMessageHandler, j_2, h0_2, VsmEvents.EventListener {
    public interface PlayerCallback {
        void onStateChanged2(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onProgramChanged(long stopDelay, ProgramDetails programDetails);
        void onTracksChanged();
        void onTracksUpdated(List<h2.b_2> cues);
        void onPlayingChanged(boolean isPlaying);
        void onPlaybackStopped();
        /**
         * Called by client when a widevine key request is made.
         *
         * @param streamId   the stream id of the current stream
         * @param type       the type of the key system
         * @param base64Body request body encoded in base64
         * @return a String containing the response body.
         */
        String requestKey(int streamId, String type, String base64Body);
    }

    public class AudioTrackInfo {
        public String language;
        public int channelCount;
        public int sampleRate;
        int trackIndex;
        int groupIndex;
        int formatIndex;
    }

    public class TextTrackInfo {
        public String language;
        int trackIndex;
        int groupIndex;
        int formatIndex;
    }

    public static class StreamSource {
        public String uri = "";
        public int sourceType;
        public int variantCount;
        public int transportType;
        public String title;
        public int streamId;
        public String description;
        public Long retryDelay;
        public Long duration;
    }

    /**
     * Locale.US, exactly two decimals and no grouping make formatSeconds print 1500 ms as "1.50"
     * on every device locale, never "1,50".
     */
    private static final NumberFormat timeFormat = NumberFormat.getInstance(Locale.US);

    private static final String userAgent = CookieProvider.userAgent;

    private final Context context;
    private r_2 player;
    private final PlayerEventListener eventListener;
    private PlayerCallback callback;


    private proxy.VsmClient vsmClient;
    private int proxyPort;
    private proxy.ProxyServer proxyServer;

    private int retryCount;
    private int currentPeriodIndex = 0;
    private boolean restartPending;
    private Long periodStartTime = 0L;
    private long lastPrepareTime;
    private long lastPosition = 0;
    private StreamSource currentStream = null;

    private Uri sourceUri;
    private int sourceType;
    private a0_2 mediaSource;
    private int streamId;
    private int minLoadRetryCount;
    private Handler handler;
    private h_2 drmSessionManager;
    private long seekBackPosition;
    private long startTimeMillis;

    private x0.e_2 decoderCounters;
    private x0.e_2 baseDecoderCounters;

    private r2.l_2 trackSelector;
    private k_2 loadControl;
    private int trackSelectionIndex;
    private final List<Integer> pendingTrackIds;
    private final List<AudioTrackInfo> audioTracks = new ArrayList<>();
    private final List<TextTrackInfo> textTracks = new ArrayList<>();
    private final Map<String, String> languageNames;
    private final Map<Integer, Pair<Integer,Long>> bitrateMap;
    private final BandwidthTracker bandwidthTracker = new BandwidthTracker();

    private StreamingAnalytics streamingAnalytics;

    static {
        timeFormat.setMinimumFractionDigits(2);
        timeFormat.setMaximumFractionDigits(2);
        timeFormat.setGroupingUsed(false);
    }

    /**
     * The proxy is created before the player, and eventListener must exist before initPlayer,
     * which hands it to the DRM session manager and the player. Without quick tune, vsmClient
     * stays null, so stopVsm always returns false.
     */
    public StreamPlayerController(Context context, boolean enableQuickTune) {
        this.context = context;
        player = null;
        eventListener = new PlayerEventListener();
        // This is only the first port tried. createProxyServer adds one per bind failure, so the
        // port in use is whatever proxyPort holds afterwards.
        proxyPort = 27454;
        createProxyServer(context);
        if (enableQuickTune) {
            vsmClient = new proxy.VsmClient(this, context);
        }
        sourceUri = null;
        sourceType = -1;
        mediaSource = null;
        streamId = -1;
        minLoadRetryCount = 6;
        handler = null;
        drmSessionManager = null;
        seekBackPosition = 0;
        lastPosition = 0;
        trackSelector = null;
        trackSelectionIndex = 0;
        pendingTrackIds = new ArrayList<>();
        languageNames = new HashMap<>();
        bitrateMap =  new HashMap<>();
        streamingAnalytics = new StreamingAnalytics();
        loadControl = null;

        initPlayer();
    }

    /**
     * Converts milliseconds to seconds for logs. The sentinel -9223372036854775807 (Long.MIN_VALUE
     * + 1) prints as "?" instead of a huge negative number.
     */
    private String formatSeconds(long val) {
        if (val == -9223372036854775807L)
            return "?";
        else
            return timeFormat.format((float)val/1000);
    }

    /**
     * Returns a copy in which the running period's time includes the time since periodStartTime;
     * bitrateMap itself is not changed. For example, entry (2, 4000) with the period started 1500
     * ms ago is reported as (2, 5500). A current period without an entry is left out.
     */
    private Map<Integer, Pair<Integer,Long>> buildBitrateMap() {
         Map<Integer, Pair<Integer,Long>> aggregateMap = new HashMap<>();
        for (Map.Entry<Integer,Pair<Integer,Long>> entry : bitrateMap.entrySet()) {
            if (entry.getKey() == currentPeriodIndex) {
                aggregateMap.put(currentPeriodIndex, new Pair<>(entry.getValue().first,
                        entry.getValue().second + System.currentTimeMillis() - periodStartTime));
            }else {
                aggregateMap.put(entry.getKey(), entry.getValue());
            }
        }
        return aggregateMap;
    }

    private void initLoadControl() {

        o_2 allocator = new o_2(true,
                65536);

        loadControl = new k_2.a_2()
                .b(allocator)
                .c(
                        50000,
                        50000,
                        2500,
                        5000)
                .a();
    }

    /**
     * The media item is ignored: every item gets the same session manager. That manager is null
     * after releasePlayer, and only initPlayer builds a new one.
     */
    private v_2 getDrmSessionManager(v1_2 mediaItem) {
            return drmSessionManager;
    }

    /**
     * Starts the client on the full URI, then points the proxy at the part after the first '@'
     * before the player is directed at the proxy. With "a@b@c" the stream path is "b@c". A URI
     * without '@' throws on [1] and returns false, after vsmClient.start has already run.
     */
    private boolean startVsmSource(int transportType) {
        Logger.instance.logDebug("AMK Source Detected as VSP4");
        String streamPath;

        try {
            vsmClient.start(sourceUri.toString(), transportType);
            streamPath = sourceUri.toString().split("@", 2)[1];
        }catch (Exception e)
        {
            Logger.instance.logDebug("startSource error starting vsm: " + e.getMessage());
            return false;
        }

        proxyServer.setStreamPath(streamPath);

        t_2.b_2 localFactory = new t_2.b_2().c(userAgent);
        DashMediaSource.Factory factory = new DashMediaSource.Factory(localFactory);

        // Uses the current proxyPort, which may be above 27454 if earlier binds failed.
        String localUri = "http://localhost:" +  proxyPort + "/index.mpd";
        prepareMediaSource(factory, Uri.parse(localUri));
        return true;
    }

    private void startProgressiveSource(Uri sourceUri) {
        String userAgent = o0_2.n0(context, "ExoPlayerInfo");
        s_2 localDataSourceFactory =
                new s_2(context, userAgent);
        // Produces DataSource instances through which media data is loaded.

        prepareMediaSource(
                new q0_2.b_2(localDataSourceFactory,
                        new f_2()),
                sourceUri
        );
    }

    /**
     * Only the path of sourceUri is kept and turned into a file URI, so scheme, query and fragment
     * are dropped.
     */
    private void startFileSource(Uri sourceUri) {
        Logger.instance.logDebug("prepareExoplayerFromFileURI: " + sourceUri.toString());

        String userAgent = o0_2.n0(context, "ExoPlayerInfo");
        s_2 localDataSourceFactory =
                new s_2(context, userAgent);
        // Produces DataSource instances through which media data is loaded.

        prepareMediaSource(
                new q0_2.b_2(localDataSourceFactory,
                        new f_2()),
                Uri.fromFile(new File(sourceUri.getPath()))
        );

        Logger.instance.logDebug("mediaSource: " + mediaSource.toString());

    }

    /**
     * Listeners are removed before stop and release so teardown sends no callbacks into this
     * controller. Afterwards player, trackSelector and drmSessionManager are all null, and only
     * initPlayer creates them again.
     */
    private void releasePlayer() {
        if (player != null) {
            if (eventListener != null) {
                player.S(eventListener);
                player.C(eventListener);
            }

            player.stop();
            player.a();
            player = null;
        }
        bitrateMap.clear();
        bandwidthTracker.reset();
        clearTrackSelection();
        if (drmSessionManager != null) {
            drmSessionManager.a();
            drmSessionManager = null;
        }
    }

    private void reportPlayerError(l2_2 e) {
        FirebaseAnalytics.getInstance(BaseApplication.getInstance()).b("onPlayerError", e.a());
    }

    private void prepare(long playPosition) {
        prepareSynchronized(true, playPosition);
    }

    /**
     * restartPending is cleared first, so the IDLE state reached while re-preparing does not start
     * another retry from h0. The sentinel position means no seek and passes true to u; any other
     * position seeks in window 0 before the source is set.
     */
    private synchronized void prepareSynchronized(boolean playWhenReady, long playPosition) {

        restartPending = false;

        player.x(playWhenReady);

        // Read by the stall check in the timeline handler.
        lastPrepareTime = SystemClock.elapsedRealtime();

        boolean ignore = false;
        if (playPosition == -9223372036854775807L) {
            player.o();
            ignore = true;
        } else {
            seekTo(playPosition);
        }

        player.u(mediaSource, ignore);
        player.V();

        Logger.instance.logDebug("Exoplayer prepared ");

    }

    /**
     * Resolves the URI, classifies the network, starts a fresh analytics record, applies the
     * multicast fallback, makes sure the proxy runs and builds mediaSource. It does not prepare
     * the player; startStreamInternal does that. It returns false on null input, a failed fallback
     * or an unknown type.
     */
    private boolean startSource(StreamSource streamSource) {

        if (streamSource == null)
        {
            Logger.instance.logDebug("startSource bad input: stream is null");
            return false;
        }
        if (streamSource.uri == null)
        {
            Logger.instance.logDebug("startSource bad input: stream uri is null");
            return false;
        }

        sourceUri = StreamHostSelector.Companion.getInstance().resolveUri(streamSource.uri);

        Logger.instance.logDebug("startSource: " + sourceUri);
        sourceType = streamSource.sourceType;
        streamId = streamSource.streamId;

        // Codes: -1 unknown, 0 cellular, 1 Wi-Fi, 2 Bluetooth, 3 Ethernet, 4 VPN. A network
        // reporting several transports gets the first match in the order checked below.
        int connectionType = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetwork needs API 23; older releases use NetworkInfo.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        connectionType = 3;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = 1;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectionType = 0;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                        connectionType = 2;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        connectionType = 4;
                    }
                }
            }
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    connectionType = 3;
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectionType = 1;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connectionType = 0;
                } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    connectionType = 2;
                } else if (info.getType() == ConnectivityManager.TYPE_VPN) {
                    connectionType = 4;
                }
            }
        }
        Logger.instance.logDebug("AMK connectionType: " + connectionType);
        // Each start gets a new record. R0 fills in the startup time only while getStartupTime()
        // still holds the sentinel, so each record measures startup once.
        streamingAnalytics = new StreamingAnalytics(streamId, sourceType, streamSource.transportType, connectionType,
                0, -9223372036854775807L, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0L, 0L, 0, 0,
                0, 0.0, 0.0, bitrateMap, 0);
        bandwidthTracker.reset();
        bitrateMap.clear();

        currentPeriodIndex = 0;
        periodStartTime = 0L;

        // Because && binds tighter than ||, the fallback applies to transport 0 on any network,
        // and to transport 2 only when not on Ethernet.
        if (sourceType == 104
            || sourceType == 105) {

            // Multicast sources fall back to unicast DASH for these transport types
            if (streamSource.transportType == 0
                    || streamSource.transportType == 2 && connectionType != 3) {
                sourceType = 0;

                try {
                    String unicastSourceUri = sourceUri.toString().split("@", 2)[1];
                    sourceUri = Uri.parse(unicastSourceUri + "/index.mpd");
                } catch (Exception e) {
                    Logger.instance.logError("Could not update mSourceUri: " + e);
                    return false;
                }

                Logger.instance.logDebug("AMK Multicast to Unicast fallback " + sourceUri);

            }
        }

        // The proxy is started for every source type, not only for the VSM ones.
        if (proxyServer!= null) {
            proxyServer.start();
        }else {
            try {
                createProxyServer(context);
                proxyServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Read by prepareMediaSource, so every new source starts with the same load retry count.
        minLoadRetryCount = 6;
        // new Handler() binds to the calling thread's Looper, so startSource must run on a thread
        // that has one. Media-source events are delivered there.
        handler = new Handler();

        // After the fallback, a 104 or 105 source may arrive here as type 0 and play as plain
        // DASH.
        switch (sourceType) {
            case 0:

                    Logger.instance.logDebug("AMK Source detected as DASH");
                    t_2.b_2 localFactory = new t_2.b_2().c(userAgent);
                    DashMediaSource.Factory factory = new DashMediaSource.Factory(localFactory);
                    prepareMediaSource(factory, sourceUri);

            return true;

            case 2:
                Logger.instance.logDebug("Source detected as HLS");
                t_2.b_2 hlsDataSourceFactory = new t_2.b_2().c(userAgent);
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(hlsDataSourceFactory);
                prepareMediaSource(hlsFactory, sourceUri);

                return true;

            case 104:
            case 105:
                return startVsmSource(streamSource.transportType);

            case 90:
                startFileSource(sourceUri);
                return true;

            case 91:
                startProgressiveSource(sourceUri);
                return true;

            default:
                Logger.instance.logDebug("startSource unexpected source type: " + sourceType);
        }
        return false;
    }

    /**
     * Built only once. The default language is read when the selector is created, so a later
     * locale change is not picked up.
     */
    private void initTrackSelector() {

        Logger logger = Logger.instance;
        logger.logDebug("startTrackHandling - default language: " + Locale.getDefault().getLanguage());

        if (trackSelector == null) {
            trackSelector = new r2.l_2(context);
            trackSelector.Y(trackSelector.x()
                    .l0(true)
                    .n0(Locale.getDefault().getLanguage())
            );
            logger.logDebug("startTrackHandling done");
        }
    }

    /**
     * Source fields are cleared only when a client exists and a source is set. The client itself
     * is stopped only for types 102, 104 and 105, but the fields are cleared for any type.
     */
    private boolean stopVsm() {
        if (vsmClient == null) {
            return false;
        }

        if (sourceType == -1) {
            return false;
        }

        if (sourceType == 102
            || sourceType == 104
            || sourceType == 105) {
            long t0 = System.currentTimeMillis();
            vsmClient.stop();
            long dt = System.currentTimeMillis() - t0;
            Logger.instance.logDebug("VSM stopped (" + dt
                    + " milliseconds)");
        }

        sourceUri = null;
        sourceType = -1;
        mediaSource = null;
        handler = null;
        return true;
    }
    /**
     * Drops the selector itself, not just its overrides. Returns true if there was anything to
     * clear.
     */
    private boolean clearTrackSelection() {
        if (trackSelector != null || !pendingTrackIds.isEmpty()) {
            trackSelector = null;
            trackSelectionIndex = 0;
            pendingTrackIds.clear();
            languageNames.clear();
            return true;
        }
        return false;
    }

    /**
     * bitrateMap maps the current format's u to (times entered, milliseconds spent). For example,
     * moving from key 0 with (1, 0) to key 5 three seconds after periodStartTime leaves 0 → (1,
     * 3000) and 5 → (1, 0), and restarts the clock.
     */
    private void trackPeriodChange() {

        n1_2 periodFormat = player.B();
        if (periodFormat!= null && currentPeriodIndex != periodFormat.u) {
            Pair<Integer, Long> entry = bitrateMap.get(currentPeriodIndex);
            if (entry!= null)
            {
                bitrateMap.put(currentPeriodIndex,new Pair(entry.first, entry.second + System.currentTimeMillis() - periodStartTime));
            }
            entry = bitrateMap.get(periodFormat.u);
            if (entry != null) {
                bitrateMap.put(periodFormat.u,new Pair(entry.first + 1, entry.second));
            }else {
                bitrateMap.put(periodFormat.u,new Pair(1, 0L));
            }
            periodStartTime = System.currentTimeMillis();
            currentPeriodIndex = periodFormat.u;
        }
    }

    /**
     * Only builds mediaSource and registers this controller for its events on handler. The player
     * receives the source later, in prepareSynchronized.
     */
    private void prepareMediaSource(i0_2 factory, Uri localUri) {

        v1_2 mediaItem = new v1_2.c_2()
                .g(localUri).a();

        factory.a(new w_2(minLoadRetryCount));
        factory.b(m -> getDrmSessionManager(m));
        mediaSource = factory.c(mediaItem);

        mediaSource.f(handler, this);
    }

    /**
     * The load control and track selector must exist before the builder takes them.
     */
    private void initPlayer() {

        initLoadControl();
        initTrackSelector();
        drmSessionManager = new h_2.b_2().a(eventListener);

        r_2.b_2 builder = new r_2.b_2(context).o(trackSelector).n(loadControl);

        player = builder.g();
        player.K(eventListener);
        player.s(eventListener);

    }

    /**
     * Does nothing if a server already exists. Otherwise it keeps trying successive ports and
     * stops only when construction succeeds.
     */
    private void createProxyServer(Context context) {
        // Try successive ports until the proxy can bind
        while (proxyServer == null) {
            try {
                Logger.instance.logDebug("before proxy");
                proxyServer = new proxy.ProxyServer(context, proxyPort);
                Logger.instance.logDebug("after proxy");
            } catch (BindException e) {
                e.printStackTrace();
                proxyPort++;
            }

        }
    }

    public List<TextTrackInfo> getTextTrackList() {
        return textTracks;
    }

    /**
     * Keeps the requested URI as sourceUri, which k0 returns.
     */
    @Override
    public long D(n_2 dataSpec) {
        sourceUri = dataSpec.a;
        return -1;
    }

    public void pausePlayback() {
        if (player != null) {
            Logger.instance.logDebug("AMK pause");
            player.j();
        }
    }

    public void resumePlayback() {
        if (player != null) {
            Logger.instance.logDebug("AMK play");
            player.J();
        }
    }

    @Override
    public void J(int windowIndex, @Nullable a0_2.b_2 mediaPeriodId, u_2 loadEventInfo, x_2 mediaLoadData, IOException error, boolean wasCanceled) {

    }

    @Override
    public void L(int windowIndex, @Nullable a0_2.b_2 mediaPeriodId, u_2 loadEventInfo, x_2 mediaLoadData) {

    }

    @Override
    public void M(int windowIndex, a0_2.b_2 mediaPeriodId, x_2 mediaLoadData) {

    }

    public void clearCallback(PlayerCallback playerCallback) {
        callback = null;
    }

    @Override
    public void N(int windowIndex, @Nullable a0_2.b_2 mediaPeriodId, x_2 mediaLoadData) {

    }


    public void retryStream() {
        retryStreamWithDelay(true);
    }
    @Override
    public void O(int windowIndex, @Nullable a0_2.b_2 mediaPeriodId, u_2 loadEventInfo, x_2 mediaLoadData) {

    }

    /**
     * Only multi-variant sources reuse the saved position. A short retry restarts at lastPosition
     * + retryDelay without resetting retryCount; for example, 60000 + 2000 resumes at 62000. After
     * four such retries the fifth call reports playback stopped and resets the count. The long
     * path restarts at lastPosition, and a single-variant source restarts with no seek; both clear
     * retries.
     */
    public void retryStreamWithDelay(Boolean shortDelay) {

        StreamSource streamSrc = getCurrentStream();
        if (streamSrc == null) {
            return;
        }

        long delay = -9223372036854775807L;
        if (streamSrc.variantCount > 1) {
            if (shortDelay) {
                if (retryCount < 4) {
                    retryCount++;
                    startStreamInternal(streamSrc, lastPosition + streamSrc.retryDelay, false);
                } else {
                    retryCount = 0;
                    callback.onPlaybackStopped();
                }

                return;
            } else {
                delay = lastPosition;
            }
        }
        startStreamAt(streamSrc, delay);
    }

    @Override
    public void P(j0_2 transferListener) {

    }

    /**
     * d() is 0 when there is no player.
     */
    void updateLastPosition() {
        lastPosition = d();
    }

    /**
     * Always seeks in window 0.
     */
    public void seekTo(long playPosition) {
        player.f(0, playPosition);
    }

    @Override
    public void R(int windowIndex, @Nullable a0_2.b_2 mediaPeriodId, u_2 loadEventInfo, x_2 mediaLoadData) {

    }

    /**
     * trackIndex indexes audioTracks. An out-of-range index is logged and ignored. Stored indices
     * come from r1: groupIndex is the outer loop i, trackIndex is j and formatIndex is k.
     */
    public void selectAudioTrack(int trackIndex) {
        Logger.instance.logDebug("setAudioTrack: " + trackIndex);
        AudioTrackInfo trackInfo = null;
        try {
            trackInfo = audioTracks.get(trackIndex);
        }catch (IndexOutOfBoundsException ie) {
            Logger.instance.logError("Error: IndexOutOfBoundsException - setAudioTrack("
                    + trackIndex + ") with mAudioTrackList.size()=" + audioTracks.size());
            return;
        }
        r2.l_2.e_2 parametersBuilder = trackSelector.x();
        parametersBuilder.q0(trackInfo.groupIndex, false);
        r2.l_2.f_2 override = new r2.l_2.f_2(trackInfo.trackIndex, trackInfo.formatIndex);
        r2.s_2.a_2 mappedTrackInfo = trackSelector.i();
        if (mappedTrackInfo == null) {
            return;
        }
        f1_2 groups = mappedTrackInfo.f(trackInfo.groupIndex);
        parametersBuilder.r0(trackInfo.groupIndex, groups, override);
        trackSelector.Y(parametersBuilder);
    }

    /**
     * An index outside 0..size-1, such as -1, takes the branch logged as disabling. That branch
     * applies q0(groupIndex, true) for every listed text track, with one Y call per track.
     */
    public void selectTextTrack(int trackIndex) {
        Logger.instance.logDebug("setTextTrack " + trackIndex);
        TextTrackInfo trackInfo;
        if (trackIndex > -1 && trackIndex < textTracks.size()) {
            trackInfo = textTracks.get(trackIndex);
            r2.l_2.e_2 parametersBuilder = trackSelector.x();

            parametersBuilder.q0(trackInfo.groupIndex, false);
            r2.l_2.f_2 override = new r2.l_2.f_2(trackInfo.trackIndex, trackInfo.formatIndex);
            r2.s_2.a_2 mappedTrackInfo = trackSelector.i();
            if (mappedTrackInfo == null) {
                return;
            }
            f1_2 groups = mappedTrackInfo.f(trackInfo.groupIndex);
            parametersBuilder.r0(trackInfo.groupIndex, groups, override);
            trackSelector.Y(parametersBuilder);

        } else {
            for (TextTrackInfo textTrackInfo : textTracks) {
                Logger.instance.logDebug("Disabling text renderer: " + textTrackInfo.groupIndex);
                r2.l_2 trackSelectionArray = trackSelector;
                trackSelectionArray.Y(trackSelectionArray.x()
                        .q0(textTrackInfo.groupIndex, true));
            }
        }
        Logger.instance.logDebug("setTextTrack done");
    }

    /**
     * The sentinel means no seek in prepareSynchronized.
     */
    public boolean startStream(StreamSource streamSource) {
        return (startStreamAt(streamSource, -9223372036854775807L));
    }

    public boolean startStreamAt(StreamSource streamSource, long startAt) {
        return (startStreamInternal(streamSource, startAt, true));
    }

    /**
     * stopAll must come before startSource, because stopVsm clears sourceUri, sourceType and
     * mediaSource, which startSource then sets. startTimeMillis is the base for the startup time
     * recorded in R0. Only the short retry path passes clearRetries as false, so its count
     * accumulates.
     */
    public boolean startStreamInternal(StreamSource streamSource, long startAt, boolean clearRetries)
    {
        Logger logger = Logger.instance;
        logger.logDebug("startStream");

        currentStream = streamSource;
        startTimeMillis = System.currentTimeMillis();
        if (clearRetries) {
            retryCount = 0;
        }
        stopAll();

        if (!startSource(streamSource)) {
            logger.logError("startStream failed");
            return false;
        }

        prepare(startAt);
        logger.logDebug("startStream finished");

        return true;
    }

    @Override
    public void close() {
        Logger.instance.logError("VspDataSource - close() ");
    }

    @Override
    @Nullable
    public long d() {
        return player != null ? player.d() : 0;
    }

    boolean stopPlayer() {

        if (player == null) {
            return false;
        }

        player.stop();
        return true;
    }

    /**
     * Returns true if either the player or the VSM client was stopped. The player is stopped, not
     * released.
     */
    public boolean stopAll() {

        boolean stopped = false;

        if (stopPlayer()) {
            stopped = true;
        }
        if (stopVsm()) {
            stopped = true;
        }

        return stopped;
    }

    @Override
    public Uri k0() {
        return sourceUri;
    }
    /**
     * Needs proxyServer and player, both of which are null after release.
     */
    @Override
    public StreamingAnalytics p() {
        Logger.instance.logDebug("getStreamingAnalytics");

        proxy.ProxyServer.Stats proxyStats = proxyServer.getStats();
        streamingAnalytics.setMulticastBytes(proxyStats.multicastBytes);
        streamingAnalytics.setUnicastBytes(proxyStats.unicastBytes);
        streamingAnalytics.setMulticastFiles(proxyStats.multicastFiles);
        streamingAnalytics.setUnicastFiles(proxyStats.unicastFiles);
        streamingAnalytics.setRangeRequests(proxyStats.rangeRequests);

        // The value is kept in decoderCounters so h0 can store it as baseDecoderCounters when a
        // restart begins. The base is therefore the last value read here and stays null if p() was
        // never called.
        decoderCounters = player.z();
        Logger.instance.logDebug("mLastDecoderCounters: " + decoderCounters);
        if (decoderCounters != null) {
            if (baseDecoderCounters != null) {
                decoderCounters.d(baseDecoderCounters);
            }
            streamingAnalytics.setRenderedBuffers(decoderCounters.e);
            streamingAnalytics.setDroppedBuffers(decoderCounters.g);
            streamingAnalytics.setMaxConsecutiveDroppedBuffers(decoderCounters.i);
        }

        streamingAnalytics.setMemoryPercentageUsage(GuideUtils.INSTANCE.getMemoryUsagePercent());
        streamingAnalytics.setBandwidthMean(bandwidthTracker.getMean());
        streamingAnalytics.setBandwidthStdDev(bandwidthTracker.getStdDev());
        streamingAnalytics.setBitrateMap(buildBitrateMap());

        return streamingAnalytics;
    }

    /**
     * Registered in initPlayer both with the player and with the DRM session manager builder. Most
     * overrides only call the default and log.
     */
    private class PlayerEventListener implements p2_2.d_2, y0.i0_2, v0.b_2 {

        /**
         * Lines are rejoined with "\n", so the result always ends with a newline and "\r\n"
         * endings become "\n". On an IOException, whatever was read so far is returned. The stream
         * is always closed.
         */
        private String readStream(InputStream stream) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder out = new StringBuilder();
            String newLine = "\n";
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    out.append(line).append(newLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return out.toString();
        }

        /**
         * The "&" assumes the request URL already has a query string. The POST body is empty.
         * Returns null on any failure. Only the connect timeout (15 s) is set.
         */
        private String postSignedRequest(String request, String signedRequest) {
            try {
                URL url = new URL(request + "&signedRequest=" + signedRequest);
                Logger.instance.logDebug("pro hack = " + url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15 * 1000);

                conn.connect();

                OutputStream os = conn.getOutputStream();
                os.flush();
                os.close();

                return readStream(new BufferedInputStream(conn.getInputStream()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void A(int value) {
            p2_2.d_2.super.A(value);
        }

        /**
         * lastPosition is saved for the retry. Codes 2001 and 2002 are reported to the host
         * selector as connection failures against the stream's original URI. restartPending makes
         * the next IDLE state in h0 start a retry.
         */
        @Override
        public void C(l2_2 error) {
            p2_2.d_2.super.C(error);

            Logger logger = Logger.instance;
            logger.logDebug("AMK onPlayerError (" + error.n + ": " + error.getMessage() + ": StackTrace " + error.getStackTrace() + ")");
            reportPlayerError(error);
            updateLastPosition();

            if (error.n == 2001 || error.n == 2002) {
                StreamHostSelector.Companion.getInstance().reportConnectionFailure(currentStream.uri);
            }

            restartPending = true;
            callback.onError(error);
        }

        @Override
        public void C0(int i, boolean b) {
            p2_2.d_2.super.C0(i, b);
        }

        /**
         * Updates bitrate tracking and position on every timeline change. Position checks and the
         * stall check run only for reason 1 and a non-empty timeline.
         */
        @Override
        public void D(i3_2 timeline, int reason) {
            p2_2.d_2.super.D(timeline, reason);

            trackPeriodChange();
            updateLastPosition();

            Logger logger = Logger.instance;
            logger.logWithLevel("AMK onTimelineChanged " + timeline.u()
                    + " reason " + reason + " current " + formatSeconds(player.c0()), 1);

            // A result of -1 skips all checks.
            int windowIndex = timeline.f(false);

            if (windowIndex != -1) {

                i3_2.d_2 currentWindow = timeline.s(windowIndex,
                        new i3_2.d_2());

                logger.logWithLevel("AMK Window - default (s): "
                        + formatSeconds(currentWindow.f()) + " duration (s): "
                        + formatSeconds(currentWindow.h()) + " presentation (s): "
                        + formatSeconds(currentWindow.i()), 1);



                if (reason == 1) {
                    long mediaPos = player.c0();
                    long defaultMediaPos = currentWindow.f();
                    long windowDuration = currentWindow.h();

                    logger.logWithLevel("AMK onTimelineChanged - mediaPos = "
                            + mediaPos + " defaultMediaPos =  "
                            + defaultMediaPos + " windowDuration = "
                            + windowDuration, 1);

                    if (mediaPos!=  -9223372036854775807L
                            && defaultMediaPos != -9223372036854775807L) {

                        if (windowDuration < 0){
                            logger.logDebug("AMK - Invalid window duration: " + formatSeconds(windowDuration));
                            logger.logDebug("AMK =======================================================================================================");
                            streamingAnalytics.setWindowDurationErrors(streamingAnalytics.getWindowDurationErrors() + 1);
                            } else {
                            // A position more than 10 s before the window start or past its
                            // duration is invalid. If playback is stopped with a saved stop time,
                            // that time is reported as a program change. Otherwise the player
                            // seeks: with duration 30000, default 25000 uses the default position,
                            // while default 30000 falls back to seekTo(0).
                            if (mediaPos < -10 * 1000
                                || mediaPos > windowDuration) {
                                if (!player.h()
                                    && seekBackPosition > 0) {
                                    callback.onProgramChanged(seekBackPosition, null);
                                } else {
                                    logger.logDebug( "AMK - Invalid media pos: " + formatSeconds(mediaPos) + " duration: " + formatSeconds(windowDuration));
                                    logger.logDebug("AMK =======================================================================================================");
                                    if (defaultMediaPos < windowDuration && defaultMediaPos >= 0) {
                                        player.o();
                                    } else {
                                        seekTo(0);
                                    }
                                    streamingAnalytics.setPositionErrors(streamingAnalytics.getPositionErrors() + 1);
                                }
                            }
                        }
                    }

                    // A stall is state 2 with d() at Long.MAX_VALUE, more than 10 ms after the
                    // last prepare.
                    if (player.v() == 2 && StreamPlayerController.this.d() == Long.MAX_VALUE &&
                            (SystemClock.elapsedRealtime() - lastPrepareTime > 10)) {
                        Logger.instance.logDebug("AMK - STREAM HAS STALLED!!!!!!!!!!!!");
                        callback.onError(new Exception("No valid stream"));
                    }
                }
            }
        }

        @Override
        public void E(p2_2.e_2 oldPosition, p2_2.e_2 newPosition, int reason) {
            p2_2.d_2.super.E(oldPosition, newPosition, reason);
            Logger.instance.logDebug("AMK onPositionDiscontinuity  ContentPosition = "
                    + player.d() + " reason = " + reason);

            // Only reason 1 is counted as a seek.
            if (reason == 1 && streamingAnalytics != null) {
                streamingAnalytics.setPlayerSeeks(streamingAnalytics.getPlayerSeeks() + 1);
            }
        }

        @Override
        public void I0(p2_2 player, p2_2.c_2 events) {
            p2_2.d_2.super.I0(player, events);
        }

        @Override
        public void M0(v0.b_2.a_2 eventTime, Exception drmSessionManagerError) {
            v0.b_2.super.M0(eventTime, drmSessionManagerError);
            streamingAnalytics.setDrmSessionManagerErrors(streamingAnalytics.getDrmSessionManagerErrors() + 1);
        }

        @Override
        public void N0(@Nullable v1_2 mediaItem, int reason) {
            p2_2.d_2.super.N0(mediaItem, reason);
        }
        @Override
        public void P(u0.o_2 deviceInfo) {
            p2_2.d_2.super.P(deviceInfo);
            Logger.instance.logDebug("AMK in onDeviceInfoChanged deviceInfo = " + deviceInfo);
        }
        /**
         * Fails while no callback is set. The request data is turned into a String with the
         * platform charset and sent as the signedRequest parameter.
         */
        @Override
        public byte[] P0(UUID uuid, b0_2.d_2 request) throws y0.j0_2 {

            Logger logger = Logger.instance;
            logger.logDebug("executeProvisionRequest " + request.a().length);
            if (callback == null) {
                logger.logDebug("executeProvisionRequest - SessionManager not ready");
                throw new y0.j0_2(null, null, null,
                        0, new Throwable("SessionManager not ready"));
            }
            if (uuid != i_2.d) {
                    logger.logDebug("executeProvisionRequest - Invalid UUID");
                    throw new y0.j0_2(null, null, null,
                            0, new Throwable("Invalid UUID"));
            } else {
                String result = postSignedRequest(request.b(), new String(request.a()));
                return result.getBytes();
            }

        }

        @Override
        public void R0() {
            p2_2.d_2.super.R0();
            Logger logger = Logger.instance;
            logger.logDebug("AMK in onRenderedFirstFrame");
            // Set once per analytics record, on the first rendered frame after startSource.
            if (streamingAnalytics.getStartupTime() == -9223372036854775807L)
            {
                streamingAnalytics.setStartupTime(System.currentTimeMillis() - startTimeMillis);
                logger.logDebug("AMK startup time: " + streamingAnalytics.getStartupTime());
            }
        }
        @Override
        public void U0(z1_2 mediaMetadata) {
            p2_2.d_2.super.U0(mediaMetadata);
            Logger.instance.logDebug("AMK in onSurfaceSizeChanged mediaMetadata = " + mediaMetadata);
        }
        @Override
        public void W(boolean isLoading) {
            p2_2.d_2.super.W(isLoading);
            Logger.instance.logDebug("onLoadingChanged isLoading = " + isLoading);
        }

        @Override
        public void W0(boolean playWhenReady, int reason) {
            p2_2.d_2.super.W0(playWhenReady, reason);
            Logger.instance.logDebug("AMK in onPlayWhenReadyChanged playWhenReady = " + playWhenReady + " reason = " + reason);
        }

        @Override
        public void X0(int repeatMode) {
            p2_2.d_2.super.X0(repeatMode);
            Logger.instance.logDebug("onRepeatModeChanged " + repeatMode);
        }

        @Override
        public void b(boolean skipSilenceEnabled) {
            p2_2.d_2.super.b(skipSilenceEnabled);
        }

        /**
         * Cues are forwarded even when null or empty.
         */
        @Override
        public void d(List<h2.b_2> cues) {
            p2_2.d_2.super.d(cues);

            try {
                if (cues!= null) {
                    if (cues.size() > 0) {
                        h2.b_2 cue = cues.get(0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (callback != null) {
                callback.onTracksUpdated(cues);
            }
        }
        @Override
        public void d1(p2_2.b_2 commands) {
            p2_2.d_2.super.d1(commands);
        }

        @Override
        public void e(boolean isPlaying) {
            p2_2.d_2.super.e(isPlaying);

            // Holds the wall-clock time playback stopped, and 0 while playing. The timeline
            // handler uses it to report a program change.
            seekBackPosition = isPlaying ? 0 : System.currentTimeMillis();

            callback.onPlayingChanged(isPlaying);
            if (!isPlaying)
            {
                streamingAnalytics.setPlayerPaused(streamingAnalytics.getPlayerPaused() + 1);
            }

            Logger.instance.logDebug("onIsPlayingChanged isPlaying = " + isPlaying);
        }

        /**
         * IDLE with restartPending stores the decoder baseline and retries. If startSource then
         * fails, prepareSynchronized never runs and restartPending stays set. READY resets
         * retryCount, so each successful start allows four fresh short retries.
         */
        @Override
        public void h0(int playbackState) {
            p2_2.d_2.super.h0(playbackState);

            String stateString = "UNKNOWN_STATE             -";
            switch (playbackState) {
                case 1:
                    stateString = "Player.STATE_IDLE      -";
                    if (restartPending) {
                        Logger logger = Logger.instance;
                        logger.logError("AMK Player Restart Started");
                        streamingAnalytics.setPlayerRestarts(streamingAnalytics.getPlayerRestarts() + 1);
                        baseDecoderCounters = decoderCounters;
                        retryStream();
                    }
                    break;
                case 2:
                    streamingAnalytics.setPlayerBuffering(streamingAnalytics.getPlayerBuffering() + 1);
                    stateString = "Player.STATE_BUFFERING -";
                    break;
                case 3:
                    retryCount = 0;
                    stateString = "Player.STATE_READY     -";
                    break;
                case 4:
                    streamingAnalytics.setPlayerEoStream(streamingAnalytics.getPlayerEoStream() + 1);
                    stateString = "Player.STATE_ENDED     -";
                    break;
            }
            Logger.instance.logDebug("AMK Changed state to " + stateString + " playWhenReady: " + player.h());

            if (callback != null) {
                callback.onStateChanged2(player.h(), playbackState);
            }

        }

        @Override
        public void h1(@Nullable l2_2 error) {
            p2_2.d_2.super.h1(error);
            Logger.instance.logDebug("AMK onPlayerErrorChanged error " + error);
        }

        @Override
        public void i(v2.a0_2 videoSize) {
            p2_2.d_2.super.i(videoSize);
            Logger.instance.logDebug("AMK in onVideoSizeChanged videoSize = " + videoSize);
        }

        @Override
        public void k0(v0.b_2.a_2 eventTime) {
            v0.b_2.super.k0(eventTime);
            streamingAnalytics.setDrmKeysLoaded(streamingAnalytics.getDrmKeysLoaded() + 1);
        }
        @Override
        public void k1(int width, int height) {
            p2_2.d_2.super.k1(width, height);
            Logger.instance.logDebug("AMK in onSurfaceSizeChanged width = " + width + " height = " + height);
        }

        /**
         * The request body goes to the callback as Base64 without line breaks. The returned key
         * must be Base64; Base64.DEFAULT decoding accepts line breaks in it.
         */
        @Override
        public byte[] n1(UUID uuid, b0_2.a_2 request) throws y0.j0_2 {
            Logger logger = Logger.instance;
            logger.logDebug("AMK executeKeyRequest " + request.a().length);

            if (callback == null) {
                logger.logDebug("executeKeyRequest - SessionManager not ready");
                throw new y0.j0_2(null, null, null,
                        0, null);
            }
            if (uuid != i_2.d) {
                logger.logDebug("executeKeyRequest - Invalid UUID");
                throw new y0.j0_2(null, null, null,
                        0, new Throwable("Invalid UUID"));
            } else {

                byte[] body = request.a();
                String base64Body = Base64.encodeToString(body, Base64.NO_WRAP);
                String key = callback.requestKey(streamId, "widevine", base64Body);

                logger.logDebug("AMK key request success");
                byte[] result = Base64.decode(key, Base64.DEFAULT);
                return result;
            }

        }

        @Override
        public void o(o2_2 playbackParameters) {
            p2_2.d_2.super.o(playbackParameters);
            Logger.instance.logDebug("onPlaybackParametersChanged " + playbackParameters);
        }

        @Override
        public void q0(boolean shuffleModeEnabled) {
            p2_2.d_2.super.q0(shuffleModeEnabled);
        }

        /**
         * Both lists are cleared first, so indices given out earlier now refer to the rebuilt
         * lists. With no mapped info both stay empty and onTracksChanged is not called. Renderer
         * type 1 is collected as audio and 3 as text.
         */
        @Override
        public void r1(v0.b_2.a_2 eventTime, n3_2 tracksInfo) {
            v0.b_2.super.r1(eventTime, tracksInfo);

            Logger logger = Logger.instance;
            logger.logDebug("onTracksInfoChanged ");
            audioTracks.clear();
            textTracks.clear();
            r2.s_2.a_2 mappedTrackInfo = trackSelector.i();

            if (mappedTrackInfo == null)  {
                logger.logDebug("AMK currentMappedTrackInfo == null");
                return;
            }

            for (int i = 0; i < mappedTrackInfo.d(); i++) {
                f1_2 trackGroups = mappedTrackInfo.f(i);
                for (int j = 0; j < trackGroups.n; j++) {
                    d1_2 trackGroup = trackGroups.c(j);
                    for (int k = 0; k < trackGroup.n; k++) {
                        n1_2 trackFormat = trackGroup.d(k);
                        Logger.instance.logDebug("AMK Track "  + i  + ":" + j + ":" + k + " type: "
                                + trackFormat.y + " language: " + trackFormat.p);

                        if (player.a0(i) == 1) {
                            AudioTrackInfo track = new AudioTrackInfo();

                            Logger.instance.logDebug("AMK Found audio track");

                            try {
                                Logger.instance.logDebug("AMK Format: " + trackFormat.v
                                        + " " + trackFormat.y
                                        + " " + trackFormat.p
                                        + " " + trackFormat.n
                                        + " ***************");

                            } catch(Exception e) {
                                Logger.instance.logDebug("AMK Something went wrong with format: " + e);
                            }

                            if (trackFormat.p != null) {
                                track.language = trackFormat.p;
                            } else {

                                // Without p, the part of n after the first "/" is looked up in
                                // languageNames; for example, "x/eng" looks up "eng". A null n
                                // throws, and the exception is logged.
                                try {
                                    String[] langSplit = trackFormat.n.split("/");
                                    if (langSplit.length > 1) {

                                        String language = languageNames.get(langSplit[1]);

                                        if (language != null) {

                                            track.language = language;
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.instance.logDebug("AMK - split failed: " + trackFormat.n);
                                }
                            }
                            track.channelCount = trackFormat.L;
                            track.sampleRate = trackFormat.M;
                            track.groupIndex = i;
                            track.trackIndex = j;
                            track.formatIndex = k;
                            audioTracks.add(track);
                        } else if (player.a0(i) == 3) {
                            Logger.instance.logDebug("AMK Found text track");

                            try {
                                Logger.instance.logDebug("AMK Format: " + trackFormat.v
                                        + " " + trackFormat.y
                                        + " " + trackFormat.p
                                        + " " + trackFormat.n
                                        + " ***************");

                            } catch(Exception e) {
                                Logger.instance.logDebug("AMK Something went wrong with format: " + e);
                            }

                            TextTrackInfo track = new TextTrackInfo();
                            track.language = trackFormat.p;
                            track.groupIndex = i;
                            track.trackIndex = j;
                            track.formatIndex = k;
                            textTracks.add(track);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onTracksChanged();
            }
        }
        @Override
        public void s0(v0.b_2.a_2 eventTime, int droppedFrames, long elapsedMs) {
            v0.b_2.super.s0(eventTime, droppedFrames, elapsedMs);
            streamingAnalytics.setDroppedVideoFrames(streamingAnalytics.getDroppedVideoFrames() + droppedFrames);
        }

        /**
         * Each bitrate estimate is one sample for the mean and standard deviation reported by p().
         */
        @Override
        public void u0(v0.b_2.a_2 eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            v0.b_2.super.u0(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
            bandwidthTracker.addSample(bitrateEstimate);
        }

        @Override
        public void x(m1.a_2 metadata) {
            p2_2.d_2.super.x(metadata);
            Logger.instance.logDebug("AMK in onSurfaceSizeChanged metadata = " + metadata);
        }

        @Override
        public void x0(v0.b_2.a_2 eventTime, u_2 loadEventInfo, x_2 mediaLoadData, IOException error, boolean wasCanceled) {
            v0.b_2.super.x0(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
            streamingAnalytics.setLoadErrors(streamingAnalytics.getLoadErrors() + 1);
        }

    }

    /**
     * The player is released before the proxy and client, so it stops loading through them first.
     */
    public void release() {
        releasePlayer();

        if (proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
        }

        if (vsmClient != null) {
            vsmClient.release();
            vsmClient = null;
        }

    }

    public List<AudioTrackInfo> getAudioTrackList() {
        return audioTracks;
    }

    public r_2 getPlayer() {
        return player;
    }
    public StreamPlayerController.StreamSource getCurrentStream() {
        return currentStream;
    }
    public void setCallback(StreamPlayerController.PlayerCallback playerCallback) {
        callback = playerCallback;
    }

    /**
     * A zero length returns 0 without calling the client. Exceptions are logged and rethrown.
     */
    @Override
    public int read(byte[] buffer, int bufferOffset, int readLength) {
        if (readLength == 0) {
            return 0;
        }
        try {
            return vsmClient.read(buffer, bufferOffset, readLength);
        }catch (Exception e) {
            Logger.instance.logError("Vsp2DataSource - Read threw exception");
            e.printStackTrace();
            throw e;
        }
    }
}
