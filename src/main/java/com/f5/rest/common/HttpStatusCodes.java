/*
 * Maps HTTP status codes to their reason phrases and formats dates for HTTP headers. The phrase
 * table is filled once during class initialization and is only read after that. The date printer
 * gives each thread its own formatter.
 */
package com.f5.rest.common;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * HTTP reason phrases and the HTTP date format.
 */
public class HttpStatusCodes {

    /**
     * Declared before the static block so that the map exists when the block fills it, since
     * static initializers run in text order.
     */
    private static final Map<Integer, String> STATUS_STRINGS = new HashMap<>();

    static {
        // Codes not listed here, 306 for one, have no phrase.
        STATUS_STRINGS.put(100, "Continue");
        STATUS_STRINGS.put(101, "Switching Protocols");
        STATUS_STRINGS.put(200, "OK");
        STATUS_STRINGS.put(201, "Created");
        STATUS_STRINGS.put(202, "Accepted");
        STATUS_STRINGS.put(203, "Non-Authoritative Information");
        STATUS_STRINGS.put(204, "No Content");
        STATUS_STRINGS.put(205, "Reset Content");
        STATUS_STRINGS.put(206, "Partial Content");
        STATUS_STRINGS.put(300, "Multiple Choices");
        STATUS_STRINGS.put(301, "Moved Permanently");
        STATUS_STRINGS.put(302, "Found");
        STATUS_STRINGS.put(303, "See Other");
        STATUS_STRINGS.put(304, "Not Modified");
        STATUS_STRINGS.put(305, "Use Proxy");
        STATUS_STRINGS.put(307, "Temporary Redirect");
        STATUS_STRINGS.put(400, "Bad Request");
        STATUS_STRINGS.put(401, "Unauthorized");
        STATUS_STRINGS.put(402, "Payment Required");
        STATUS_STRINGS.put(403, "Forbidden");
        STATUS_STRINGS.put(404, "Not Found");
        STATUS_STRINGS.put(405, "Method Not Allowed");
        STATUS_STRINGS.put(406, "Not Acceptable");
        STATUS_STRINGS.put(407, "Proxy Authentication Required");
        STATUS_STRINGS.put(408, "Request Timeout");
        STATUS_STRINGS.put(409, "Conflict");
        STATUS_STRINGS.put(410, "Gone");
        STATUS_STRINGS.put(411, "Length Required");
        STATUS_STRINGS.put(412, "Precondition Failed");
        STATUS_STRINGS.put(413, "Request Entity Too Large");
        STATUS_STRINGS.put(414, "Request-URI Too Long");
        STATUS_STRINGS.put(415, "Unsupported Media Type");
        STATUS_STRINGS.put(416, "Requested Range Not Satisfiable");
        STATUS_STRINGS.put(417, "Expectation Failed");
        STATUS_STRINGS.put(500, "Internal Server Error");
        STATUS_STRINGS.put(501, "Not Implemented");
        STATUS_STRINGS.put(502, "Bad Gateway");
        STATUS_STRINGS.put(503, "Service Unavailable");
        STATUS_STRINGS.put(504, "Gateway Timeout");
        STATUS_STRINGS.put(505, "HTTP Version Not Supported");
    }

    // RFC 1123 date, always in GMT
    private static final FastDatePrinter HTTP_DATE_PRINTER = new FastDatePrinter(
            "EEE, dd MMM yyyy HH:mm:ss 'GMT'", TimeZone.getTimeZone("GMT"), Locale.US);

    /**
     * @return the reason phrase of the status code, or an empty string for an unknown code
     */
    public static String getStatusStr(int statusCode) {
        // For example, getStatusStr(404) gives Not Found, while getStatusStr(306) finds no entry
        // and gives an empty string.
        String status = STATUS_STRINGS.get(statusCode);
        return status == null ? "" : status;
    }

    /**
     * Formats on the calling thread's own formatter, so concurrent calls share no formatter state.
     */
    public static String formatDate(Date date) {
        return HTTP_DATE_PRINTER.format(date);
    }
}
