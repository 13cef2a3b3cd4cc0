package com.aldetia.artplatform.ui.utils;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;

/**
 * Date text to epoch milliseconds and back, in the device time zone.
 */
public class DateTools {

    /**
     * Parses date with pattern; 0 for a null, empty or unparseable date.
     */
    public static long stringToLong(String date, String pattern) {
        if (date == null || date.trim().isEmpty() || pattern == null) {
            return 0;
        }
        try {
            Date parsed = new SimpleDateFormat(pattern, Locale.CHINA).parse(date.trim());
            return parsed == null ? 0 : parsed.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String longToString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**
     * Epoch milliseconds of an STS expiration such as "2024-05-01T08:00:00Z"; 0 when it is empty
     * or unreadable, so the caller fetches new credentials.
     */
    public static long dateToString(String expiration) {
        if (expiration == null || expiration.trim().isEmpty()) {
            return 0;
        }
        String value = expiration.trim();
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        long local = stringToLong(value, "yyyy-MM-dd HH:mm:ss");
        if (local != 0) {
            return local;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
