/*
 * Static helpers that check user input (web URLs, emails and phone numbers) and format display
 * text. They cover the underscore underline markup, m:ss durations, capitalising the first letter
 * and comparing URLs without fragments or trailing slashes. All patterns are compiled once and
 * shared.
 */
package im.crisp.client.internal.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Validation and formatting of user-facing strings.
 */
public final class StringUtils {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+'-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    /**
     * An optional leading "+" then 6 to 15 digits, once spaces, dots, dashes and parentheses are
     * removed (E.164 allows at most 15 digits).
     */
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{6,15}$");

    /**
     * These separators are stripped before PHONE is checked, so "(555) 123-4567" becomes
     * "5551234567", 10 digits, which is valid.
     */
    private static final Pattern PHONE_SEPARATORS = Pattern.compile("[\\s.()\\-]");

    private StringUtils() {
    }

    /**
     * @return the parsed URL when {@code value} is an absolute http or https URL with a host,
     *         otherwise null.
     */
    @Nullable
    public static URL toUrl(@Nullable String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed first. A string with no scheme, or an unknown scheme,
            // throws here and gives null.
            URL url = new URL(value.trim());
            String protocol = url.getProtocol();
            boolean web = "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
            // Other schemes such as ftp or file give null, and so does an http URL with an empty
            // host.
            return web && url.getHost() != null && !url.getHost().isEmpty() ? url : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * @return whether {@code email} looks like "local@domain.tld" (surrounding spaces ignored).
     */
    public static boolean isValidEmail(@Nullable String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * @return whether {@code phone} looks like a phone number, e.g. "+33 6 12 34 56 78" or
     *         "(555) 123-4567".
     */
    public static boolean isValidPhone(@Nullable String phone) {
        // A "+" only counts at the very start after stripping, so "6 12 +34 56" fails.
        return phone != null && PHONE.matcher(PHONE_SEPARATORS.matcher(phone.trim()).replaceAll("")).matches();
    }

    /**
     * Applies the simple link markup of the UI strings: text between two {@code _} marks is
     * underlined and the marks are dropped, e.g. "Reply by _email_" gives "Reply by email" with
     * "email" underlined. A lone {@code _} is kept as is.
     */
    @NonNull
    public static CharSequence format(@NonNull String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int index = 0;
        // For example, "a _b_ c_" ends with index at 5 after the first pair. The last "_" has no
        // partner, so " c_" is copied as it is, giving "a b c_" with only "b" underlined. "__"
        // gives an empty span.
        while (index < text.length()) {
            int start = text.indexOf('_', index);
            int end = start >= 0 ? text.indexOf('_', start + 1) : -1;
            if (end < 0) {
                builder.append(text, index, text.length());
                break;
            }
            builder.append(text, index, start);
            int spanStart = builder.length();
            builder.append(text, start + 1, end);
            builder.setSpan(new UnderlineSpan(), spanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = end + 1;
        }
        return builder;
    }

    /**
     * @return {@code seconds} as "m:ss", e.g. 75 gives "1:15" (negative values count as 0).
     */
    @NonNull
    public static CharSequence formatTime(long seconds) {
        long total = Math.max(0, seconds);
        // Minutes are not wrapped into hours, so 3725 gives "62:05". Locale.US keeps the digits
        // ASCII whatever the device language.
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    /**
     * @return {@code text} with its first letter in upper case (default locale).
     */
    @NonNull
    public static String capitalize(@NonNull String text) {
        if (text.isEmpty()) {
            return text;
        }
        // Working on the first code point rather than the first char keeps a letter made of a
        // surrogate pair whole.
        int first = text.offsetByCodePoints(0, 1);
        return text.substring(0, first).toUpperCase(Locale.getDefault()) + text.substring(first);
    }

    /**
     * @return {@code url} without its fragment and trailing slashes, so
     *         "https://help.example.com/article/a/#top" equals "https://help.example.com/article/a".
     */
    @NonNull
    public static String normalizeUrl(@NonNull String url) {
        // Only the fragment is cut. A query string stays, so "a?x=1#y" gives "a?x=1".
        int hash = url.indexOf('#');
        String result = hash >= 0 ? url.substring(0, hash) : url;
        int end = result.length();
        while (end > 0 && result.charAt(end - 1) == '/') {
            end--;
        }
        return result.substring(0, end);
    }
}
