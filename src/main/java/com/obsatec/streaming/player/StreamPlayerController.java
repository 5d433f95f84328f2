/*
 * Plays streams through one ExoPlayer instance and reports playback statistics about it.
 * startStream and its variants record the stream, stop any earlier playback, and call startSource.
 * startSource resolves the host, detects the network transport, starts a fresh analytics record,
 * picks a DASH, HLS, local-proxy DASH, file or progressive media source by source type, and
 * prepares the player. A single PlayerEventListener receives player, analytics and DRM callbacks.
 * It updates the shared analytics record, bitrate map and bandwidth tracker, rebuilds the audio
 * and text track lists, and sets restartPending on errors so that the next IDLE state calls
 * retryStream. The constructor builds the local proxy and the player, and release tears both down.
 */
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

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * One object plays several roles. It is the MediaSourceEventListener registered on each media
 * source in prepareMediaSource, a DataSource whose open records the URI and whose read forwards to
 * vsmClient, and the handler passed to the proxy.VsmClient constructor.
 */
public class StreamPlayerController implements VsmMessageHandler, DataSource, MediaSourceEventListener, VsmEvents.EventListener {
    /**
     * Notifications for the host go through the callback field, which setCallback fills and
     * clearCallback empties. Most calls check it for null first. requestKey is the only method
     * that returns data: executeKeyRequest sends the request body as unwrapped Base64 and decodes
     * the returned string as Base64.
     */
    public interface PlayerCallback {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onProgramChanged(long stoppedAtMillis, ProgramDetails programDetails);
        void onTracksChanged();
        void onCuesChanged(List<Cue> cues);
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

    /**
     * Entries are built by PlayerEventListener.onTracksChanged. The three package-private indices
     * are the renderer, group and track positions that selectAudioTrack passes back to the track
     * selector.
     */
    public class AudioTrackInfo {
        public String language;
        public int channelCount;
        public int sampleRate;
        /**
         * language is null when the format has none and the id lookup in languageNames finds
         * nothing.
         */
        int groupIndex;
        int rendererIndex;
        int trackIndex;
    }

    /**
     * Built by onTracksChanged for tracks on text renderers. language is copied straight from the
     * format, so it can be null.
     */
    public class TextTrackInfo {
        public String language;
        int groupIndex;
        int rendererIndex;
        int trackIndex;
    }

    /**
     * uri is resolved through StreamHostSelector before use. sourceType picks the branch in
     * startSource, and transportType decides the multicast-to-unicast fallback there. A streamKind
     * above 1 makes retries reuse lastPosition, and retryOffset is added to that position on short
     * retries.
     */
    public static class StreamSource {
        public String uri = "";
        public int sourceType;
        public int streamKind;
        public int transportType;
        public String drmScheme;
        public int streamId;
        public String label;
        public Long retryOffset;
        public Long startTime;
    }

    /**
     * The US locale gives a dot as the decimal separator whatever the device locale. The static
     * block fixes exactly two fraction digits without grouping, so 1234567 ms prints as "1234.57".
     */
    private static final NumberFormat timeFormat = NumberFormat.getInstance(Locale.US);

    private static final String userAgent = CookieProvider.userAgent;

    private final Context context;
    private ExoPlayer player;
    private final PlayerEventListener eventListener;
    private PlayerCallback callback;


    /**
     * Only created when the constructor gets enableQuickTune. While it is null, stopVsm returns
     * false, and startVsmSource fails inside its try block and returns false.
     */
    private proxy.VsmClient vsmClient;
    /**
     * Starts at 27454 and is raised by one on each BindException in createProxyServer.
     * startVsmSource builds the local manifest URL from the final value.
     */
    private int proxyPort;
    private proxy.ProxyServer proxyServer;

    /**
     * Counts short retries in retryStreamWithDelay. It is reset on STATE_READY, when the limit is
     * hit, and by startStreamInternal whenever clearRetries is true, so it only grows across
     * failures that never reach READY.
     */
    private int retryCount;
    /**
     * currentBitrate is the bitrateMap key of the video bitrate now playing, and bitrateStartTime
     * is the wall-clock time it started. startSource resets both to 0.
     */
    private int currentBitrate = 0;
    private boolean restartPending;
    private Long bitrateStartTime = 0L;
    /**
     * Set from SystemClock.elapsedRealtime() in prepareSynchronized and compared by the stall
     * check in onTimelineChanged.
     */
    private long lastPrepareTime;
    /**
     * Saved by updateLastPosition on player errors and timeline changes, and used as the restart
     * position by retryStreamWithDelay.
     */
    private long lastPosition = 0;
    private StreamSource currentStream = null;

    private Uri sourceUri;
    private int sourceType;
    private MediaSource mediaSource;
    private int streamId;
    /**
     * Passed to DefaultLoadErrorHandlingPolicy in prepareMediaSource as the minimum number of load
     * retries. startSource sets it back to 6 before building any source.
     */
    private int minLoadRetryCount;
    /**
     * Created in startSource before any media source is built, because prepareMediaSource
     * registers this object's listener with it. stopVsm sets it back to null.
     */
    private Handler handler;
    private DefaultDrmSessionManager drmSessionManager;
    /**
     * 0 while playing, otherwise the wall-clock time playback stopped, set in onIsPlayingChanged.
     * onTimelineChanged reads it to report a program change while paused.
     */
    private long stoppedAtMillis;
    /**
     * Set when a stream is started; onRenderedFirstFrame subtracts it to get the startup time.
     */
    private long startTimeMillis;

    /**
     * decoderCounters holds the last value read in getStreamingAnalytics. On a restart,
     * onPlaybackStateChanged copies it into baseDecoderCounters, which is merged into later
     * readings.
     */
    private DecoderCounters decoderCounters;
    private DecoderCounters baseDecoderCounters;

    private DefaultTrackSelector trackSelector;
    private DefaultLoadControl loadControl;
    private int trackSelectionIndex;
    private final List<Integer> pendingTrackIds;
    private final List<AudioTrackInfo> audioTracks = new ArrayList<>();
    private final List<TextTrackInfo> textTracks = new ArrayList<>();
    /**
     * Looked up by onTracksChanged with the part of a format id after "/", for audio tracks whose
     * format has no language. clearTrackSelection empties it.
     */
    private final Map<String, String> languageNames;
    /**
     * Key is a video bitrate and value is (times entered, milliseconds spent). trackBitrateChange
     * updates it, startSource and releasePlayer clear it, and buildBitrateMap adds the running
     * segment when reporting.
     */
    private final Map<Integer, Pair<Integer,Long>> bitrateMap;
    /**
     * Collects one sample per bandwidth estimate. It is reset with each new source and on release.
     */
    private final BandwidthTracker bandwidthTracker = new BandwidthTracker();

