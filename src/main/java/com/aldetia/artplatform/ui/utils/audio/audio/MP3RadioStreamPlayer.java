/*
 * Plays one audio source through a MediaPlayer that is rebuilt on every play call, and reports
 * state changes to the delegate on the main looper. setUrlString reads the length at once, first
 * from metadata and then from the first audio track's format, and stores microseconds; the
 * prepared callback fills it in from the player if both gave 0. play prepares asynchronously and
 * starts in the prepared callback. Completion, error, stop and release all go through
 * releasePlayer, which drops the current player so that callbacks from an old player are ignored.
 */
package com.aldetia.artplatform.ui.utils.audio.audio;

import android.media.AudioAttributes;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Plays one audio file, given as a local path or an http(s) URL, and reports to its delegate on
 * the main looper. The duration is in microseconds and is known as soon as the URL is set.
 */
public class MP3RadioStreamPlayer {

    public enum State {
        Retrieving, Stopped, Playing, Buffering, Error
    }

    private static final String TAG = "MP3RadioStreamPlayer";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String urlString;
    private MP3RadioStreamDelegate delegate;
    private MediaPlayer mediaPlayer;
    private State state = State.Stopped;
    /**
     * -1 means not read yet; readDuration returns 0 rather than -1 when nothing can be read, so
     * getDuration normally reads at most once per URL.
     */
    private long duration = -1;

    public MP3RadioStreamPlayer() {
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
        // The read happens on the calling thread and opens the file or URL, so this call takes as
        // long as that access does.
        this.duration = readDuration(urlString);
    }

    public void setDelegate(MP3RadioStreamDelegate delegate) {
        this.delegate = delegate;
    }

    public State getState() {
        return state;
    }

    /**
     * Microseconds; 0 when the file cannot be read.
     */
    public long getDuration() {
        if (duration < 0) {
            duration = readDuration(urlString);
        }
        return duration;
    }

    public void play() throws IOException {
        if (urlString == null || urlString.trim().isEmpty()) {
            throw new IOException("No audio url");
        }
        // The previous player is released first; clearing mediaPlayer makes any of its late
        // callbacks fail the identity checks below.
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        state = State.Retrieving;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mediaPlayer) {
                    return;
                }
                // MediaPlayer reports milliseconds, so 215,000 ms becomes 215,000,000
                // microseconds; this is used only when the earlier read gave 0.
                if (duration <= 0 && mp.getDuration() > 0) {
                    duration = mp.getDuration() * 1000L;
                }
                mp.start();
                state = State.Playing;
                notifyStarted();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != mediaPlayer) {
                    return;
                }
                state = State.Stopped;
                releasePlayer();
                notifyStopped();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp != mediaPlayer) {
                    return true;
                }
                Log.e(TAG, "Playback error " + what + "/" + extra + " for " + urlString);
                state = State.Error;
                releasePlayer();
                notifyError();
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering end returns the state to Playing without a delegate call; returning
                // false leaves the info unhandled.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    state = State.Buffering;
                    notifyBuffering();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    state = State.Playing;
                }
                return false;
            }
        });
        try {
            player.setDataSource(urlString);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot open " + urlString, e);
            state = State.Error;
            releasePlayer();
            notifyError();
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        }
    }

    /**
     * Stops the playback; a player that was started reports onRadioPlayerStopped.
     */
    public void stop() {
        // Only an active player reports stopped, so a second stop, or a stop after an error or a
        // completion, makes no callback.
        boolean wasActive = state == State.Playing || state == State.Buffering || state == State.Retrieving;
        releasePlayer();
        state = State.Stopped;
        if (wasActive) {
            notifyStopped();
        }
    }

    /**
     * Like stop, but never notifies the delegate.
     */
    public void release() {
        releasePlayer();
        state = State.Stopped;
    }

    private void releasePlayer() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        // reset can throw in some player states; that is ignored so release still runs.
        if (player != null) {
            try {
                player.reset();
            } catch (RuntimeException ignored) {
            }
            player.release();
        }
    }

    private static long readDuration(String url) {
        if (url == null || url.trim().isEmpty()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https go through the header-map overload with an empty map; anything else
            // is treated as a local path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms != null && !ms.trim().isEmpty()) {
                // Metadata is in milliseconds, so 180000 becomes 180,000,000 microseconds.
                return Long.parseLong(ms.trim()) * 1000L;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "No metadata for " + url + ": " + e);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        // Fallback when metadata gave nothing or failed: the first audio track that states a
        // duration wins, and that value is already in microseconds.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(url);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/") && format.containsKey(MediaFormat.KEY_DURATION)) {
                    return format.getLong(MediaFormat.KEY_DURATION);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot read duration of " + url + ": " + e);
        } finally {
            extractor.release();
        }
        // 0 when neither source gives a duration, and also for a null or blank URL, which returns
        // early above.
        return 0;
    }

    private void notifyStarted() {
        post(new Runnable() {
            @Override
            public void run() {
                // The delegate is read when the runnable runs, so a delegate replaced or cleared
                // before a queued callback runs decides who hears it.
                if (delegate != null) {
                    delegate.onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer.this);
                }
            }
        });
    }

    private void notifyStopped() {
        post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRadioPlayerStopped(MP3RadioStreamPlayer.this);
                }
            }
        });
    }

    private void notifyError() {
        post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRadioPlayerError(MP3RadioStreamPlayer.this);
                }
            }
        });
    }

    private void notifyBuffering() {
        post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRadioPlayerBuffering(MP3RadioStreamPlayer.this);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        // On the main thread callbacks run at once, inside play, stop or the listener; from other
        // threads they are queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
