/*
 * Turns raw image bytes into a looping sequence of bitmaps. decode first tries the glide GIF
 * decoder and keeps it only when the GIF has more than one frame. Otherwise it falls back to
 * BitmapFactory for a single still frame. The loop duration is the sum of the frame delays, fixed
 * at decode time like the frame count. After that, nextFrame advances the kept decoder and swaps
 * in the new bitmap that getBitmap returns, under the same lock.
 */
package im.crisp.client.internal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * A decoded image whose frames are played in turn: the frames of a GIF (through the glide
 * gifdecoder), or a single frame for any other image format.
 * <p>
 * {@link #nextFrame()} and {@link #getBitmap()} may be called from a timer thread; they are
 * synchronized so a frame is never read while the next one is being decoded.
 */
public final class AnimatedImage {

    /**
     * The GIF decoder, positioned on the current frame; null for a still image.
     */
    @Nullable
    private final GifDecoder decoder;
    private final int frameCount;
    private final int duration;
    @NonNull
    private Bitmap bitmap;

    private AnimatedImage(@Nullable GifDecoder decoder, @NonNull Bitmap firstFrame, int frameCount, int duration) {
        this.decoder = decoder;
        this.bitmap = firstFrame;
        this.frameCount = frameCount;
        this.duration = duration;
    }

    /**
     * Decodes an image file's bytes. A GIF gives all its frames; any other format Android can
     * decode gives one frame.
     *
     * @param data The whole image file.
     *
     * @return The image on its first frame, or null when the bytes are no image.
     */
    @Nullable
    public static AnimatedImage decode(@NonNull byte[] data) {
        StandardGifDecoder gifDecoder = new StandardGifDecoder(new FrameProvider());
        int status = gifDecoder.read(data);
        int frames = gifDecoder.getFrameCount();
        // A partly decoded GIF still plays the frames it has. Any other status, zero frames or a
        // null first frame falls through to BitmapFactory.
        if ((status == GifDecoder.STATUS_OK || status == GifDecoder.STATUS_PARTIAL_DECODE) && frames > 0) {
            // advance() must come before getNextFrame() to place the decoder on frame 0.
            gifDecoder.advance();
            Bitmap first = gifDecoder.getNextFrame();
            if (first != null) {
                int total = 0;
                for (int i = 0; i < frames; i++) {
                    // Negative delays count as 0, so delays 100, 100 and -1 sum to 200.
                    total += Math.max(gifDecoder.getDelay(i), 0);
                }
                // Every frame must last at least 1ms, so getDuration() / getFrameCount() is never 0.
                if (total < frames) {
                    // For example, three frames that all have delay 0 give a total of 0, which is
                    // less than 3, so the total becomes 3 × DEFAULT_DURATION.
                    total = frames * ImageFrame.DEFAULT_DURATION;
                }
                // A one-frame GIF keeps no decoder, so nextFrame leaves it on its only frame.
                return new AnimatedImage(frames > 1 ? gifDecoder : null, first, frames, total);
            }
        }
        // Frees the decoder's state before the still-image attempt.
        gifDecoder.clear();
        Bitmap still = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Bytes that neither decoder accepts give null.
        return still != null ? new AnimatedImage(null, still, 1, ImageFrame.DEFAULT_DURATION) : null;
    }

    public int getWidth() {
        return this.bitmap.getWidth();
    }

    public int getHeight() {
        return this.bitmap.getHeight();
    }

    /**
     * Moves to the next frame, back to the first one after the last. A still image stays on its
     * only frame.
     */
    public synchronized void nextFrame() {
        if (this.decoder != null) {
            // The decoder wraps to frame 0 after the last one. A null frame keeps the previous
            // bitmap showing.
            this.decoder.advance();
            Bitmap frame = this.decoder.getNextFrame();
            if (frame != null) {
                this.bitmap = frame;
            }
        }
    }

    /**
     * @return The current frame.
     */
    @NonNull
    public synchronized Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * @return The time of one full loop, in milliseconds.
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * @return The number of frames, at least 1.
     */
    public int getFrameCount() {
        return this.frameCount;
    }

    /**
     * Gives the decoder fresh bitmaps and arrays. A frame handed out may still be drawn elsewhere,
     * so nothing is pooled or recycled; released objects are left to the garbage collector.
     */
    private static final class FrameProvider implements GifDecoder.BitmapProvider {
        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(@NonNull byte[] bytes) {
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] array) {
        }
    }
}