    private StreamingAnalytics streamingAnalytics;

    static {
        // Together these three settings give every formatted value exactly two decimals with no
        // thousands separators, as formatSeconds needs.
        timeFormat.setMinimumFractionDigits(2);
        timeFormat.setMaximumFractionDigits(2);
        timeFormat.setGroupingUsed(false);
    }

    /**
     * The proxy is created before the player. initPlayer runs last, so the load control, track
     * selector, DRM manager and player all exist once construction returns; only release removes
     * them.
     */
    public StreamPlayerController(Context context, boolean enableQuickTune) {
        this.context = context;
        player = null;
        eventListener = new PlayerEventListener();
        proxyPort = 27454;
        // Blocks until a port binds; the port moves upward from 27454.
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
        stoppedAtMillis = 0;
        lastPosition = 0;
        trackSelector = null;
        trackSelectionIndex = 0;
        pendingTrackIds = new ArrayList<>();
        languageNames = new HashMap<>();
        bitrateMap =  new HashMap<>();
        // A placeholder record, so listener callbacks that fire before the first startSource have
        // an object to update. startSource replaces it for every stream.
        streamingAnalytics = new StreamingAnalytics();
        loadControl = null;

        initPlayer();
    }

    /**
     * Converts milliseconds to seconds for logs. C.TIME_UNSET prints as "?" instead of a huge
     * negative number.
     */
    private String formatSeconds(long val) {
        if (val == C.TIME_UNSET)
            return "?";
        else
            return timeFormat.format((double)val/1000);
    }

    /**
     * Returns a copy in which the current bitrate's time includes the time since bitrateStartTime;
     * bitrateMap itself is not changed. For example, entry (2, 4000) with that bitrate entered 1500
     * ms ago is reported as (2, 5500). A current bitrate without an entry is left out.
     */
    private Map<Integer, Pair<Integer,Long>> buildBitrateMap() {
         Map<Integer, Pair<Integer,Long>> aggregateMap = new HashMap<>();
        for (Map.Entry<Integer,Pair<Integer,Long>> entry : bitrateMap.entrySet()) {
            if (entry.getKey() == currentBitrate) {
                aggregateMap.put(currentBitrate, new Pair<>(entry.getValue().first,
                        entry.getValue().second + System.currentTimeMillis() - bitrateStartTime));
            }else {
                aggregateMap.put(entry.getKey(), entry.getValue());
            }
        }
        return aggregateMap;
    }

    private void initLoadControl() {

        // The allocator's first argument trims its memory when the player resets. The buffer
        // durations passed below are the library's own defaults, so only the allocator differs
        // from a default load control.
        DefaultAllocator allocator = new DefaultAllocator(true,
                C.DEFAULT_BUFFER_SEGMENT_SIZE);

        loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                        DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
                        DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .build();
    }

    /**
     * The media item is ignored: every source gets the one shared manager built in initPlayer, and
     * after releasePlayer this returns null.
     */
    private DrmSessionManager getDrmSessionManager(MediaItem mediaItem) {
            return drmSessionManager;
    }

    /**
     * Returns false when vsmClient.start or the path split fails, and true once the local manifest
     * source is built.
     */
    private boolean startVsmSource(int transportType) {
        Logger.INSTANCE.logDebug("AMK Source Detected as VSP4");
        String streamPath;

        try {
            vsmClient.start(sourceUri.toString(), transportType);
            // Keeps the part after the first "@", so "a@b@c" yields "b@c". A uri without "@" has
            // no element 1, and the exception is caught in the block below, which returns false.
            streamPath = sourceUri.toString().split("@", 2)[1];
        }catch (Exception e)
        {
            Logger.INSTANCE.logDebug("startSource error starting vsm: " + e.getMessage());
            return false;
        }

        // The proxy must know the stream path before the player asks it for the manifest.
        proxyServer.setStreamPath(streamPath);

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        DashMediaSource.Factory factory = new DashMediaSource.Factory(dataSourceFactory);

        // The player fetches the DASH manifest from the local proxy on proxyPort, for example port
        // 27455 when 27454 was already bound.
        String localUri = "http://localhost:" +  proxyPort + "/index.mpd";
        prepareMediaSource(factory, Uri.parse(localUri));
        return true;
    }

    /**
     * DefaultDataSourceFactory handles both network and local URIs. The local userAgent here hides
     * the static field that the DASH and HLS paths use.
     */
    private void startProgressiveSource(Uri sourceUri) {
        String userAgent = Util.getUserAgent(context, "ExoPlayerInfo");
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(context, userAgent);
        // Produces DataSource instances through which media data is loaded.

        prepareMediaSource(
                new ProgressiveMediaSource.Factory(dataSourceFactory,
                        new DefaultExtractorsFactory()),
                sourceUri
        );
    }

    /**
     * Only the path of sourceUri is kept and turned back into a file URI, so a scheme, host or
     * query is dropped; for example "/data/v.mp4" becomes a file URI for that path.
     */
    private void startFileSource(Uri sourceUri) {
        Logger.INSTANCE.logDebug("prepareExoplayerFromFileURI: " + sourceUri.toString());

        String userAgent = Util.getUserAgent(context, "ExoPlayerInfo");
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(context, userAgent);
        // Produces DataSource instances through which media data is loaded.

        prepareMediaSource(
                new ProgressiveMediaSource.Factory(dataSourceFactory,
                        new DefaultExtractorsFactory()),
                Uri.fromFile(new File(sourceUri.getPath()))
        );

        // mediaSource was just assigned by prepareMediaSource, so it is not null here.
        Logger.INSTANCE.logDebug("mediaSource: " + mediaSource.toString());

    }

    /**
     * Clears bitrate, bandwidth and track-selection state and releases the DRM manager even when
     * there is no player.
     */
    private void releasePlayer() {
        if (player != null) {
            if (eventListener != null) {
                // The listeners are removed before stop, so the IDLE state that stop produces
                // cannot reach onPlaybackStateChanged and start a retry while restartPending is
                // set.
                player.removeListener(eventListener);
                player.removeAnalyticsListener(eventListener);
            }

            player.stop();
            player.release();
            player = null;
        }
        bitrateMap.clear();
        bandwidthTracker.reset();
        // This also drops trackSelector, and initPlayer is not called again afterwards.
        clearTrackSelection();
        if (drmSessionManager != null) {
            drmSessionManager.release();
            drmSessionManager = null;
        }
    }

    private void reportPlayerError(PlaybackException e) {
        // The error's bundle is logged as an "onPlayerError" event through the application-wide
        // FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(BaseApplication.getInstance()).logEvent("onPlayerError", e.toBundle());
    }

