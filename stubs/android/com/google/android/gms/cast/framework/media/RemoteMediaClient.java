// Stand-in for Google Cast's remote media client (a cast device can't be had here): plays the
// loaded media as a plain clock. The position advances with SystemClock.elapsedRealtime() while
// playing, seeks move it, a live stream's edge advances from the load on, and progress listeners
// are called on the main Looper every period while a media is loaded. Use it from the main thread,
// as the app does.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaClient {
    private static final int STREAM_TYPE_LIVE = 2;

    /** Progress listener: called with the position and the duration, both in ms. */
    public interface ProgressListener {
        void onProgressUpdated(long progress, long duration);
    }

    /** Callback; onStatusUpdated() is called on load, play, pause and seek. */
    public abstract static class Callback {
        public void onMetadataUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onStatusUpdated() {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<ProgressListener, Ticker> tickers = new LinkedHashMap<>();
    private final List<Callback> callbacks = new ArrayList<>();
    private MediaLoadRequestData loadRequest;
    private MediaInfo mediaInfo;
    private boolean playing;
    private long positionMs; // the position at anchorMs
    private long anchorMs; // SystemClock.elapsedRealtime() when positionMs was taken
    private long loadedAtMs; // SystemClock.elapsedRealtime() at the load
    private long loadPositionMs; // the start position of the load
    private boolean released;

    /** Is the loaded media a live stream. */
    public boolean isLiveStream() {
        return mediaInfo != null && mediaInfo.getStreamType() == STREAM_TYPE_LIVE;
    }

    /** End of the live seekable range: the live edge, which advances from the load on. */
    public long getApproximateLiveSeekableRangeEnd() {
        return loadPositionMs + (SystemClock.elapsedRealtime() - loadedAtMs);
    }

    /** Start of the live seekable range. */
    public long getApproximateLiveSeekableRangeStart() {
        return 0;
    }

    /** The loaded media, or null. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** Approximate stream position in ms. */
    public long getApproximateStreamPosition() {
        if (!playing) return positionMs;
        return positionMs + (SystemClock.elapsedRealtime() - anchorMs);
    }

    /** Add a progress listener called every periodMs (a period of 0 or less adds nothing). */
    public void addProgressListener(ProgressListener listener, long periodMs) {
        if (listener == null || periodMs <= 0) return;
        removeProgressListener(listener);
        Ticker ticker = new Ticker(listener, periodMs);
        tickers.put(listener, ticker);
        ticker.schedule();
    }

    /** Remove a progress listener. */
    public void removeProgressListener(ProgressListener listener) {
        Ticker ticker = tickers.remove(listener);
        if (ticker != null) handler.removeCallbacks(ticker);
    }

    /** Register a callback. */
    public void registerCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    /** Unregister a callback. */
    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** Seek to the options' position, leaving play/pause as it is; a live stream can't be played past its edge. */
    public void seek(MediaSeekOptions options) {
        if (mediaInfo == null || options == null) return;
        positionMs = options.getPosition();
        if (isLiveStream()) positionMs = Math.min(positionMs, getApproximateLiveSeekableRangeEnd());
        anchorMs = SystemClock.elapsedRealtime();
        notifyStatus();
    }

    /** Is it playing. */
    public boolean isPlaying() {
        return playing;
    }

    /** Pause. */
    public void pause() {
        if (playing) {
            positionMs = getApproximateStreamPosition();
            playing = false;
        }
        notifyStatus();
    }

    /** Play (nothing to play until a media is loaded). */
    public void play() {
        if (mediaInfo == null) return;
        if (!playing) {
            anchorMs = SystemClock.elapsedRealtime();
            playing = true;
        }
        notifyStatus();
    }

    /** Load: keeps the request, starts at its current time and plays if it says autoplay. */
    public void load(MediaLoadRequestData request) {
        if (request == null) return;
        loadRequest = request;
        mediaInfo = request.getMediaInfo();
        positionMs = request.getCurrentTime();
        anchorMs = SystemClock.elapsedRealtime();
        loadPositionMs = positionMs;
        loadedAtMs = anchorMs;
        playing = mediaInfo != null && request.getAutoplay();
        for (Ticker ticker : tickers.values()) ticker.schedule();
        notifyStatus();
    }

    /** Test hook: the last load request, or null. */
    public MediaLoadRequestData getLoadRequest() {
        return loadRequest;
    }

    /** Called by the stand-in's session when it ends: playback stops and progress reports end. */
    public void release() {
        positionMs = getApproximateStreamPosition();
        playing = false;
        released = true;
        for (Ticker ticker : tickers.values()) handler.removeCallbacks(ticker);
    }

    private void notifyStatus() {
        for (Callback callback : new ArrayList<>(callbacks)) callback.onStatusUpdated();
    }

    /**
     * Reports progress to one listener. There is no duration in a MediaInfo here, so the duration
     * reported is the live range (end - start) for a live stream and 0 otherwise.
     */
    private final class Ticker implements Runnable {
        private final ProgressListener listener;
        private final long periodMs;
        private boolean scheduled;

        Ticker(ProgressListener listener, long periodMs) {
            this.listener = listener;
            this.periodMs = periodMs;
        }

        void schedule() {
            if (scheduled || released || mediaInfo == null || tickers.get(listener) != this) return;
            scheduled = true;
            handler.postDelayed(this, periodMs);
        }

        @Override
        public void run() {
            scheduled = false;
            if (released || mediaInfo == null || tickers.get(listener) != this) return;
            long duration = isLiveStream()
                    ? getApproximateLiveSeekableRangeEnd() - getApproximateLiveSeekableRangeStart() : 0;
            listener.onProgressUpdated(getApproximateStreamPosition(), duration);
            schedule();
        }
    }
}
