/*
 * Formats and parses UTC timestamps in a pattern ending in a literal 'Z'; epoch 0 gives
 * "1970-01-01T00:00:00Z".
 */
package com.pelsavio.dalvavan.server.foundation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public  static String formatDate(Date date) {
        // A new formatter per call means no SimpleDateFormat is shared between threads.
        DateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    public static Date parseDate(String dateString) throws ParseException {
        // An offset such as "+02:00" in place of "Z" fails with ParseException.
        DateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.parse(dateString);
    }
}
