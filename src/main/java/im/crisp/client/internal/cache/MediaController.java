/*
 * Loads and caches the chat's pictures: avatars, still images and animations. A load call first
 * checks the bitmap cache on the main thread and shows a placeholder or nothing. It then calls
 * request, which records the key as the target's latest, runs the work on a three-thread pool and
 * posts the result back through MainThread. Workers go through loadBitmap or loadBytes; these take
 * a per-key lock, recheck the caches, and only then call download and decodeBitmap. Only the
 * targets map decides whether a result is shown, and clear resets all of the shared state.
 */
package im.crisp.client.internal.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.utils.AnimatedImage;
import im.crisp.client.internal.utils.MainThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the pictures the chat shows (operator avatars, images, animations) from their URLs on a
 * small pool of background threads, keeps them in memory caches and hands them over on the main
 * thread.
 * <p>
 * Every target (an image view or a {@link MediaListener}) only receives the result of the last
 * request made for it, so a recycled row never shows an earlier row's picture. Requests are made
 * from the main thread.
 */
public final class MediaController {

    /**
     * Receives a decoded animation.
     */
    public interface MediaListener {
        /**
         * The requested image is ready (called on the main thread).
         */
        void onImageLoaded(@NonNull AnimatedImage image);

        /**
         * The image given earlier must be let go: a new request replaces it, or it was cancelled.
         */
        void onRecycle();
    }

    /**
     * Downloads larger than this are refused (bytes).
     */
    private static final int MAX_DOWNLOAD_SIZE = 20 * 1024 * 1024;

    /**
     * Longest side an image is decoded at (pixels).
     */
    private static final int MAX_IMAGE_SIZE = 1080;
    /**
     * Connect and read timeout in milliseconds, so a stalled server ends a download after about 15
     * seconds in each phase.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Singleton, created lazily by either getInstance and guarded by the class lock.
     */
    private static MediaController instance;

    /**
     * At most three downloads or decodes run at once; further jobs wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Decoded pictures, by key; sized in bytes.
     */
    private final LruCache<String, Bitmap> bitmaps;

    /**
     * Downloaded animation files, by URL; sized in bytes. Each request decodes its own
     * {@link AnimatedImage}, since rows play their frames independently.
     */
    private final LruCache<String, byte[]> animations;

    /**
     * The key of the last request made for each target.
     */
    private final WeakHashMap<Object, String> targets = new WeakHashMap<>();

    /**
     * One lock per key, so a URL requested by many rows at once is downloaded once.
     */
    private final Map<String, Object> locks = new HashMap<>();

