/*
 * Formats dates with one SimpleDateFormat pattern, time zone and locale, and gives every calling
 * thread its own formatter, built on that thread's first call.
 */
package com.f5.rest.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread-safe date printer for a {@link SimpleDateFormat} pattern. Each thread formats with its
 * own copy of the format, so no formatter is shared between threads.
 */
public class FastDatePrinter {

    private final ThreadLocal<SimpleDateFormat> format;

    public FastDatePrinter(final String pattern, final TimeZone timeZone, final Locale locale) {
        // The formatter is built lazily, so an invalid pattern shows up on the first format call
        // rather than in the constructor.
        this.format = ThreadLocal.withInitial(() -> {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
            dateFormat.setTimeZone(timeZone);
            return dateFormat;
        });
    }

    public String format(Date date) {
        return this.format.get().format(date);
    }
}
