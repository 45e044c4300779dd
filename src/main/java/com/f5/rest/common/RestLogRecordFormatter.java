/*
 * Formats each log record as one line of bracketed fields (level, sequence number, UTC timestamp,
 * source class and method) followed by the message. The same date printer also serves
 * RestLogger.formatDateUTC.
 */
package com.f5.rest.common;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class RestLogRecordFormatter extends Formatter {

    private static final FastDatePrinter LOG_DATE_FORMATTER = new FastDatePrinter("dd MMM yyyy HH:mm:ss z",
            TimeZone.getTimeZone("UTC"), Locale.getDefault());

    public String format(LogRecord record) {
        Level l = record.getLevel();
        StringBuilder sb = new StringBuilder();
        String ls = null;

        if (l == Level.SEVERE || l == Level.WARNING) {
            ls = l.toString();
        } else {
            ls = l.toString().substring(0, 1);
        }

        Date date = new Date(record.getMillis());
        // [<log level>][<seq num>][<timestamp>][<class name>][<method>]<message>
        sb.append("[").append(ls).append("]");
        sb.append('[').append(String.format("%d", record.getSequenceNumber())).append(']');
        sb.append('[').append(LOG_DATE_FORMATTER.format(date)).append(']');
        sb.append('[').append(record.getSourceClassName()).append(']');
        sb.append('[').append(record.getSourceMethodName()).append(']');

        // The message is printed as stored, without applying parameters; RestLogger formats it
        // before it reaches this formatter.
        sb.append(' ').append(record.getMessage());
        sb.append("\n");
        return sb.toString();
    }

    public String format(long dateTimeMilliseconds) {
        return LOG_DATE_FORMATTER.format(new Date(dateTimeMilliseconds));
    }
}
