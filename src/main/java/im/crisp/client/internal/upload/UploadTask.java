/*
 * Sends one picked file to a signed URL with an HTTP PUT on a shared background thread, then
 * reports exactly one outcome on the main thread. execute queues upload, which streams the
 * resolver's input into the connection and turns exceptions into status codes. cancel sets a flag,
 * cancels the future and closes the live connection so a blocked transfer fails. Both paths end in
 * report, whose compare-and-set lets only the first outcome through. A 499 from cancel therefore
 * hides whatever upload finds later.
 */
package im.crisp.client.internal.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.utils.MainThread;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uploads a picked file to the signed URL the server gave for it, with an HTTP PUT of the file's
 * bytes, in the background. The outcome is reported once, on the main thread.
 */
public final class UploadTask {

    /**
     * Receives the outcome of an upload.
     */
    public interface UploadCallback {
        void onUploadSuccess();

        /**
         * @param responseCode The HTTP status; 404 when the file could not be read, 499 when the
         *                     upload was cancelled, -1 on a network error.
         */
        void onUploadFailure(int responseCode);
    }

    /**
     * These codes stand for outcomes the server never answered; callers receive them through
     * onUploadFailure.
     */
    private static final int CODE_CANCELLED = 499;
    private static final int CODE_NOT_FOUND = 404;
    private static final int CODE_NETWORK_ERROR = -1;

    private static final int TIMEOUT = 30000;
    /**
     * One shared thread, so uploads run one at a time in the order execute was called.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Disconnects off the calling (main) thread, as closing a socket may block.
     */
    private static final ExecutorService DISCONNECTOR = Executors.newSingleThreadExecutor();

    private final ContentResolver resolver;
    private final Uri source;
    @Nullable
    private final URL signed;
    private final String type;
    private final int size;
    private final UploadCallback callback;

    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean reported = new AtomicBoolean(false);
    @Nullable
    private volatile HttpURLConnection connection;
    @Nullable
    private Future<?> future;

    /**
     * @param source The file to send.
     * @param signed The URL to PUT it to; null fails the upload with 404.
     * @param type   The file's MIME type, sent as its Content-Type.
     * @param size   The file's size in bytes; 0 or less streams it without a fixed length.
     */
    public UploadTask(@NonNull Context context, @NonNull Uri source, @Nullable URL signed, @NonNull String type,
                      int size, @NonNull UploadCallback callback) {
        this.resolver = context.getApplicationContext().getContentResolver();
        this.source = source;
        this.signed = signed;
        this.type = type;
        this.size = size;
        this.callback = callback;
    }

    /**
     * Starts the upload in the background.
     */
    public void execute() {
        // If cancel runs before this, 499 has already been reported and the upload's own outcome
        // is dropped.
        this.future = EXECUTOR.submit(this::upload);
    }

    /**
     * Stops the upload and reports it as cancelled (499), unless it already finished.
     *
     * @param mayInterruptIfRunning Whether the uploading thread may be interrupted.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        // The flag is set first, so any exception that the cancel provokes in upload maps to 499
        // instead of 404 or -1.
        this.cancelled.set(true);
        if (this.future != null) {
            this.future.cancel(mayInterruptIfRunning);
        }
        // Reported here instead of waiting for upload, so the caller learns of the cancel even
        // while the upload thread is blocked on the network.
        report(CODE_CANCELLED);
        HttpURLConnection current = this.connection;
        if (current != null) {
            // Closing the connection makes a blocked write or read fail at once
            DISCONNECTOR.execute(current::disconnect);
        }
    }

    private void upload() {
        if (this.signed == null) {
            report(CODE_NOT_FOUND);
            return;
        }
        int code;
        HttpURLConnection http = null;
        try (InputStream in = this.resolver.openInputStream(this.source)) {
            // A null stream takes the same 404 path as a missing file.
            if (in == null) {
                throw new FileNotFoundException(this.source.toString());
            }
            http = (HttpURLConnection) this.signed.openConnection();
            this.connection = http;
            http.setRequestMethod("PUT");
            http.setDoOutput(true);
            http.setConnectTimeout(TIMEOUT);
            http.setReadTimeout(TIMEOUT);
            http.setRequestProperty("Content-Type", this.type);
            // A known size fixes Content-Length, and a source yielding a different byte count
            // makes the stream throw, which is reported as -1. A chunk length of 0 selects the
            // connection's default chunk size.
            if (this.size > 0) {
                http.setFixedLengthStreamingMode(this.size);
            } else {
                http.setChunkedStreamingMode(0);
            }
            try (OutputStream out = http.getOutputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before each 16 KB write, so a cancel stops the transfer at the next
                    // buffer even if the connection is never closed.
                    if (this.cancelled.get()) {
                        throw new InterruptedIOException("cancelled");
                    }
                    out.write(buffer, 0, read);
                }
            }
            // Read only after the output stream is closed, which ends the request body. A 204
            // reports success; a 403 reports onUploadFailure(403).
            code = http.getResponseCode();
        } catch (FileNotFoundException | SecurityException e) {
            // The picked file is gone or no longer readable
            code = this.cancelled.get() ? CODE_CANCELLED : CODE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            code = this.cancelled.get() ? CODE_CANCELLED : CODE_NETWORK_ERROR;
        } finally {
            if (http != null) {
                http.disconnect();
            }
            // Cleared so that a later cancel finds no finished connection to disconnect.
            this.connection = null;
        }
        report(code);
    }

    /**
     * Posts the outcome to the main thread, only the first time.
     */
    private void report(int code) {
        if (this.reported.compareAndSet(false, true)) {
            // Any 2xx status is success; every other code, including -1, goes to onUploadFailure.
            if (code >= 200 && code < 300) {
                MainThread.post(this.callback::onUploadSuccess);
            } else {
                MainThread.post(() -> this.callback.onUploadFailure(code));
            }
        }
    }
}