    /**
     * Playback always starts as soon as the player is ready.
     */
    private void prepare(long playPosition) {
        prepareSynchronized(true, playPosition);
    }

    /**
     * restartPending is cleared first, so the IDLE state reached while re-preparing does not start
     * another retry from onPlaybackStateChanged. The sentinel position means no seek and passes true
     * as resetPosition; any other position seeks in window 0 before the source is set.
     */
    private synchronized void prepareSynchronized(boolean playWhenReady, long playPosition) {

        restartPending = false;

        // Set before prepare, so the player moves to playing once it has buffered enough.
        player.setPlayWhenReady(playWhenReady);

        lastPrepareTime = SystemClock.elapsedRealtime();

        boolean resetPosition = false;
        if (playPosition == C.TIME_UNSET) {
            player.seekToDefaultPosition();
            resetPosition = true;
        } else {
            seekTo(playPosition);
        }

        // With resetPosition false, the position just set by seekTo is kept as the start; with
        // true, the source starts at its default position.
        player.setMediaSource(mediaSource, resetPosition);
        player.prepare();

        Logger.INSTANCE.logDebug("Exoplayer prepared ");

    }

    /**
     * Returns false for a null stream or uri, a failed unicast fallback, a failed local-proxy
     * start or an unknown source type; every other path builds mediaSource and returns true.
     */
    private boolean startSource(StreamSource streamSource) {

        if (streamSource == null)
        {
            Logger.INSTANCE.logDebug("startSource bad input: stream is null");
            return false;
        }
        if (streamSource.uri == null)
        {
            Logger.INSTANCE.logDebug("startSource bad input: stream uri is null");
            return false;
        }

        // The resolved URI is used for playback, while onPlayerError reports failures against the
        // unresolved streamSource.uri.
        sourceUri = StreamHostSelector.Companion.getInstance().resolveUri(streamSource.uri);

        Logger.INSTANCE.logDebug("startSource: " + sourceUri);
        sourceType = streamSource.sourceType;
        streamId = streamSource.streamId;

        // Stays -1 when there is no active network or none of the listed transports matches.
        // Ethernet is tested first, so a network that has both Ethernet and VPN transports reports
        // Ethernet.
        int connectionType = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // API 23 and later read NetworkCapabilities; older releases read NetworkInfo. Both map to
        // the TRANSPORT_* constants, so later checks compare one set of values.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        connectionType = NetworkCapabilities.TRANSPORT_ETHERNET;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = NetworkCapabilities.TRANSPORT_WIFI;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectionType = NetworkCapabilities.TRANSPORT_CELLULAR;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                        connectionType = NetworkCapabilities.TRANSPORT_BLUETOOTH;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        connectionType = NetworkCapabilities.TRANSPORT_VPN;
                    }
                }
            }
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    connectionType = NetworkCapabilities.TRANSPORT_ETHERNET;
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectionType = NetworkCapabilities.TRANSPORT_WIFI;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connectionType = NetworkCapabilities.TRANSPORT_CELLULAR;
                } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    connectionType = NetworkCapabilities.TRANSPORT_BLUETOOTH;
                } else if (info.getType() == ConnectivityManager.TYPE_VPN) {
                    connectionType = NetworkCapabilities.TRANSPORT_VPN;
                }
            }
        }
        Logger.INSTANCE.logDebug("AMK connectionType: " + connectionType);
        // Each start gets a new record. onRenderedFirstFrame fills in the startup time only while getStartupTime()
        // still holds the sentinel, so each record measures startup once.
        streamingAnalytics = new StreamingAnalytics(streamId, sourceType, streamSource.transportType, connectionType,
                0, C.TIME_UNSET, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0L, 0L, 0, 0,
                0, 0.0, 0.0, bitrateMap, 0);
        // Reset after the new record is built with bitrateMap, so the record starts from empty
        // counts.
        bandwidthTracker.reset();
        bitrateMap.clear();

        currentBitrate = 0;
        bitrateStartTime = 0L;

        // Source types 104 and 105 go through the local proxy unless the fallback below turns them
        // into type 0.
        if (sourceType == 104
            || sourceType == 105) {

            // Multicast sources fall back to unicast DASH for these transport types
            if (streamSource.transportType == 0
                    || streamSource.transportType == 2 && connectionType != NetworkCapabilities.TRANSPORT_ETHERNET) {
                sourceType = 0;

                try {
                    // The text after the first "@" plus "/index.mpd" becomes the DASH URI, so
                    // "a@b/c" becomes "b/c/index.mpd". A uri without "@" throws, and the method
                    // returns false.
                    String unicastSourceUri = sourceUri.toString().split("@", 2)[1];
                    sourceUri = Uri.parse(unicastSourceUri + "/index.mpd");
                } catch (Exception e) {
                    Logger.INSTANCE.logError("Could not update mSourceUri: " + e);
                    return false;
                }

                Logger.INSTANCE.logDebug("AMK Multicast to Unicast fallback " + sourceUri);

            }
        }

        // A failed proxy start is only printed, and the source is still prepared afterwards.
        if (proxyServer!= null) {
            try { proxyServer.start(); } catch (IOException e) { e.printStackTrace(); }
        }else {
            // Rebuilds the proxy when release has dropped it, moving the port upward on bind
            // failures.
            try {
                createProxyServer(context);
                proxyServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        minLoadRetryCount = 6;
        // new Handler() binds to the calling thread's looper, so load events for this source are
        // delivered on the thread that started the stream.
        handler = new Handler();

        // sourceType has already been changed to 0 when the fallback applied, so such streams take
        // the DASH branch with the rewritten URI.
        switch (sourceType) {
            case 0:

                    Logger.INSTANCE.logDebug("AMK Source detected as DASH");
                    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
                    DashMediaSource.Factory factory = new DashMediaSource.Factory(dataSourceFactory);
                    prepareMediaSource(factory, sourceUri);

            return true;

            case 2:
                Logger.INSTANCE.logDebug("Source detected as HLS");
                DefaultHttpDataSource.Factory hlsDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(hlsDataSourceFactory);
                prepareMediaSource(hlsFactory, sourceUri);

                return true;

            // Only reached without the fallback; the result of startVsmSource becomes the result
            // of startSource.
            case 104:
            case 105:
                return startVsmSource(streamSource.transportType);

            case 90:
                startFileSource(sourceUri);
                return true;

            case 91:
                startProgressiveSource(sourceUri);
                return true;

            // Unknown types fall out of the switch and return false with mediaSource unchanged.
            default:
                Logger.INSTANCE.logDebug("startSource unexpected source type: " + sourceType);
        }
        return false;
    }

    /**
     * The selector is built only when none exists, so its parameters survive until
     * clearTrackSelection drops it. Text tracks prefer the device's language code, for example
     * "en", and tracks with an undetermined language may also be picked.
     */
    private void initTrackSelector() {

        Logger logger = Logger.INSTANCE;
        logger.logDebug("startTrackHandling - default language: " + Locale.getDefault().getLanguage());

        if (trackSelector == null) {
            trackSelector = new DefaultTrackSelector(context);
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setSelectUndeterminedTextLanguage(true)
                    .setPreferredTextLanguage(Locale.getDefault().getLanguage())
            );
            logger.logDebug("startTrackHandling done");
        }
    }

    /**
     * Returns false, leaving the source fields untouched, when there is no vsmClient or no source;
     * startSource then overwrites them anyway. vsmClient.stop is called only for types 102, 104
     * and 105, so a stream that fell back to type 0 skips it.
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
            // Measures and logs how long vsmClient.stop blocked.
            long dt = System.currentTimeMillis() - t0;
            Logger.INSTANCE.logDebug("VSM stopped (" + dt
                    + " milliseconds)");
        }

        sourceUri = null;
        sourceType = -1;
        mediaSource = null;
        handler = null;
        return true;
    }
    /**
     * Returns true only when there was a selector or pending ids to clear. Dropping trackSelector
     * means the next initPlayer builds a new one with fresh parameters.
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
     * bitrateMap maps the video format's bitrate to (times entered, milliseconds spent). For example,
     * moving from key 0 with (1, 0) to key 5 three seconds after bitrateStartTime leaves 0 → (1,
     * 3000) and 5 → (1, 0), and restarts the clock.
     */
    private void trackBitrateChange() {

        Format videoFormat = player.getVideoFormat();
        // Nothing changes when there is no video format or the bitrate is unchanged. On the first
        // change after startSource, key 0 usually has no entry, so no time is added for it.
        if (videoFormat!= null && currentBitrate != videoFormat.bitrate) {
            Pair<Integer, Long> entry = bitrateMap.get(currentBitrate);
            if (entry!= null)
            {
                bitrateMap.put(currentBitrate,new Pair(entry.first, entry.second + System.currentTimeMillis() - bitrateStartTime));
            }
            entry = bitrateMap.get(videoFormat.bitrate);
            if (entry != null) {
                bitrateMap.put(videoFormat.bitrate,new Pair(entry.first + 1, entry.second));
            }else {
                bitrateMap.put(videoFormat.bitrate,new Pair(1, 0L));
            }
            bitrateStartTime = System.currentTimeMillis();
            currentBitrate = videoFormat.bitrate;
        }
    }

    /**
     * The source is built and given its listener but not prepared; prepareSynchronized later hands
     * it to the player. handler must already be set, which startSource does before any branch
     * calls this method.
     */
    private void prepareMediaSource(MediaSource.Factory factory, Uri uri) {

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri).build();

        factory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(minLoadRetryCount));
        // Each media item asks for its DRM manager through getDrmSessionManager, which returns the
        // shared instance.
        factory.setDrmSessionManagerProvider(m -> getDrmSessionManager(m));
        mediaSource = factory.createMediaSource(mediaItem);

        mediaSource.addEventListener(handler, this);
    }

    /**
     * The load control and track selector must exist before the builder runs. The DRM manager
     * takes eventListener as its MediaDrmCallback, so key and provisioning requests reach
     * PlayerEventListener.
     */
    private void initPlayer() {

        initLoadControl();
        initTrackSelector();
        drmSessionManager = new DefaultDrmSessionManager.Builder().build(eventListener);

        player = new ExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        player.addListener(eventListener);
        player.addAnalyticsListener(eventListener);

    }

    /**
     * Only BindException moves to the next port; any other exception from the constructor leaves
     * the loop. When proxyServer is already set the loop does not run, so an existing server is
     * kept.
     */
    private void createProxyServer(Context context) {
        // Try successive ports until the proxy can bind
        while (proxyServer == null) {
            try {
                Logger.INSTANCE.logDebug("before proxy");
                proxyServer = new proxy.ProxyServer(context, proxyPort);
                Logger.INSTANCE.logDebug("after proxy");
            } catch (BindException e) {
                e.printStackTrace();
                proxyPort++;
            }

        }
    }

    /**
     * Returns the live list, which onTracksChanged clears and refills in place.
     */
    public List<TextTrackInfo> getTextTrackList() {
        return textTracks;
    }

    /**
     * Keeps the requested URI as sourceUri, which getUri() returns.
     */
    @Override
    public long open(DataSpec dataSpec) {
        sourceUri = dataSpec.uri;
        // -1 is the value of C.LENGTH_UNSET, so the length is reported as unknown.
        return -1;
    }

    public void pausePlayback() {
        if (player != null) {
            Logger.INSTANCE.logDebug("AMK pause");
            player.pause();
        }
    }

    public void resumePlayback() {
        if (player != null) {
            Logger.INSTANCE.logDebug("AMK play");
            player.play();
        }
    }

    public void setAudioMuted(boolean muted) {
        if (player != null) {
            // Volume 0 mutes the audio while playback continues; 1 is full player volume.
            player.setVolume(muted ? 0f : 1f);
        }
    }

    /**
     * These MediaSourceEventListener methods, registered in prepareMediaSource, do nothing. Load
     * errors are counted through the AnalyticsListener override in PlayerEventListener instead.
     */
    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {

    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    public void clearCallback(PlayerCallback playerCallback) {
        // The argument is ignored; the callback is cleared whatever is passed.
        callback = null;
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }


    public void retryStream() {
        // This is the short-delay path that onPlaybackStateChanged takes when IDLE follows an
        // error.
        retryStreamWithDelay(true);
    }
    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    /**
     * Only multi-variant sources reuse the saved position. A short retry restarts at lastPosition
     * + retryOffset without resetting retryCount; for example, 60000 + 2000 resumes at 62000. After
     * four such retries the fifth call reports playback stopped and resets the count. The long
     * path restarts at lastPosition, and a single-variant source restarts with no seek; both clear
     * retries.
     */
    public void retryStreamWithDelay(Boolean shortDelay) {

        StreamSource streamSrc = getCurrentStream();
        if (streamSrc == null) {
            return;
        }

        long startPosition = C.TIME_UNSET;
        // Only streamKind values above 1 take the position-reusing paths; others fall through with
        // C.TIME_UNSET and start at the default position.
        if (streamSrc.streamKind > 1) {
            if (shortDelay) {
                if (retryCount < 4) {
                    retryCount++;
                    startStreamInternal(streamSrc, lastPosition + streamSrc.retryOffset, false);
                } else {
                    retryCount = 0;
                    if (callback != null) {
                        callback.onPlaybackStopped();
                    }
                }

                return;
            } else {
                startPosition = lastPosition;
            }
        }
        // startStreamAt clears retryCount, so long retries and single-variant restarts begin a new
        // count.
        startStreamAt(streamSrc, startPosition);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {

    }

    /**
     * getContentPosition() is 0 when there is no player.
     */
    void updateLastPosition() {
        lastPosition = getContentPosition();
    }

    public void seekTo(long playPosition) {
        // Seeks always address window 0.
        player.seekTo(0, playPosition);
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    /**
     * index indexes audioTracks. An out-of-range index is logged and ignored. Stored indices come
     * from onTracksChanged: rendererIndex is the outer loop i, groupIndex is j and trackIndex is k.
     */
    public void selectAudioTrack(int index) {
        Logger.INSTANCE.logDebug("setAudioTrack: " + index);
        AudioTrackInfo trackInfo = null;
        try {
            trackInfo = audioTracks.get(index);
        }catch (IndexOutOfBoundsException ie) {
            Logger.INSTANCE.logError("Error: IndexOutOfBoundsException - setAudioTrack("
                    + index + ") with mAudioTrackList.size()=" + audioTracks.size());
            return;
        }
        // The audio renderer is enabled again, in case it was disabled, before the override is
        // set.
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        parametersBuilder.setRendererDisabled(trackInfo.rendererIndex, false);
        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(trackInfo.groupIndex, trackInfo.trackIndex);
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // Without mapped track info, for example before the source has prepared, the builder is
        // dropped and nothing changes.
        if (mappedTrackInfo == null) {
            return;
        }
        TrackGroupArray groups = mappedTrackInfo.getTrackGroups(trackInfo.rendererIndex);
        // The override picks exactly one track, trackIndex in group groupIndex, for that renderer
        // and replaces any earlier override for the same groups.
        parametersBuilder.setSelectionOverride(trackInfo.rendererIndex, groups, override);
        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * An index outside 0..size-1, such as -1, takes the branch logged as disabling. That branch
     * applies setRendererDisabled(rendererIndex, true) for every listed text track, with one
     * setParameters call per track.
     */
    public void selectTextTrack(int index) {
        Logger.INSTANCE.logDebug("setTextTrack " + index);
        TextTrackInfo trackInfo;
        if (index > -1 && index < textTracks.size()) {
            trackInfo = textTracks.get(index);
            DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();

            // Enabling the renderer reverses the disable branch below, so a chosen text track
            // shows again after subtitles were turned off.
            parametersBuilder.setRendererDisabled(trackInfo.rendererIndex, false);
            DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(trackInfo.groupIndex, trackInfo.trackIndex);
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) {
                return;
            }
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(trackInfo.rendererIndex);
            parametersBuilder.setSelectionOverride(trackInfo.rendererIndex, groups, override);
            trackSelector.setParameters(parametersBuilder);

        } else {
            for (TextTrackInfo textTrackInfo : textTracks) {
                Logger.INSTANCE.logDebug("Disabling text renderer: " + textTrackInfo.rendererIndex);
                // Several text tracks can share one renderer, so the same renderer may be disabled
                // more than once; the result is the same.
                trackSelector.setParameters(trackSelector.buildUponParameters()
                        .setRendererDisabled(textTrackInfo.rendererIndex, true));
            }
        }
        Logger.INSTANCE.logDebug("setTextTrack done");
    }

    public boolean startStream(StreamSource streamSource) {
        // C.TIME_UNSET makes prepareSynchronized start at the source's default position.
        return (startStreamAt(streamSource, C.TIME_UNSET));
    }

    public boolean startStreamAt(StreamSource streamSource, long startAt) {
        return (startStreamInternal(streamSource, startAt, true));
    }

    /**
     * stopAll must come before startSource, because stopVsm clears sourceUri, sourceType and
     * mediaSource, which startSource then sets. startTimeMillis is the base for the startup time
     * recorded in onRenderedFirstFrame. Only the short retry path passes clearRetries as false, so its count
     * accumulates.
     */
    public boolean startStreamInternal(StreamSource streamSource, long startAt, boolean clearRetries)
    {
        Logger logger = Logger.INSTANCE;
        logger.logDebug("startStream");

        // Stored before any checks, so retryStreamWithDelay and onPlayerError see this stream even
        // if startSource fails.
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

        // Always asks to play when ready; startAt is C.TIME_UNSET for the default position or a
        // position in milliseconds.
        prepare(startAt);
        logger.logDebug("startStream finished");

        return true;
    }

    @Override
    public void close() {
        // Only logs; there is nothing to release here.
        Logger.INSTANCE.logError("VspDataSource - close() ");
    }

    @Override
    @Nullable
    public long getContentPosition() {
        // Reports 0 when there is no player, which updateLastPosition then stores.
        return player != null ? player.getContentPosition() : 0;
    }

    /**
     * stop keeps the player instance for the next prepare; release is what frees it. Returns false
     * when there is no player.
     */
    boolean stopPlayer() {

        if (player == null) {
            return false;
        }

        player.stop();
        return true;
    }

    /**
     * Both stops always run, because their results are tested in separate ifs; the result is true
     * if either one did anything.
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
    public Uri getUri() {
        return sourceUri;
    }
    @Override
    public StreamingAnalytics getStreamingAnalytics() {
        Logger.INSTANCE.logDebug("getStreamingAnalytics");

        // proxyServer is dereferenced directly, so this needs the proxy that the constructor
        // created and release has not yet dropped.
        proxy.ProxyServer.Stats proxyStats = proxyServer.getStats();
        streamingAnalytics.setMulticastBytes(proxyStats.multicastBytes);
        streamingAnalytics.setUnicastBytes(proxyStats.unicastBytes);
        streamingAnalytics.setMulticastFiles(proxyStats.multicastFiles);
        streamingAnalytics.setUnicastFiles(proxyStats.unicastFiles);
        streamingAnalytics.setRangeRequests(proxyStats.rangeRequests);

        // The value is kept in decoderCounters so onPlaybackStateChanged can store it as
        // baseDecoderCounters when a restart begins. The base is therefore the last value read here
        // and stays null if getStreamingAnalytics() was never called.
        decoderCounters = player.getVideoDecoderCounters();
        Logger.INSTANCE.logDebug("mLastDecoderCounters: " + decoderCounters);
        if (decoderCounters != null) {
            if (baseDecoderCounters != null) {
                // merge adds the earlier run's counts, so 100 rendered buffers now and 400 in the
                // base report 500; the largest consecutive-drop figure of the two is kept.
                decoderCounters.merge(baseDecoderCounters);
            }
            streamingAnalytics.setRenderedBuffers(decoderCounters.renderedOutputBufferCount);
            streamingAnalytics.setDroppedBuffers(decoderCounters.droppedBufferCount);
            streamingAnalytics.setMaxConsecutiveDroppedBuffers(decoderCounters.maxConsecutiveDroppedBufferCount);
        }

        streamingAnalytics.setMemoryPercentageUsage(GuideUtils.INSTANCE.getMemoryUsagePercent());
        streamingAnalytics.setBandwidthMean(bandwidthTracker.getMean());
        streamingAnalytics.setBandwidthStdDev(bandwidthTracker.getStdDev());
        // Reports a copy that includes the time of the bitrate still playing, without changing
        // bitrateMap.
        streamingAnalytics.setBitrateMap(buildBitrateMap());

        return streamingAnalytics;
    }

    /**
     * One instance is registered as the player listener, the analytics listener and the DRM
     * manager's MediaDrmCallback, so every player-side event in this class arrives here.
     */
    private class PlayerEventListener implements Player.Listener, MediaDrmCallback, AnalyticsListener {

        /**
         * Reads the body line by line with the platform's default charset and ends each line with
         * "\n", so "a\r\nb" becomes "a\nb\n". On a read error it returns what was read so far. The
         * stream is closed in every case.
         */
        private String readStream(InputStream stream) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder out = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    out.append(line).append("\n");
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
         * Returns the response body, or null on any I/O or URL error. The connection is
         * disconnected in every case.
         */
        private String postSignedRequest(String defaultUrl, String signedRequest) {
            HttpURLConnection conn = null;
            try {
                // The signed request is joined with "&", so the default URL is expected to carry a
                // query string already.
                URL url = new URL(defaultUrl + "&signedRequest=" + signedRequest);
                Logger.INSTANCE.logDebug("pro hack = " + url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15 * 1000);

                conn.connect();

                // The request is a POST with an empty body; the data travels only in the URL
                // parameter.
                OutputStream os = conn.getOutputStream();
                os.flush();
                os.close();

                return readStream(new BufferedInputStream(conn.getInputStream()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
        }

        /**
         * lastPosition is saved for the retry. Codes 2001 and 2002 are reported to the host
         * selector as connection failures against the stream's original URI. restartPending makes
         * the next IDLE state in onPlaybackStateChanged start a retry.
         */
        @Override
        public void onPlayerError(PlaybackException error) {
            Player.Listener.super.onPlayerError(error);

            Logger.INSTANCE.logDebug("AMK onPlayerError (" + error.errorCode + ": " + error.getMessage() + ": StackTrace " + error.getStackTrace() + ")");
            reportPlayerError(error);
            // Saved before restartPending is set, so the retry that follows the IDLE state resumes
            // near this point.
            updateLastPosition();

            if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                // Only these two codes count against the host; other errors still lead to a
                // restart.
                StreamHostSelector.Companion.getInstance().reportConnectionFailure(currentStream.uri);
            }

            restartPending = true;
            if (callback != null) {
                callback.onError(error);
            }
        }

        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) {
            Player.Listener.super.onDeviceVolumeChanged(volume, muted);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);

            // Each timeline update is also a point where a bitrate change is recorded and the
            // resume position refreshed.
            trackBitrateChange();
            updateLastPosition();

            Logger logger = Logger.INSTANCE;
            logger.logWithLevel("AMK onTimelineChanged " + timeline.getWindowCount()
                    + " reason " + reason + " current " + formatSeconds(player.getCurrentPosition()), 1);

            // C.INDEX_UNSET skips all checks.
            int windowIndex = timeline.getFirstWindowIndex(false);

            if (windowIndex != C.INDEX_UNSET) {

                Timeline.Window currentWindow = timeline.getWindow(windowIndex,
                        new Timeline.Window());

                logger.logWithLevel("AMK Window - default (s): "
                        + formatSeconds(currentWindow.getDefaultPositionMs()) + " duration (s): "
                        + formatSeconds(currentWindow.getDurationMs()) + " presentation (s): "
                        + formatSeconds(currentWindow.getPositionInFirstPeriodMs()), 1);



                // Position checks run only when the source itself updated the timeline, for
                // example a live manifest refresh.
                if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                    long mediaPos = player.getCurrentPosition();
                    long defaultMediaPos = currentWindow.getDefaultPositionMs();
                    long windowDuration = currentWindow.getDurationMs();

                    logger.logWithLevel("AMK onTimelineChanged - mediaPos = "
                            + mediaPos + " defaultMediaPos =  "
                            + defaultMediaPos + " windowDuration = "
                            + windowDuration, 1);

                    if (mediaPos!=  C.TIME_UNSET
                            && defaultMediaPos != C.TIME_UNSET) {

                        // C.TIME_UNSET is negative, so a window with unknown duration also lands
                        // here and is counted as an error.
                        if (windowDuration < 0){
                            logger.logDebug("AMK - Invalid window duration: " + formatSeconds(windowDuration));
                            logger.logDebug("AMK =======================================================================================================");
                            streamingAnalytics.setWindowDurationErrors(streamingAnalytics.getWindowDurationErrors() + 1);
                            } else {
                            // A position more than 10000 ms before the window start, or past its
                            // end, is out of range; for a 30000 ms window, 45000 fails. While
                            // paused after a stop, the host is told the program changed. Otherwise
                            // the player seeks to the default position if it lies in [0, duration)
                            // and to 0 if not, and a position error is counted.
                            if (mediaPos < -10 * 1000
                                || mediaPos > windowDuration) {
                                if (!player.getPlayWhenReady()
                                    && stoppedAtMillis > 0) {
                                    callback.onProgramChanged(stoppedAtMillis, null);
                                } else {
                                    logger.logDebug( "AMK - Invalid media pos: " + formatSeconds(mediaPos) + " duration: " + formatSeconds(windowDuration));
                                    logger.logDebug("AMK =======================================================================================================");
                                    if (defaultMediaPos < windowDuration && defaultMediaPos >= 0) {
                                        player.seekToDefaultPosition();
                                    } else {
                                        seekTo(0);
                                    }
                                    streamingAnalytics.setPositionErrors(streamingAnalytics.getPositionErrors() + 1);
                                }
                            }
                        }
                    }

                    // A stall is buffering with getContentPosition() at Long.MAX_VALUE, more than 10 ms
                    // after the last prepare.
                    if (player.getPlaybackState() == Player.STATE_BUFFERING && StreamPlayerController.this.getContentPosition() == Long.MAX_VALUE &&
                            (SystemClock.elapsedRealtime() - lastPrepareTime > 10)) {
                        Logger.INSTANCE.logDebug("AMK - STREAM HAS STALLED!!!!!!!!!!!!");
                        callback.onError(new Exception("No valid stream"));
                    }
                }
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            Logger.INSTANCE.logDebug("AMK onPositionDiscontinuity  ContentPosition = "
                    + player.getContentPosition() + " reason = " + reason);

            // Only seeks are counted.
            if (reason == Player.DISCONTINUITY_REASON_SEEK && streamingAnalytics != null) {
                streamingAnalytics.setPlayerSeeks(streamingAnalytics.getPlayerSeeks() + 1);
            }
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            Player.Listener.super.onEvents(player, events);
        }

        @Override
        public void onDrmSessionManagerError(AnalyticsListener.EventTime eventTime, Exception drmSessionManagerError) {
            AnalyticsListener.super.onDrmSessionManagerError(eventTime, drmSessionManagerError);
            // Counts each DRM session manager error in the current record.
            streamingAnalytics.setDrmSessionManagerErrors(streamingAnalytics.getDrmSessionManagerErrors() + 1);
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        }
        @Override
        public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
            Player.Listener.super.onDeviceInfoChanged(deviceInfo);
            Logger.INSTANCE.logDebug("AMK in onDeviceInfoChanged deviceInfo = " + deviceInfo);
        }
        /**
         * Throws if no host callback is set or the UUID check against C.WIDEVINE_UUID fails.
         * Otherwise the request data, turned into a String with the default charset, is posted as
         * the signedRequest parameter, and the response text's bytes are returned; a null response
         * throws.
         */
        @Override
        public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {

            Logger logger = Logger.INSTANCE;
            logger.logDebug("executeProvisionRequest " + request.getData().length);
            if (callback == null) {
                logger.logDebug("executeProvisionRequest - SessionManager not ready");
                throw new MediaDrmCallbackException(null, null, null,
                        0, new Throwable("SessionManager not ready"));
            }
            if (uuid != C.WIDEVINE_UUID) {
                    logger.logDebug("executeProvisionRequest - Invalid UUID");
                    throw new MediaDrmCallbackException(null, null, null,
                            0, new Throwable("Invalid UUID"));
            } else {
                String result = postSignedRequest(request.getDefaultUrl(), new String(request.getData()));
                if (result == null) {
                    throw new MediaDrmCallbackException(null, null, null,
                            0, new Throwable("Provisioning request failed"));
                }
                return result.getBytes();
            }

        }

        @Override
        public void onRenderedFirstFrame() {
            Player.Listener.super.onRenderedFirstFrame();
            Logger logger = Logger.INSTANCE;
            logger.logDebug("AMK in onRenderedFirstFrame");
            // For example, a start at 1000 and a first frame at 2350 record 1350 ms. Later first
            // frames in the same record leave that value alone.
            if (streamingAnalytics.getStartupTime() == C.TIME_UNSET)
            {
                streamingAnalytics.setStartupTime(System.currentTimeMillis() - startTimeMillis);
                logger.logDebug("AMK startup time: " + streamingAnalytics.getStartupTime());
            }
        }
        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
            Logger.INSTANCE.logDebug("AMK in onSurfaceSizeChanged mediaMetadata = " + mediaMetadata);
        }
        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.Listener.super.onIsLoadingChanged(isLoading);
            Logger.INSTANCE.logDebug("onLoadingChanged isLoading = " + isLoading);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
            Logger.INSTANCE.logDebug("AMK in onPlayWhenReadyChanged playWhenReady = " + playWhenReady + " reason = " + reason);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.Listener.super.onRepeatModeChanged(repeatMode);
            Logger.INSTANCE.logDebug("onRepeatModeChanged " + repeatMode);
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
        }

        @Override
        public void onCues(List<Cue> cues) {
            Player.Listener.super.onCues(cues);

            if (callback != null) {
                callback.onCuesChanged(cues);
            }
        }
        @Override
        public void onAvailableCommandsChanged(Player.Commands commands) {
            Player.Listener.super.onAvailableCommandsChanged(commands);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.Listener.super.onIsPlayingChanged(isPlaying);

            // Records when playback stopped, so onTimelineChanged can pass that time to
            // onProgramChanged.
            stoppedAtMillis = isPlaying ? 0 : System.currentTimeMillis();

            if (callback != null) {
                callback.onPlayingChanged(isPlaying);
            }
            if (!isPlaying)
            {
                // Counts every change to not playing, whether from a pause, buffering or an error.
                streamingAnalytics.setPlayerPaused(streamingAnalytics.getPlayerPaused() + 1);
            }

            Logger.INSTANCE.logDebug("onIsPlayingChanged isPlaying = " + isPlaying);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.Listener.super.onPlaybackStateChanged(playbackState);

            String stateString = "UNKNOWN_STATE             -";
            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "Player.STATE_IDLE      -";
                    // restartPending is set only by onPlayerError and cleared by
                    // prepareSynchronized, so each error causes at most one restart. The current
                    // counters become the base, so later reports include this run's totals.
                    if (restartPending) {
                        Logger.INSTANCE.logError("AMK Player Restart Started");
                        streamingAnalytics.setPlayerRestarts(streamingAnalytics.getPlayerRestarts() + 1);
                        baseDecoderCounters = decoderCounters;
                        retryStream();
                    }
                    break;
                case Player.STATE_BUFFERING:
                    streamingAnalytics.setPlayerBuffering(streamingAnalytics.getPlayerBuffering() + 1);
                    stateString = "Player.STATE_BUFFERING -";
                    break;
                case Player.STATE_READY:
                    // Reaching READY ends a run of failures, so the short-retry limit applies only
                    // to consecutive failed starts.
                    retryCount = 0;
                    stateString = "Player.STATE_READY     -";
                    break;
                case Player.STATE_ENDED:
                    streamingAnalytics.setPlayerEoStream(streamingAnalytics.getPlayerEoStream() + 1);
                    stateString = "Player.STATE_ENDED     -";
                    break;
            }
            Logger.INSTANCE.logDebug("AMK Changed state to " + stateString + " playWhenReady: " + player.getPlayWhenReady());

            // Forwarded for every state, including unknown ones, after the log line.
            if (callback != null) {
                callback.onPlayerStateChanged(player.getPlayWhenReady(), playbackState);
            }

        }

        @Override
        public void onPlayerErrorChanged(@Nullable PlaybackException error) {
            Player.Listener.super.onPlayerErrorChanged(error);
            Logger.INSTANCE.logDebug("AMK onPlayerErrorChanged error " + error);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            Player.Listener.super.onVideoSizeChanged(videoSize);
            Logger.INSTANCE.logDebug("AMK in onVideoSizeChanged videoSize = " + videoSize);
        }

        @Override
        public void onDrmKeysLoaded(AnalyticsListener.EventTime eventTime) {
            AnalyticsListener.super.onDrmKeysLoaded(eventTime);
            // Counts each successful key load in the current record.
            streamingAnalytics.setDrmKeysLoaded(streamingAnalytics.getDrmKeysLoaded() + 1);
        }
        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Player.Listener.super.onSurfaceSizeChanged(width, height);
            Logger.INSTANCE.logDebug("AMK in onSurfaceSizeChanged width = " + width + " height = " + height);
        }

        /**
         * Throws when no host callback is set or the UUID check against C.WIDEVINE_UUID fails.
         * Otherwise the request data goes to the host as unwrapped Base64 with the stream id and
         * the type "widevine", and the returned string is decoded from Base64 into the key
         * response.
         */
        @Override
        public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
            Logger logger = Logger.INSTANCE;
            logger.logDebug("AMK executeKeyRequest " + request.getData().length);

            if (callback == null) {
                logger.logDebug("executeKeyRequest - SessionManager not ready");
                throw new MediaDrmCallbackException(null, null, null,
                        0, null);
            }
            if (uuid != C.WIDEVINE_UUID) {
                logger.logDebug("executeKeyRequest - Invalid UUID");
                throw new MediaDrmCallbackException(null, null, null,
                        0, new Throwable("Invalid UUID"));
            } else {

                byte[] body = request.getData();
                String base64Body = Base64.encodeToString(body, Base64.NO_WRAP);
                String key = callback.requestKey(streamId, "widevine", base64Body);

                logger.logDebug("AMK key request success");
                return Base64.decode(key, Base64.DEFAULT);
            }

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
            Logger.INSTANCE.logDebug("onPlaybackParametersChanged " + playbackParameters);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        /**
         * Both lists are cleared first, so when there is no mapped info they stay empty and the
         * host is not notified. Otherwise every track on an audio or text renderer gets an entry,
         * and tracks on other renderers are skipped.
         */
        @Override
        public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
            AnalyticsListener.super.onTracksChanged(eventTime, tracks);

            Logger logger = Logger.INSTANCE;
            logger.logDebug("onTracksInfoChanged ");
            audioTracks.clear();
            textTracks.clear();
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo == null)  {
                logger.logDebug("AMK currentMappedTrackInfo == null");
                return;
            }

            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                for (int j = 0; j < trackGroups.length; j++) {
                    TrackGroup trackGroup = trackGroups.get(j);
                    // Each entry keeps its i, j and k. For example, audio renderer 1 with two
                    // tracks in group 0 yields (1,0,0) and (1,0,1), which the select methods hand
                    // back to the selector.
                    for (int k = 0; k < trackGroup.length; k++) {
                        Format trackFormat = trackGroup.getFormat(k);
                        Logger.INSTANCE.logDebug("AMK Track "  + i  + ":" + j + ":" + k + " type: "
                                + trackFormat.sampleMimeType + " language: " + trackFormat.language);

                        if (player.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                            AudioTrackInfo track = new AudioTrackInfo();

                            Logger.INSTANCE.logDebug("AMK Found audio track");

                            try {
                                Logger.INSTANCE.logDebug("AMK Format: " + trackFormat.codecs
                                        + " " + trackFormat.sampleMimeType
                                        + " " + trackFormat.language
                                        + " " + trackFormat.id
                                        + " ***************");

                            } catch(Exception e) {
                                Logger.INSTANCE.logDebug("AMK Something went wrong with format: " + e);
                            }

                            if (trackFormat.language != null) {
                                track.language = trackFormat.language;
                            } else {

                                // Without a language, the part of the id after the first "/" is
                                // looked up in languageNames; for example, "x/eng" looks up "eng". A
                                // null id throws, and the exception is logged.
                                try {
                                    String[] langSplit = trackFormat.id.split("/");
                                    if (langSplit.length > 1) {

                                        String language = languageNames.get(langSplit[1]);

                                        if (language != null) {

                                            track.language = language;
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.INSTANCE.logDebug("AMK - split failed: " + trackFormat.id);
                                }
                            }
                            // channelCount and sampleRate are copied as they are; the library uses
                            // Format.NO_VALUE when they are unknown.
                            track.channelCount = trackFormat.channelCount;
                            track.sampleRate = trackFormat.sampleRate;
                            track.rendererIndex = i;
                            track.groupIndex = j;
                            track.trackIndex = k;
                            audioTracks.add(track);
                        } else if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                            Logger.INSTANCE.logDebug("AMK Found text track");

                            try {
                                Logger.INSTANCE.logDebug("AMK Format: " + trackFormat.codecs
                                        + " " + trackFormat.sampleMimeType
                                        + " " + trackFormat.language
                                        + " " + trackFormat.id
                                        + " ***************");

                            } catch(Exception e) {
                                Logger.INSTANCE.logDebug("AMK Something went wrong with format: " + e);
                            }

                            TextTrackInfo track = new TextTrackInfo();
                            track.language = trackFormat.language;
                            track.rendererIndex = i;
                            track.groupIndex = j;
                            track.trackIndex = k;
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
        public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
            AnalyticsListener.super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
            // Adds this event's count to the running total for the stream.
            streamingAnalytics.setDroppedVideoFrames(streamingAnalytics.getDroppedVideoFrames() + droppedFrames);
        }

        /**
         * Each bitrate estimate is one sample for the mean and standard deviation reported by getStreamingAnalytics().
         */
        @Override
        public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            AnalyticsListener.super.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
            // Each sample is the estimate in bits per second.
            bandwidthTracker.addSample(bitrateEstimate);
        }

        @Override
        public void onMetadata(Metadata metadata) {
            Player.Listener.super.onMetadata(metadata);
            Logger.INSTANCE.logDebug("AMK in onSurfaceSizeChanged metadata = " + metadata);
        }

        @Override
        public void onLoadError(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            AnalyticsListener.super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
            // Counts each load error, whether or not it was canceled.
            streamingAnalytics.setLoadErrors(streamingAnalytics.getLoadErrors() + 1);
        }

    }

    /**
     * Player first, then proxy, then the VSM client. initPlayer is called only from the
     * constructor, so the player is not rebuilt after this.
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
        // The live list that onTracksChanged rebuilds; its indices match selectAudioTrack.
        return audioTracks;
    }

    public ExoPlayer getPlayer() {
        return player;
    }
    public StreamPlayerController.StreamSource getCurrentStream() {
        return currentStream;
    }
    public void setCallback(StreamPlayerController.PlayerCallback playerCallback) {
        callback = playerCallback;
    }

    @Override
    public int read(byte[] buffer, int bufferOffset, int readLength) {
        // A zero-length read returns 0 without touching vsmClient.
        if (readLength == 0) {
            return 0;
        }
        try {
            return vsmClient.read(buffer, bufferOffset, readLength);
        }catch (Exception e) {
            Logger.INSTANCE.logError("Vsp2DataSource - Read threw exception");
            e.printStackTrace();
            // The exception is logged and then thrown again to the caller.
            throw e;
        }
    }
}
