/*
 * Stand-in for the Marketing Cloud SDK (not served): the date format of its JSON (ISO 8601, UTC).
 */
package com.salesforce.marketingcloud.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class JsonFieldWriter {
    private JsonFieldWriter() {
    }

    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
