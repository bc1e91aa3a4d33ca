package app.geo.dictionary;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats shared by the screens; SimpleDateFormat is not thread-safe, so each thread gets its
 * own copy. The date and time parts of photo names hold no ':' or '/'.
 */
public class DateFormats {
    /**
     * Locale.US keeps the digits ASCII, whatever the device locale is.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd", Locale.US));
    /**
     * Hyphens in place of colons, so the result can go into a file name.
     */
    public static final ThreadLocal<SimpleDateFormat> timeFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("HH-mm-ss", Locale.US));
    /**
     * Date and time joined by '_' into one token with no spaces.
     */
    public static final ThreadLocal<SimpleDateFormat> dateTimeFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US));
    /**
     * EXIF date and time, as in TAG_DATETIME_ORIGINAL.
     */
    public static final ThreadLocal<SimpleDateFormat> exifDateTimeFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US));
}
