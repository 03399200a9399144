/*
 * Drives one MediaPlayer through a lazily created singleton. play tears down the previous
 * playback, builds a new player and prepares it asynchronously. The prepared, completion and error
 * callbacks then start, finish or tear down playback, and each ignores a player that has since
 * been replaced. Progress comes from a runnable that reposts itself on a main-looper handler.
 * stopCurrent and releasePlayer share teardown and clear player, uri and listener together, so
 * those three are all set or all null.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Plays one audio message at a time with {@link MediaPlayer}. Starting another one stops the
 * current one; its listener is reset. All calls and listener callbacks happen on the main thread.
 */
public final class AudioPlayer {

    /**
     * Follows the playback of one audio message.
     */
    public interface AudioPlayerListener {
        /**
         * The control cannot be used (the audio is being prepared).
         */
        void disable();

        /**
         * The control can be used again.
         */
        void enable();

        void onIsPlayingChanged(boolean isPlaying);

        /**
         * @param positionMs The playback position, in milliseconds (about every 250ms while playing).
         */
        void onProgress(long positionMs);

        /**
         * The audio played to its end.
         */
        void onComplete();

        /**
         * Playback was stopped or failed: back to the idle state.
         */
        void reset();
    }

    private static final long PROGRESS_INTERVAL = 250;

    private static AudioPlayer instance;

    private final Context context;
    /**
     * Bound to the main looper, so progress runs on the main thread whichever thread built the
     * singleton.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    private MediaPlayer player;
    @Nullable
    private Uri uri;
    @Nullable
    private AudioPlayerListener listener;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback pauses or the listener is cleared, because no
            // further post is made.
            if (player != null && listener != null && player.isPlaying()) {
                listener.onProgress(player.getCurrentPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private AudioPlayer(@NonNull Context context) {
        // The static instance holds the application context, never an activity.
        this.context = context.getApplicationContext();
    }

    @NonNull
    public static synchronized AudioPlayer getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    /**
     * Stops any playback and frees the player.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.stopCurrent();
            // The next getInstance call builds a fresh instance.
            instance = null;
        }
    }

    /**
     * Starts playing the audio at the URI, after stopping the current one.
     */
    public void play(@NonNull Uri uri, @NonNull AudioPlayerListener listener) {
        // The previous listener is reset and enabled before the new one is stored.
        stopCurrent();
        MediaPlayer mediaPlayer = new MediaPlayer();
        this.player = mediaPlayer;
        this.uri = uri;
        this.listener = listener;
        // Stays disabled until onPrepared enables it, or until a failure resets and enables it.
        listener.disable();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mediaPlayer.setOnPreparedListener(mp -> {
            // Callbacks from a replaced or released player are ignored.
            if (mp == this.player && this.listener != null) {
                mp.start();
                this.listener.enable();
                this.listener.onIsPlayingChanged(true);
                this.handler.post(this.progressTask);
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (mp == this.player && this.listener != null) {
                // Kept aside because releasePlayer clears this.listener before these callbacks
                // run.
                AudioPlayerListener completed = this.listener;
                releasePlayer();
                completed.onComplete();
                completed.enable();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mp == this.player) {
                stopCurrent();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            mediaPlayer.setDataSource(this.context, uri);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad URI or unreadable source resets the listener at once instead of leaving it
            // disabled.
            stopCurrent();
        }
    }

    /**
     * Stops the audio at the URI if it is the one playing.
     */
    public void stop(@NonNull Uri uri) {
        if (uri.equals(this.uri)) {
            stopCurrent();
        }
    }

    /**
     * Frees the player, then resets its listener. The state is cleared first, so a listener that
     * calls {@link #stop(Uri)} while resetting finds nothing to stop.
     */
    private void stopCurrent() {
        AudioPlayerListener stopped = this.listener;
        releasePlayer();
        if (stopped != null) {
            stopped.reset();
            stopped.enable();
        }
    }

    private void releasePlayer() {
        // Removed first so no progress update reaches a listener after release.
        this.handler.removeCallbacks(this.progressTask);
        if (this.player != null) {
            this.player.release();
        }
        this.player = null;
        this.uri = null;
        this.listener = null;
    }
}
