package com.soltavex.production.check.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app shows and compares them.
 */
public class DateTimeUtil {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * The current date-time, to the second, in milliseconds since the epoch.
     */
    public static long currentDateParserLong() throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.getDefault());
        return format.parse(format.format(new Date())).getTime();
    }

    public static String formatDateTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
