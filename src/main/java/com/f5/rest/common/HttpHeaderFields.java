/*
 * Holds the extra HTTP header fields for a message in one name-to-value map, kept apart from the
 * standard headers. addHeaderField validates names and values before storing them, while the CORS
 * methods write their fixed headers directly. serializeForSending renders the map for the wire and
 * getAdditionalHeadersAsString for logs. clone gives a copy with its own map.
 */
package com.f5.rest.common;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpHeaderFields {

    public static final String ORIGIN_HEADER = "Origin";
    public static final String ACCESS_CONTROL_ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin";
    public static final String ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER = "Access-Control-Allow-Credentials";
    public static final String ACCESS_CONTROL_ALLOW_METHODS_HEADER = "Access-Control-Allow-Methods";
    public static final String ACCESS_CONTROL_ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers";
    public static final String ACCESS_CONTROL_ALLOW_HEADERS_VALUE = "X-F5-Auth-Token, X-F5-REST-Coordination-Id, " +
                                                                    "X-Auth-Token, X-Forwarded-For, Authorization, " +
                                                                    "Cookie, Content-Length, Content-Range, " +
                                                                    "Content-Type, User-Agent";
    public static final String ACCESS_CONTROL_MAX_AGE_HEADER = "Access-Control-Max-Age";
    /**
     * Evaluates to 86400, which is 24 hours in seconds.
     */
    public static final String ACCESS_CONTROL_MAX_AGE_VALUE =
            String.valueOf(TimeUnit.HOURS.toSeconds(24L));

    //The map of additional header fields added using the addHeaderField method, will be included as is.
    private Map<String, String> nameValuePairs = new HashMap<>();

    /**
     * The name is checked for null and ISO-8859-1 encoding before its length is read, so a null
     * name gets the validity message rather than a NullPointerException. It must then be non-empty
     * and not a standard header, and the value is checked last. A repeated name replaces the
     * earlier value, and errorContext only fills the standard-header message.
     */
    public void addHeaderField(String key, String value, String errorContext) {
        checkStringValidity(key, "header field name");
        if (key.length() == 0) {
            throw new IllegalArgumentException("Header name cannot be empty string");
        }

        if (RestOperation.isStandardHeader(key)) {
            throw new IllegalArgumentException(
                    String.format(
                            "The standard header field - %s cannot be added as an additional header for this %s.",
                            key, errorContext));
        }

        checkStringValidity(value, "header field value");
        nameValuePairs.put(key, value);
    }

    public String getHeaderField(String key) {
        if (nameValuePairs == null) {
            return null;
        }
        return nameValuePairs.get(key);
    }

    public String removeHeaderField(String key) {
        if (nameValuePairs == null) {
            return null;
        }
        return nameValuePairs.remove(key);
    }

    /**
     * Returns the map itself, so changes made by the caller skip addHeaderField's checks.
     */
    public Map<String, String> getHeaderMap() {
        return nameValuePairs;
    }

    /**
     * A null string and a string with characters outside ISO-8859-1, such as U+20AC, both raise
     * IllegalArgumentException naming the field type.
     */
    public void checkStringValidity(String string, String fieldType)
            throws IllegalArgumentException {
        if (string == null) {
            throw new IllegalArgumentException("Null string passed as "
                    + fieldType + " to HttpHeaderFields");
        }

        if (!Charset.forName("ISO-8859-1").newEncoder().canEncode(string)) {
            throw new IllegalArgumentException("Non ISO-8859-1 string '"
                    + string + "' " + "passed as " + fieldType
                    + " to HttpHeaderFields ");
        }
    }

    /**
     * Adds the CORS headers into the nameValuePairs structure for an HTTP response.
     *
     * @param responseOrigin value for the Access-Control-Allow-Origin header
     * @param allowedMethods value for the Access-Control-Allow-Methods header
     */
    public void addCORSResponse(String responseOrigin, String allowedMethods) {
        if (nameValuePairs == null) {
            nameValuePairs = new HashMap<String, String>();
        }
        // These puts skip checkStringValidity and the standard-header check, and a later call
        // overwrites the earlier CORS values.
        nameValuePairs.put(ACCESS_CONTROL_ALLOW_ORIGIN_HEADER, responseOrigin);
        //Access-Control-Allow-Credentials is always "true"
        nameValuePairs.put(ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER, "true");
        nameValuePairs.put(ACCESS_CONTROL_ALLOW_HEADERS_HEADER, ACCESS_CONTROL_ALLOW_HEADERS_VALUE);
        //Access-Control-Max-Age specifies how long the results of a preflight request can be cached. We're giving 24 hours
        nameValuePairs.put(ACCESS_CONTROL_MAX_AGE_HEADER, ACCESS_CONTROL_MAX_AGE_VALUE);

        // Now additionally set the Access-Control-Allow-Methods header to indicate what are the allowed HTTP methods
        addCORSResponseAllowMethodsHeader(allowedMethods);
    }

    /* Add the Access-Control-Allow-Methods header to indicate what are the allowed HTTP methods. */
    public void addCORSResponseAllowMethodsHeader(String allowedMethods) {
        if (this.nameValuePairs == null) {
            this.nameValuePairs = new HashMap<String, String>();
        }
        // Can be called alone to replace just the allowed methods after addCORSResponse has run.
        nameValuePairs.put(ACCESS_CONTROL_ALLOW_METHODS_HEADER, allowedMethods);
    }

    public void serializeForSending(StringBuilder optionalHeadersBuilder) {
        // Each entry becomes one line, so X-A mapped to 1 appends X-A: 1 followed by CRLF; HashMap
        // gives no fixed order between lines.
        for (String name : nameValuePairs.keySet()) {
            optionalHeadersBuilder.append(name).append(": ")
                    .append(nameValuePairs.get(name)).append("\r\n");
        }
    }

    Map<String, String> getHeaderNameValuePairs() {
        return nameValuePairs;
    }

    public String getAdditionalHeadersAsString(String linePrefix) {
        StringBuilder sb = new StringBuilder();
        // With prefix > and one entry X-A=1, this produces > 'X-A'='1' and a newline; the prefix
        // becomes part of the format pattern.
        for (Map.Entry<String, String> e : getHeaderMap().entrySet()) {
            sb.append(String.format(linePrefix + " '%s'='%s'\n", e.getKey(),
                    e.getValue()));
        }
        return sb.toString();
    }

    @Override
    public Object clone() {
        // Copies each entry into the new object's own map, so later additions to either object do
        // not affect the other; the strings themselves are immutable and shared.
        HttpHeaderFields clone = new HttpHeaderFields();
        for (String name : nameValuePairs.keySet()) {
            clone.nameValuePairs.put(name, nameValuePairs.get(name));
        }
        return clone;
    }
}
