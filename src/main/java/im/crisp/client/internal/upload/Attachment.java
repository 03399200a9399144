/*
 * Builds a serializable record of a picked file so it can be uploaded later. fromUri asks the
 * content provider for a name and size. If either is missing, it uses the URI's last segment and
 * lengthOf, then guesses a MIME type from the name. The constructor gives each record a random id
 * from newId. The only mutable state is the served URL, which setUrl fills in afterwards.
 */
package im.crisp.client.internal.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * A file picked by the visitor, waiting to be uploaded: its name, MIME type and size, where to read
 * it from, and the URL it will be served from once the server has given one.
 */
public final class Attachment implements Serializable {

    private static final String DEFAULT_TYPE = "application/octet-stream";
    /**
     * Each id is ID_LENGTH characters, each drawn from these 36 symbols, so there are 36^16
     * possible ids.
     */
    private static final String ID_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int ID_LENGTH = 16;

    private final String id;
    private final String name;
    private final String type;
    private final int size;
    /**
     * The source URI as a string (android.net.Uri is not Serializable).
     */
    private final String uri;
    /**
     * Not final, because it is null at construction and filled in by setUrl once the server
     * answers.
     */
    @Nullable
    private URL url;

    private Attachment(@NonNull String name, @NonNull String type, int size, @NonNull Uri uri) {
        this.id = newId();
        this.name = name;
        this.type = type;
        this.size = size;
        this.uri = uri.toString();
    }

    /**
     * Reads the name, MIME type and size of a picked file from its content provider. When the
     * provider gives nothing (e.g. a file:// URI), the URI's last path segment, the file's length
     * and the MIME type of its extension are used ("application/octet-stream" if none is known).
     *
     * @return The attachment, or null when the file cannot be read or its size is unknown.
     */
    @Nullable
    public static Attachment fromUri(@NonNull Context context, @NonNull Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        // -1 means unknown, because a provider may lack the SIZE column or leave it null.
        long size = -1;
        // A null cursor is allowed here: try-with-resources skips closing a null resource.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex != -1 && !cursor.isNull(nameIndex)) {
                    name = cursor.getString(nameIndex);
                }
                if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (RuntimeException e) {
            // No such provider, or no permission: fall back to the URI itself
        }
        String type = null;
        try {
            type = resolver.getType(uri);
        } catch (RuntimeException e) {
            // Same as above
        }

        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (size < 0) {
            size = lengthOf(resolver, uri);
        }
        // Both a name and a known size are required, so a file that neither the provider nor
        // lengthOf can measure gives null.
        if (name == null || name.isEmpty() || size < 0) {
            return null;
        }
        if (type == null || type.isEmpty()) {
            int dot = name.lastIndexOf('.');
            // Lowercasing makes "Photo.JPG" and "photo.jpg" resolve the same way.
            String extension = dot != -1 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null) {
                type = URLConnection.guessContentTypeFromName(name);
            }
        }
        // Sizes above Integer.MAX_VALUE are clamped, so a 3,221,225,472-byte file is stored as
        // 2,147,483,647.
        return new Attachment(name, type != null ? type : DEFAULT_TYPE, (int) Math.min(size, Integer.MAX_VALUE), uri);
    }

    /**
     * @return The length of a file:// URI's file, else the provider's file descriptor length; -1
     *         when unknown or unreadable.
     */
    private static long lengthOf(@NonNull ContentResolver resolver, @NonNull Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            File file = path != null ? new File(path) : null;
            return file != null && file.isFile() && file.canRead() ? file.length() : -1;
        }
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            // getLength() may itself be -1 (AssetFileDescriptor.UNKNOWN_LENGTH), which the caller
            // treats as unknown.
            return descriptor != null ? descriptor.getLength() : -1;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @NonNull
    private static String newId() {
        // Each character is picked independently, so two attachments share an id only by chance.
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(ID_LENGTH);
        for (int i = 0; i < ID_LENGTH; i++) {
            builder.append(ID_ALPHABET.charAt(random.nextInt(ID_ALPHABET.length())));
        }
        return builder.toString();
    }

    @NonNull
    public String getId() {
        return this.id;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    @NonNull
    public String getType() {
        return this.type;
    }

    /**
     * @return The file size, in bytes.
     */
    public int getSize() {
        return this.size;
    }

    @NonNull
    public Uri getUri() {
        // Rebuilt from the stored string on every call.
        return Uri.parse(this.uri);
    }

    /**
     * @return Where the uploaded file will be served from, or null until the server gave it.
     */
    @Nullable
    public URL getUrl() {
        return this.url;
    }

    public void setUrl(@Nullable URL url) {
        this.url = url;
    }
}