    /**
     * Both caches are sized in bytes: bitmaps get the whole budget and animation files get half of
     * it. The budget is capped at Integer.MAX_VALUE because LruCache takes an int.
     */
    private MediaController(long cacheBytes) {
        int size = (int) Math.min(cacheBytes, Integer.MAX_VALUE);
        this.bitmaps = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
                return value.getByteCount();
            }
        };
        this.animations = new LruCache<String, byte[]>(size / 2) {
            @Override
            protected int sizeOf(@NonNull String key, @NonNull byte[] value) {
                return value.length;
            }
        };
    }

    /**
     * Gets the controller, creating it on the first call with caches sized to an eighth of the
     * application's memory class.
     */
    @NonNull
    public static synchronized MediaController getInstance(@NonNull Context context) {
        if (instance == null) {
            // getMemoryClass is in megabytes, so a class of 256 becomes 268435456 bytes. An eighth
            // of that, 32 MiB, sizes the bitmap cache, leaving 16 MiB for animation files.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            long memory = activityManager != null
                    ? activityManager.getMemoryClass() * 1024L * 1024L
                    : Runtime.getRuntime().maxMemory();
            instance = new MediaController(memory / 8);
        }
        return instance;
    }

    /**
     * Gets the controller created by {@link #getInstance(Context)}. If none was created yet, one is
     * created with caches sized from the VM's memory limit.
     */
    @NonNull
    public static synchronized MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController(Runtime.getRuntime().maxMemory() / 8);
        }
        return instance;
    }

    /**
     * Empties the caches and drops the deliveries still pending.
     */
    public void clear() {
        // Jobs still in progress keep running and may put their results back into the caches.
        // Because targets is cleared, their deliveries find no key and return without touching a
        // view.
        this.bitmaps.evictAll();
        this.animations.evictAll();
        synchronized (this.targets) {
            this.targets.clear();
        }
        synchronized (this.locks) {
            this.locks.clear();
        }
    }

    /**
     * Shows an operator's avatar as a circle: the placeholder at once, then the picture from the
     * avatar URL once it is loaded. Without an operator or avatar URL the placeholder stays.
     *
     * @param size The avatar side, in pixels.
     */
    public void loadAvatar(@NonNull Context context, @NonNull AppCompatImageView view, int size,
                           @Nullable Operator operator) {
        final URL url = operator != null ? operator.getAvatar() : null;
        // A size of zero or less is treated like a missing URL and leaves the placeholder in
        // place.
        if (url == null || size <= 0) {
            // Forgetting the target first stops a request still in flight for this view from
            // overwriting the placeholder.
            setTarget(view, null);
            view.setImageResource(R.drawable.crisp_avatar_placeholder);
            return;
        }
        // The size is part of the key, so the same avatar at 48 and 96 pixels is cached as two
        // separate bitmaps.
        final String key = "avatar:" + size + ':' + url;
        Bitmap cached = this.bitmaps.get(key);
        if (cached != null) {
            // A cache hit is drawn at once and cancels any earlier pending request for this view.
            setTarget(view, null);
            view.setImageDrawable(toCircle(context, cached));
            return;
        }
        // The placeholder stays until the circle arrives; a failed load leaves it in place because
        // a null result draws nothing.
        view.setImageResource(R.drawable.crisp_avatar_placeholder);
        request(view, key, () -> loadBitmap(key, url, size, true), result -> {
            if (result != null) {
                view.setImageDrawable(toCircle(context, (Bitmap) result));
            }
        });
    }

    /**
     * Shows the picture at a URL in an image view (decoded at most {@value #MAX_IMAGE_SIZE} pixels
     * on its longest side). The view is emptied until the picture arrives; a null URL leaves it
     * empty.
     */
    public void loadPicture(@NonNull ImageView view, @Nullable URL url) {
        if (url == null) {
            setTarget(view, null);
            view.setImageDrawable(null);
            return;
        }
        // Image keys hold only the URL, because the decode size is always MAX_IMAGE_SIZE.
        final String key = "image:" + url;
        Bitmap cached = this.bitmaps.get(key);
        if (cached != null) {
            setTarget(view, null);
            view.setImageBitmap(cached);
            return;
        }
        // Clears the previous row's picture so that a recycled view never shows it while the new
        // one loads.
        view.setImageDrawable(null);
        request(view, key, () -> loadBitmap(key, url, MAX_IMAGE_SIZE, false), result -> {
            if (result != null) {
                view.setImageBitmap((Bitmap) result);
            }
        });
    }

    /**
     * Loads an animation and hands it to the listener on the main thread. The listener is first
     * told to let go of its previous image ({@link MediaListener#onRecycle()}).
     */
    public void loadImage(@NonNull AnimationContent content, @NonNull MediaListener listener) {
        // Called before anything else, even when the URL is null, so the listener always lets go
        // of its old image.
        listener.onRecycle();
        final URL url = content.getUrl();
        if (url == null) {
            setTarget(listener, null);
            return;
        }
        final String key = "animation:" + url;
        // The bytes come from the animation cache when present, but every delivery gets a freshly
        // decoded AnimatedImage. A decode that returns null delivers nothing.
        request(listener, key, () -> {
            byte[] data = loadBytes(key, url);
            return data != null ? AnimatedImage.decode(data) : null;
        }, result -> {
            if (result != null) {
                listener.onImageLoaded((AnimatedImage) result);
            }
        });
    }

    /**
     * Drops the listener's pending request, if any, and tells it to let go of its image.
     */
    public void cancel(@NonNull MediaListener listener) {
        // Forgetting the target first makes any result already posted for it be dropped.
        setTarget(listener, null);
        listener.onRecycle();
    }

    // region Requests

    private interface Job {
        /**
         * Runs on a pool thread; a null result means failure and is still passed to the delivery.
         */
        @Nullable
        Object run();
    }

    private interface Delivery {
        void deliver(@Nullable Object result);
    }

    /**
     * A null key removes the target, which cancels its pending delivery but does not stop the job
     * itself.
     */
    private void setTarget(@NonNull Object target, @Nullable String key) {
        synchronized (this.targets) {
            if (key != null) {
                this.targets.put(target, key);
            } else {
                this.targets.remove(target);
            }
        }
    }

    /**
     * Runs the job in the background, then delivers its result on the main thread if the target's
     * last request is still this one.
     */
    private void request(@NonNull Object target, @NonNull String key, @NonNull Job job, @NonNull Delivery delivery) {
        // The key is recorded before the job is queued, so a later request for the same target
        // always replaces it, even if this job finishes first.
        setTarget(target, key);
        this.executor.execute(() -> {
            Object result = job.run();
            // The check and the delivery both happen on the main thread, where requests are made,
            // so no newer request can slip in between them.
            MainThread.post(() -> {
                synchronized (this.targets) {
                    if (!key.equals(this.targets.get(target))) {
                        return;
                    }
                    // Removing the entry means each request is delivered at most once. If the same
                    // key was requested twice for one target, only the first result to arrive is
                    // shown.
                    this.targets.remove(target);
                }
                delivery.deliver(result);
            });
        });
    }

    @NonNull
    private Object lockFor(@NonNull String key) {
        // The lock is created under the map's own lock, so two workers asking for a new key get
        // the same object.
        synchronized (this.locks) {
            Object lock = this.locks.get(key);
            if (lock == null) {
                lock = new Object();
                this.locks.put(key, lock);
            }
            return lock;
        }
    }

    @Nullable
    private Bitmap loadBitmap(@NonNull String key, @NonNull URL url, int size, boolean square) {
        // A second worker for the same key waits here, then finds the first worker's bitmap in the
        // cache and skips the download.
        synchronized (lockFor(key)) {
            Bitmap bitmap = this.bitmaps.get(key);
            if (bitmap == null) {
                // Raw bytes of still pictures are not cached. The bytes: key only stops two
                // decodes of one URL, such as two avatar sizes, from downloading at the same time;
                // each of them still downloads.
                byte[] data = loadBytes("bytes:" + url, url);
                bitmap = data != null ? decodeBitmap(data, size, square) : null;
                if (bitmap != null) {
                    this.bitmaps.put(key, bitmap);
                }
            }
            return bitmap;
        }
    }

    /**
     * Downloads a file, keeping animation files in their cache.
     */
    @Nullable
    private byte[] loadBytes(@NonNull String key, @NonNull URL url) {
        // The key prefix decides caching: only animation: keys are read from and stored in the
        // animation cache.
        boolean animation = key.startsWith("animation:");
        synchronized (lockFor(key)) {
            byte[] data = animation ? this.animations.get(key) : null;
            if (data == null) {
                // A failed download is not cached, so the next request tries again.
                data = download(url);
                if (data != null && animation) {
                    this.animations.put(key, data);
                }
            }
            return data;
        }
    }

    @Nullable
    private static byte[] download(@NonNull URL url) {
        URLConnection connection = null;
        try {
            connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Only HTTP connections report a status; any code outside 200 to 299, such as 304 or
            // 404, gives null.
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    return null;
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Checked after each 16 KiB chunk, so a body over 20971520 bytes is refused
                    // while exactly 20971520 bytes is accepted.
                    if (out.size() > MAX_DOWNLOAD_SIZE) {
                        return null;
                    }
                }
                return out.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Decodes a picture no larger than needed: a square of side {@code size} cropped from its
     * centre, or one whose longest side is at most {@code size}.
     */
    @Nullable
    private static Bitmap decodeBitmap(@NonNull byte[] data, int size, boolean square) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, so no pixels are allocated. Non-positive
        // sizes mean BitmapFactory could not read the data as a picture.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        // For squares the shorter side is the one to shrink, since they are cropped to it;
        // otherwise it is the longer side.
        int target = square ? Math.min(width, height) : Math.max(width, height);
        options.inSampleSize = 1;
        // Doubles the sample factor while the halved side still reaches size. For a 4000x3000
        // picture at 1080, 4000/2=2000 qualifies but 4000/4=1000 does not, so inSampleSize is 2
        // and decoding yields about 2000x1500.
        while (target / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Example: a 400x300 avatar at 96 is sampled to 200x150, cropped to the 150x150 centre
        // starting at (25,0), then scaled to 96x96.
        if (square) {
            int side = Math.min(width, height);
            Bitmap cropped = Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
            return side > size ? Bitmap.createScaledBitmap(cropped, size, size, true) : cropped;
        }
        // Keeps the aspect ratio: 2000x1500 scales by 0.54 to 1080x810. Math.max(1, ...) stops a
        // very thin picture from rounding to zero.
        int longest = Math.max(width, height);
        if (longest > size) {
            float scale = (float) size / longest;
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        return bitmap;
    }

    @NonNull
    private static RoundedBitmapDrawable toCircle(@NonNull Context context, @NonNull Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCircular(true);
        return drawable;
    }

    // endregion
}
