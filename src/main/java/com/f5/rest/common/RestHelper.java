package com.f5.rest.common;

import com.f5.rest.workers.ForwarderWorkerRequest;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.RestResolverGroupEntry;
import com.f5.rest.workers.RpmHelper;
import com.f5.rest.workers.RpmPackageInformation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Miscellaneous HTTP protocol helper functions
 */
public class RestHelper {

    /**
     * Holds four of the OData query option names; $select and $expand, though declared further
     * down, are not in this set. It is filled once during class initialization by the method below
     * and is a plain mutable HashSet.
     */
    public static final Set<String> ODATA_URI_FIELDS = initializeODataFieldIndex();
    private static Set<String> initializeODataFieldIndex() {
        Set<String> index = new HashSet<String>();
        index.add("$filter");
        index.add("$skip");
        index.add("$orderby");
        index.add("$top");

        return index;
    }

    /**
     * Shared builder for toJsonNoHtmlEscaping: HTML escaping off, pretty printing on, and
     * RestWorkerState together with every subclass written through RestWorkerStateSerializer
     * because the adapter is registered for the whole type hierarchy. Each call to
     * toJsonNoHtmlEscaping creates a fresh Gson from this builder.
     */
    private static GsonBuilder jsonNoHtmlEscapingWithPrettyPrintGsonBuilder = initializeGsonPrettyBuilder();
    private static GsonBuilder initializeGsonPrettyBuilder() {
        jsonNoHtmlEscapingWithPrettyPrintGsonBuilder = new GsonBuilder();
        jsonNoHtmlEscapingWithPrettyPrintGsonBuilder.disableHtmlEscaping();
        jsonNoHtmlEscapingWithPrettyPrintGsonBuilder.setPrettyPrinting();
        jsonNoHtmlEscapingWithPrettyPrintGsonBuilder.registerTypeHierarchyAdapter(RestWorkerState.class, new RestWorkerStateSerializer());
        return jsonNoHtmlEscapingWithPrettyPrintGsonBuilder;
    }

    /**
     * Defaults to true, so in-progress operations are drained on shutdown unless a caller turns
     * this off.
     */
    private static boolean isOperationDrainOnShutdownEnabled = true;

    /**
     * Will allow operations in progress to finish when shutdown is called.
     * @param enable
     */
    public static void setOperationDrainOnShutdownEnabled(boolean enable) {
        isOperationDrainOnShutdownEnabled = enable;
    }

    /**
     * Whether operations in progress will be allowed to finish when shutdown is called.
     * @return
     */
    public static boolean isOperationDrainOnShutdownEnabled() {
        return isOperationDrainOnShutdownEnabled;
    }

    /**
     * The socket timeout for the RestServer listening for requests and both the RestServer and RestRequestSender for outgoing operations.
     */
    public static long getSocketTimeoutMillis() {
        return socketTimeoutMillis;
    }

    /**
     * The time after which an idle connection will be closed, used for connection pooling.
     */
    public static long getConnectionIdleTimeoutMillis() {
        return connectionIdleTimeoutMillis;
    }

    /**
     * The socket timeout for the RestServer listening for requests and both the RestServer and RestRequestSender for outgoing operations.
     */
    public static void setSocketTimeoutMillis(long millis) {
        // Only values of at least 1 ms are accepted; zero or negative throws
        // IllegalArgumentException. This setter changes the socket timeout alone and leaves the
        // idle and operation timeouts as they are.
        if (millis < 1) throw new IllegalArgumentException("millis");
        socketTimeoutMillis = millis;
    }

    /**
     * The time after which an idle connection will be closed, used for connection pooling.
     */
    public static void setConnectionIdleTimeoutMillis(long millis) {
        if (millis < 1) throw new IllegalArgumentException("millis");
        // Same lower bound of 1 ms; the idle timeout is independent of the socket and operation
        // timeouts once set.
        connectionIdleTimeoutMillis = millis;
    }

    /**
     * The total time any operation (send / handle / respond) is allowed to take, combining how long it takes to connect, send, respond, process, and respond after it is received on the server
     * After this amount of time, the socket will be closed and the operation failed.
     */
    public static long getOperationTimeoutMillis() {
        return operationTimeoutMillis;
    }

    /**
     * The total time any operation (send / handle / respond) is allowed to take, combining how long it takes to connect, send, respond, process, and respond after it is received on the server
     * After this amount of time, the socket will be closed and the operation failed.
     *
     * Lowers the socket timeout as well if it would exceed the operation timeout.
     */
    public static void setOperationTimeoutMillis(long millis) {
        if (millis < 1) throw new IllegalArgumentException("millis");
        operationTimeoutMillis = millis;
        // Keeps the socket timeout at or below the operation timeout: with both at the 60000 ms
        // default, setting 5000 here also lowers the socket timeout to 5000, while setting 120000
        // leaves it at 60000.
        if (operationTimeoutMillis < socketTimeoutMillis) {
            setSocketTimeoutMillis(millis);
        }
    }

    /**
     * OFF by default; parseHeaderLine records header trace text only when this level's intValue is
     * at or below FINER, so only FINER, FINEST or ALL turn it on.
     */
    private static Level operationTracingLevel = Level.OFF;
    /**
     * False by default; only changed through setDebuggingModeActive.
     */
    private static boolean isDebuggingModeActive = false;

    /**
     * The level at which the framework will provide additional information about the entire execution path
     * of a RestOperation.
     */
    public static Level getOperationTracingLevel() {
        return operationTracingLevel;
    }

    /**
     * @see #getOperationTracingLevel()
     */
    public static void setOperationTracingLevel(Level level) {
        operationTracingLevel = level;
    }

    /**
     * Place framework in debugging mode.
     * SHOULD NOT BE SET IN PRODUCTION CODE
     * @param isActive
     */
    public static void setDebuggingModeActive(boolean isActive) {
        isDebuggingModeActive = isActive;
        // Enabling logs a SEVERE banner every time it is called; disabling is silent.
        if (isActive) {
            LOGGER.severe(
                    "\n******** Debugging mode enabled " +
                    "********\n" +
                    "******** Make sure this is NOT enabled in production code!!!! " +
                    "********");
        }
    }

    /**
     * Is framework in debugging mode?
     * @return
     */
    public static boolean isDebuggingModeActive() {
        return isDebuggingModeActive;
    }

    /**
     * Initial 60-second timeout. Static initializers run in textual order, so the two fields below
     * copy this value and also start at 60000 ms; later changes to the socket timeout are not
     * copied into them.
     */
    private static long socketTimeoutMillis = 60*1000;
    private static long connectionIdleTimeoutMillis = socketTimeoutMillis;
    private static long operationTimeoutMillis = socketTimeoutMillis;

    /**
     * Base pair for getNowMicrosUtc: a System.nanoTime reading and the wall-clock time in
     * microseconds captured together; both are written and read under updateBaseTimesLockObj.
     */
    private static long startTimeNanos = 0;
    private static long startWallTimeMicros = 0;

    /**
     * One minute, 60,000,000 µs: once the monotonic clock has moved more than this past the base,
     * the next getNowMicrosUtc call re-bases against the wall clock.
     */
    private static final long microsBetweenBaseTimeUpdates = TimeUnit.MINUTES.toMicros(1);
    /**
     * True makes getNowMicrosUtc capture a new base pair; it starts true so the very first call
     * sets the base.
     */
    private static Boolean updateBaseTimes = true;
    /**
     * Guards the base pair and the double-checked re-base in getNowMicrosUtc.
     */
    private static Object updateBaseTimesLockObj = new Object();

    private static final RestLogger LOGGER = new RestLogger(RestHelper.class, "");
    /**
     * Limit applied by parseHttpHeaders to the characters of a single header line, since its line
     * buffer is cleared after every line; a longer line aborts parsing with
     * IllegalArgumentException.
     */
    private final static int MAX_HEADER_LENGTH = 4096;
    public static final String DOUBLE_CR_LF = "\r\n\r\n";
    public static final String CR_LF = "\r\n";
    public static final char LF_CHAR = '\n';
    private static final char CR_CHAR = '\r';
    private static final String HEADER_DELIMITER = ":";
    public static final String HEADER_DELIMITER_PLUS_SPACE = ": ";
    public static final String COOKIE_VALUE_DELIMITER = "=";
    /**
     * 7, the length of "Content"; the Content-* quick checks read index 8 (this plus 1) as the
     * first letter after "Content-", e.g. 'L' in Content-Length or 'T' in Content-Type.
     */
    public static final int CONTENT_LITERAL_LENGTH = "Content".length();
    private static final String HTTP_PROTOCOL_VERSION = "HTTP/1.1";
    private static final String HTTP_ACCEPTABLE_PROTOCOL_VERSION = "HTTP/1.0";
    private static final String HTTP_HOST_HEADER = "Host: ";
    /**
     * Sent by buildRequestHeaders only when the operation has no Accept value of its own.
     */
    private static final String HTTP_ACCEPT_HEADER = "Accept: application/json, text/xml;q=0.9, text/html;q=0.8";
    private static final String HTTP_CONNECTION_HEADER = "Connection: Keep-alive";
    /**
     * The sender's class name is sent as User-Agent here and, in buildHttpResponse, also as the
     * Server header.
     */
    private static final String HTTP_USER_AGENT_HEADER = "User-Agent: " + RestRequestSender.class.getName();
    /**
     * 18 characters: the shortest possible request, a bare GET of / followed by the empty line
     * that ends the header block.
     */
    final static int MINIMUM_REQUEST_HEADER_BYTE_COUNT = "GET / HTTP/1.1\r\n\r\n".length();
    /**
     * Placeholders, in order: status code, status text, Content-Length, Content-Type, the optional
     * header lines (each already ending in CRLF, so an empty string adds nothing), the Date value
     * and the Server value. Every response carries the no-cache headers and Connection:
     * Keep-alive.
     */
    private static final String HTTP_RESPONSE_HEADER_FORMAT = "HTTP/1.1 %d %s\r\nPragma: no-cache\r\nCache-Control: no-store, no-cache, must-revalidate\r\nExpires: -1\r\nContent-Length: %d\r\nContent-Type: %s\r\n%sDate: %s\r\nServer: %s\r\nConnection: Keep-alive\r\n\r\n";
    private static final String HTTP_RESPONSE_HEADER_STATUS_OK_FORMAT = "HTTP/1.1 %d STATUS_OK\r\n";
    /**
     * Length of the unformatted template text, placeholder included: 23 characters.
     */
    final static int MINIMUM_RESPONSE_HEADER_BYTE_COUNT = HTTP_RESPONSE_HEADER_STATUS_OK_FORMAT.length();
    /**
     * Stored lowercased so failAndLogSocketFailure can match it against a lowercased exception
     * message regardless of the message's case.
     */
    private final static CharSequence EXCEPTION_MESSAGE_CONNECTION_RESET = "Connection reset".toLowerCase();

    /**
     * Possible parameters included in URI.
     */
    public static final String ODATA_FILTER_FIELD = "$filter";
    public static final String ODATA_SELECT_FIELD = "$select";
    public static final String ODATA_TOP_FIELD = "$top";
    public static final String ODATA_SKIP_FIELD = "$skip";
    public static final String ODATA_ORDERBY_FIELD = "$orderby";
    public static final String ODATA_EXPAND_FIELD = "$expand";
    public static final String ODATA_FIELD_NAME_SEPARATOR = ",";
    public static final String ODATA_PATH_SEPARATOR = "/";
    /**
     * Operator keywords used inside $filter expressions; the ODATA_OPERATOR enum below carries the
     * same names.
     */
    public static final String ODATA_EQ_SYNTAX = "eq";
    public static final String ODATA_NE_SYNTAX = "ne";
    public static final String ODATA_AND_SYNTAX = "and";
    public static final String ODATA_OR_SYNTAX = "or";
    public static final String ODATA_GT_SYNTAX = "gt";
    public static final String ODATA_GE_SYNTAX = "ge";
    public static final String ODATA_LT_SYNTAX = "lt";
    public static final String ODATA_LE_SYNTAX = "le";
    public static final String ODATA_STARTS_WITH = "startswith";
    public static final String ODATA_ENDS_WITH = "endswith";
    public static final String ODATA_DATE_TIME_OFFSET = "datetimeoffset";
    public static final String ODATA_DATE_TIME = "datetime";
    public static final String ODATA_TIME = "time";
    public static final String ODATA_TIME_PERIOD = "PT";
    public static final String ODATA_DATE_HOUR = "H";
    public static final String ODATA_DATE_MINUTE = "M";
    public static final String ODATA_LONG_SUFFIX = "L";

    /**
     * Lucene path separator "." is used to build the query filter for querying group resolver
     * references and config index references.
     */
    public static final String LUCENE_PATH_SEPARATOR = ".";

    /**
     * resolver group name segment separators.
     */
    public static final String KIND_SEGMENT_SEPARATOR = ":";
    /**
     * Joins path segments in device resolver group names, where the kind separator above plays the
     * same role in kind strings.
     */
    public static final String DEVICE_GROUP_NAME_SEGMENT_SEPARATOR = "-";

    /**
     * Constants and variables used while querying config index.
     */
    public static final String REFERENCE_KIND_PARAMETER = "referenceKind";
    public static final String REFERENCE_LINK_PARAMETER = "referenceLink";
    public static final String REFERENCE_METHOD_PARAMETER = "referenceMethod";
    public static final String SEARCH_KIND_PARAMETER = "searchKind";
    public static final String KIND_REFERENCES_RESOURCE_METHOD = "kindReferencesResource";
    public static final String RESOURCE_REFERENCES_KIND_METHOD = "resourceReferencesKind";
    public static final String REFERENCE_ANY_METHOD = "referenceAny";
    public static final String REFERENCE_COMMON_METHOD = "referenceCommon";
    public static final String REFERENCE_DEPTH_PARAMETER = "referenceDepth";
    public static final String REFERENCE_KIND_FIELD_NAME = "kind";
    public static final String REFERENCE_LINK_FIELD_NAME = "reference/link";
    public static final String REFERENCE_SUBCOLL_FIELD_NAME = "reference/isSubcollection";
    public static final String REFERENCE_SELF_LINK_FIELD_NAME = "selfLink";
    public static final String GENERATION_FIELD_NAME = "generation";
    public static final String ALL_CONTENT_FIELD_NAME = "allContent";

    /**
     * Config index query parameters.
     */
    public static final String KIND_PARAMETER = "kind";
    public static final String DIAGNOSTICS_MODE_PARAMETER = "diagnosticsMode";
    public static final String INFLATE_QUERY_RESULTS_PARAMETER = "inflate";
    public static final String INFLATE_INDEX_FIELDS_PARAMETER = "inflateFields";
    public static final String PARENT_CONTEXT_PARAMETER = "parentContext";
    public static final String PAGE_TO_FILTER_PARAMETER = "pageToFilter";
    public static final String EXPAND_ALL_WITH_KEYS_PARAMETER = "expandAllWithKeys";
    public static final String SELECT_KEYS_PARAMETER_VALUE = "rcwNaturalKeys";
    public static final String DEVICE_REFERENCE_FIELD_NAME = "deviceReference";
    /**
     * Charset name handed to URLEncoder when buildUriWithQuery encodes query values.
     */
    public static final String URL_ENCODING = "UTF-8";

    /**
     * Name used to identify openjdk.
     */
    public static final String OPENJDK_PACKAGE_NAME = "openjdk-jre7";

    /**
     * Enum form of the comparison and logical operator keywords whose string forms are declared
     * above.
     */
    public enum ODATA_OPERATOR {
        eq,
        ne,
        and,
        or,
        gt,
        ge,
        lt,
        le
    }

    /**
     * Generates a random UUID string with the dashes removed.
     */
    public static String generateUuidString() {
        // A random (version 4) UUID's 36-character text minus its four dashes, leaving 32 hex
        // characters.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        return uuid;
    }

    /**
     * Returns true if both release strings have the same number of '.' separated segments.
     */
    public static boolean isMatchingFormatReleaseString(String releaseString1, String releaseString2) {
        if (releaseString1 == null || releaseString2 == null) {
            return false;
        }
        // The dot count is the length lost by deleting every '.', e.g. "1.2.3" loses 2 characters.
        // Formats match when both counts are equal, so "10.4" and "2.1" match but "0.1.4" and "4"
        // do not; a null on either side never matches.
        int countDots1 = releaseString1.length() - releaseString1.replace(".", "").length();
        int countDots2 = releaseString2.length() - releaseString2.replace(".", "").length();
        return countDots1 == countDots2;
    }

    /**
     * Compares version first and release second. Returns false if both are equal.
     */
    public static boolean isLocalRpmNewer(String localVersion, String installedVersion, String localRelease,
            String installedRelease) {
        // Version decides first: a non-null answer means some shared segment differed. Only when
        // every shared version segment is equal, including when one version merely has extra
        // trailing segments such as 1.2 against 1.2.1, does the release get compared; equal
        // releases fall through to false.
        Boolean isLocalVersionNewer = isLocalVersionNewer(localVersion, installedVersion);
        if (isLocalVersionNewer != null) {
            return isLocalVersionNewer;
        }

        Boolean isLocalReleaseNewer = isLocalReleaseNewer(localRelease, installedRelease);
        if (isLocalReleaseNewer != null) {
            return isLocalReleaseNewer;
        }

        return false;
    }

    public static boolean isLocalRpmNewer(String localRpmFileName, String installedRpmName) {
        // RpmHelper pulls the version and release out of both names; the package-name check below
        // reads the local file name only.
        String localRpmVersion = RpmHelper.getRpmVersionString(localRpmFileName);
        String installedRpmVersion = RpmHelper.getRpmVersionString(installedRpmName);
        String localRpmRelease = RpmHelper.getRpmReleaseString(localRpmFileName);
        String installedRpmRelease = RpmHelper.getRpmReleaseString(installedRpmName);

        // only the version is compared for openjdk
        if (RpmHelper.getRpmPackageName(localRpmFileName).equals(OPENJDK_PACKAGE_NAME)) {
            // Passing null for both releases makes isLocalReleaseNewer return false, so equal
            // versions mean "not newer" for this package.
            return isLocalRpmNewer(localRpmVersion, installedRpmVersion, null, null);
        }

        return isLocalRpmNewer(localRpmVersion, installedRpmVersion, localRpmRelease, installedRpmRelease);
    }

    /**
     * Same decision as the string overload, but the installed side comes from the package record's
     * name, version and release fields, and the package-name check reads the installed record.
     */
    public static boolean isLocalRpmNewer(String localRpmFileName, RpmPackageInformation installedRpmInformation) {
        String localRpmVersion = RpmHelper.getRpmVersionString(localRpmFileName);
        String localRpmRelease = RpmHelper.getRpmReleaseString(localRpmFileName);

        // only the version is compared for openjdk
        if (installedRpmInformation.name.equals(OPENJDK_PACKAGE_NAME)) {
            return isLocalRpmNewer(localRpmVersion, installedRpmInformation.version, null, null);
        }

        return isLocalRpmNewer(localRpmVersion, installedRpmInformation.version, localRpmRelease,
                installedRpmInformation.release);
    }

    /**
     * Compares '.' separated version segments, numerically where possible and as text otherwise.
     * @return true or false at the first differing segment, null if the shared segments are equal
     */
    public static Boolean isLocalVersionNewer(String localVersionString, String installedVersionString) {
        // Splitting on "\." gives the segments, and only the first min(n, m) are compared, so
        // "1.2" against "1.2.0" gives null. Example: local "1.10.0", installed "1.9.5": segment 0
        // ties at 1, then 10 > 9 numerically returns true, where a text comparison would have put
        // "10" before "9".
        String[] localRpmVersionSegments = localVersionString.split("\\.");
        String[] installedRpmVersionSegments = installedVersionString.split("\\.");
        int count = Math.min(localRpmVersionSegments.length, installedRpmVersionSegments.length);

        for (int i = 0; i < count; i++) {
            try {
                int localVersion = Integer.parseInt(localRpmVersionSegments[i].trim());
                int installedVersion = Integer.parseInt(installedRpmVersionSegments[i].trim());
                if (installedVersion > localVersion) {
                    return false;
                }
                if (localVersion > installedVersion) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // Reached when either segment is not a plain integer after trimming; the untrimmed
                // segments are then compared as text, so "3b" against "3a" returns true, and equal
                // text moves on to the next segment.
                if (localRpmVersionSegments[i].compareTo(installedRpmVersionSegments[i]) < 0) {
                    return false;
                }
                if (localRpmVersionSegments[i].compareTo(installedRpmVersionSegments[i]) > 0) {
                    return true;
                }
            }
        }

        return null;
    }

    /**
     * Compares '.' separated release segments, numerically where possible and as text otherwise.
     * Leading "0." segments are dropped when the two releases have a different format.
     * @return true or false at the first differing segment, null if the shared segments are equal
     */
    public static Boolean isLocalReleaseNewer(String localRelease, String installedRelease) {
        // Both null counts as equal and returns false rather than null, which isLocalRpmNewer then
        // returns as its final answer.
        if (localRelease == null && installedRelease == null) {
            return false;
        }

        // When the dot counts differ, leading "0." segments are stripped from both before
        // comparing. Example: "0.12" against "13" becomes "12" against "13", so the result is
        // false.
        if (!isMatchingFormatReleaseString(localRelease, installedRelease)) {
            localRelease = normalizeRpmReleaseString(localRelease);
            installedRelease = normalizeRpmReleaseString(installedRelease);
        }

        // Same segment-wise numeric-then-text comparison as isLocalVersionNewer, returning null
        // when every shared segment is equal.
        String[] localRpmReleaseSegments = localRelease.split("\\.");
        String[] installedRpmReleaseSegments = installedRelease.split("\\.");
        int count = Math.min(localRpmReleaseSegments.length, installedRpmReleaseSegments.length);

        for (int i = 0; i < count; i++) {
            try {
                int localReleaseSegment = Integer.parseInt(localRpmReleaseSegments[i].trim());
                int installedReleaseSegment = Integer.parseInt(installedRpmReleaseSegments[i].trim());
                if (localReleaseSegment < installedReleaseSegment) {
                    return false;
                }
                if (localReleaseSegment > installedReleaseSegment) {
                    return true;
                }
            } catch (NumberFormatException e) {
                if (localRpmReleaseSegments[i].compareTo(installedRpmReleaseSegments[i]) < 0) {
                    return false;
                }
                if (localRpmReleaseSegments[i].compareTo(installedRpmReleaseSegments[i]) > 0) {
                    return true;
                }
            }
        }

        return null;
    }

    /**
     * Strips all leading "0." segments from a release string.
     */
    public static String normalizeRpmReleaseString(String rpmRelease) {
        // Strips repeatedly, so "0.0.7.el" becomes "7.el"; a lone "0", or "0" followed by anything
        // but a dot, is left unchanged.
        while (rpmRelease.startsWith("0.")) {
            rpmRelease = rpmRelease.substring(2);
        }
        return rpmRelease;
    }

    /**
     * Parsing bits
     */
    private interface HeaderInfo {
        /**
         * Header name including its trailing colon; checkAndSet removes exactly this many
         * characters from the line to reach the value.
         */
        String getName();

        /**
         * Receives the value already trimmed of surrounding whitespace and stores it on the
         * operation.
         */
        void setData(RestOperation operation, String value);

        /**
         * A cheap filter that inspects a few fixed character positions; it may pass lines of other
         * headers, so checkAndSet always confirms with a full case-insensitive prefix match before
         * calling setData.
         */
        boolean quickCheck(StringBuilder headerLine);
    }

    /**
     * One constant per header that is mapped onto a RestOperation field or a named additional
     * header. checkAndSet walks values() in declaration order and stops at the first full match,
     * so a line is handled by at most one constant; headers not listed here fall back to the
     * generic path in parseHeaderLine.
     */
    private enum HEADERS implements HeaderInfo {

        ACCEPT {
            private final static String name = "Accept:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setAccept(value);
            }

            // Index 4 is 'p' in Accept but 's' in Access-Control-*, so the CORS headers that share
            // the "Ac" start are rejected before any string comparison.
            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                // if None of ACCEPT, fail, optimizing for normal path.
                if (matchesOneChar(headerLine.charAt(0), 'A', 'a') &&
                        matchesOneChar(headerLine.charAt(1), 'C', 'c') &&
                        matchesOneChar(headerLine.charAt(4), 'P', 'p')) {
                    if (matchesHeaderPrefix(headerLine, name)) {
                        return true;
                    }
                }
                return false;
            }
        },

        /**
         * The Access-Control-* constants share one pattern: 'A','c' at 0-1 and 's' at 4 confirm
         * the Access-Control- prefix, and index 21 picks the variant, the first letter after
         * "Access-Control-Allow-" (H, O, M, C) or, for the shorter names, the 'e' ending Max-Age
         * and the 't' of Request-. Their values are kept as additional headers under the canonical
         * name rather than in dedicated fields.
         */
        ACCESS_CONTROL_ALLOW_HEADERS {
            private final static String name = "Access-Control-Allow-Headers:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.addAdditionalHeader("Access-Control-Allow-Headers", value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesOneChar(headerLine.charAt(0), 'A', 'a') &&
                        matchesOneChar(headerLine.charAt(1), 'C', 'c') &&
                        matchesOneChar(headerLine.charAt(4), 'S', 's') &&
                        matchesOneChar(headerLine.charAt(21), 'H', 'h')) {
                    if (matchesHeaderPrefix(headerLine, name)) {
                        return true;
                    }
                }
                return false;
            }
        },

        ACCESS_CONTROL_ALLOW_ORIGIN {
            private final static String name = "Access-Control-Allow-Origin:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.addAdditionalHeader("Access-Control-Allow-Origin", value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesOneChar(headerLine.charAt(0), 'A', 'a') &&
                        matchesOneChar(headerLine.charAt(1), 'C', 'c') &&
                        matchesOneChar(headerLine.charAt(4), 'S', 's') &&
                        matchesOneChar(headerLine.charAt(21), 'O', 'o')) {
                    if (matchesHeaderPrefix(headerLine, name)) {
                        return true;
                    }
                }
                return false;
            }
        },

        ACCESS_CONTROL_MAX_AGE {
            private final static String name = "Access-Control-Max-Age:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.addAdditionalHeader("Access-Control-Max-Age", value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesOneChar(headerLine.charAt(0), 'A', 'a') &&
                        matchesOneChar(headerLine.charAt(1), 'C', 'c') &&
                        matchesOneChar(headerLine.charAt(4), 'S', 's') &&
                        matchesOneChar(headerLine.charAt(21), 'E', 'e')) {
                    if (matchesHeaderPrefix(headerLine, name)) {
                        return true;
                    }
                }
                return false;
            }
        },

        ACCESS_CONTROL_ALLOW_METHODS {
            private final static String name = "Access-Control-Allow-Methods:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.addAdditionalHeader("Access-Control-Allow-Methods", value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesOneChar(headerLine.charAt(0), 'A', 'a') &&
                        matchesOneChar(headerLine.charAt(1), 'C', 'c') &&
                        matchesOneChar(headerLine.charAt(4), 'S', 's') &&
                        matchesOneChar(headerLine.charAt(21), 'M', 'm')) {
                    if (matchesHeaderPrefix(headerLine, name)) {
                        return true;
                    }
                }
                return false;
            }
        },

        ACCESS_CONTROL_ALLOW_CREDENTIALS {
            private final static String name = "Access-Control-Allow-Credentials:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.addAdditionalHeader("Access-Control-Allow-Credentials", value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesOneChar(headerLine.charAt(0), 'A', 'a') &&
                        matchesOneChar(headerLine.charAt(1), 'C', 'c') &&
                        matchesOneChar(headerLine.charAt(4), 'S', 's') &&
                        matchesOneChar(headerLine.charAt(21), 'C', 'c')) {
                    if (matchesHeaderPrefix(headerLine, name)) {
                        return true;
                    }
                }
                return false;
            }
        },

        ACCESS_CONTROL_REQUEST_HEADERS {
            private final static String name = "Access-Control-Request-Headers:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.addAdditionalHeader("Access-Control-Request-Headers", value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesOneChar(headerLine.charAt(0), 'A', 'a') &&
                        matchesOneChar(headerLine.charAt(1), 'C', 'c') &&
                        matchesOneChar(headerLine.charAt(4), 'S', 's') &&
                        matchesOneChar(headerLine.charAt(21), 'T', 't')) {
                    if (matchesHeaderPrefix(headerLine, name)) {
                        return true;
                    }
                }
                return false;
            }
        },

        /**
         * "Al" at 0-1 separates Allow from Accept and Access-Control-*, which all have 'c' at
         * index 1; the stored value is written back out by buildHttpResponse.
         */
        ALLOW {
            private final static String name = "Allow:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setAllow(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesOneChar(headerLine.charAt(0), 'A', 'a') &&
                        matchesOneChar(headerLine.charAt(1), 'L', 'l') ) {
                    if (matchesHeaderPrefix(headerLine, name)) {
                        return true;
                    }
                }

                return false;
            }
        },

        /**
         * The name comes from RestOperation.BASIC_AUTHORIZATION_HEADER_LOWERCASE, and the text
         * after that name is what setBasicAuthorization receives; 'A','u' at 0-1 keeps this apart
         * from the other A-headers.
         */
        BASIC_AUTH {
            @Override
            public String getName() {
                return RestOperation.BASIC_AUTHORIZATION_HEADER_LOWERCASE;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setBasicAuthorization(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                // if None of First two chars are BASIC_AUTH, fail, optimizing for normal path.
                if (matchesOneChar(headerLine.charAt(0), 'A', 'a') &&
                        matchesOneChar(headerLine.charAt(1), 'U', 'u')) {
                    if (matchesHeaderPrefix(headerLine, getName())) {
                        return true;
                    }
                }
                return false;
            }
        },

        /**
         * quickCheck passes any long-enough line starting with "Co", Connection and Content-*
         * included; those are turned away by checkAndSet's full "Cookie:" prefix test and handled
         * by later constants.
         */
        COOKIE {
            private final static String name = "Cookie:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                // Normalizes the value to end in "; ": "a=1" and "a=1;" both become "a=1; ", while
                // "a=1; " stays as is, before parseCookieJarElements splits it on "; ".
                if (value.endsWith(";")) {
                    //force a space on the end of the header value, this allows the cookie parser a way to exit
                    value = value + (" ");
                }

                if (!value.endsWith("; ")) {
                    value = value + ("; ");
                }
                parseCookieJarElements(
                        operation,
                        value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesOneChar(headerLine.charAt(0), 'C', 'c') &&
                        matchesOneChar(headerLine.charAt(1), 'O', 'o')) {
                    if (headerLine.length() >= RestOperation.COOKIE_HEADER_LENGTH + 2)
                    {
                        return true;
                    }

                }
                return false;
            }
        },

        CONNECTION {
            private final static String name = "Connection:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                // Only the first character of the value is read: anything starting with K/k is
                // keep-alive and anything starting with C/c is close, each clearing the opposite
                // flag; any other value just logs a warning and leaves both flags untouched.
                boolean isKeepAlive = matchesOneChar(value.charAt(0), 'K', 'k');
                if (isKeepAlive) {
                    operation.setConnectionKeepAlive(true);
                    operation.setConnectionClose(false);
                    return;
                }

                boolean closeCxn = matchesOneChar(value.charAt(0), 'C', 'c');
                if (closeCxn) {
                    operation.setConnectionKeepAlive(false);
                    operation.setConnectionClose(true);
                    return;
                }

                LOGGER.warningFmt("Unexpected header.  URI: %s, Header: %s%s",
                        operation.getUri(), getName(), value);
            }

            // Index 3 is 'n' in both Connection and Content-*, so this filter also passes Content
            // lines; checkAndSet's "Connection:" prefix test then rejects them and they continue
            // to the CONTENT_* constants listed after this one.
            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (headerLine.length() >= ("Connection".length() + 2)
                        && matchesOneChar(headerLine.charAt(3), 'N', 'n')) {
                    return true;
                }
                return false;
            }
        },

        CONTENT_LENGTH {
            private final static String name = "Content-Length:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                // The trimmed value must be a decimal int; anything else throws
                // NumberFormatException out of header parsing.
                operation.setContentLength(Integer.parseInt(value.trim()));
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {

                // Indexes 8 and 9 must read "Le", the start of Length right after "Content-".
                if (headerLine.length() >= "Connection".length() + 2
                        && matchesOneChar(headerLine.charAt(CONTENT_LITERAL_LENGTH + 1), 'L', 'l')
                        && matchesOneChar(headerLine.charAt(CONTENT_LITERAL_LENGTH + 2), 'E', 'e')) {
                    return true;
                }
                return false;
            }
        },

        CONTENT_TYPE {
            private final static String name = "Content-Type:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setContentType(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                // Index 8 is 'T' only for Content-Type among the Content-* headers handled here;
                // the next two constants test 'R' and 'D' at the same index.
                if (headerLine.length() >= "Content-Type".length() + 2
                        && matchesOneChar(headerLine.charAt(CONTENT_LITERAL_LENGTH + 1), 'T', 't')) {
                    return true;
                }
                return false;
            }
        },

        CONTENT_RANGE {
            private final static String name = "Content-Range:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setContentRange(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (headerLine.length() >= "Content-Range".length() + 2
                        && matchesOneChar(headerLine.charAt(CONTENT_LITERAL_LENGTH + 1), 'R', 'r')) {
                    return true;
                }
                return false;
            }
        },

        CONTENT_DISPOSITION {
            private final static String name = "Content-Disposition:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setContentDisposition(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (headerLine.length() >= "Content-Disposition".length() + 2
                        && matchesOneChar(headerLine.charAt(CONTENT_LITERAL_LENGTH + 1), 'D', 'd')) {
                    return true;
                }
                return false;
            }
        },

        REFERER {
            private final static String name = "Referer:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setReferer(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                // if the first char doesn't match REFERER, fail, optimizing for normal path.
                if (matchesOneChar(headerLine.charAt(0), 'R', 'r')) {
                    if (matchesHeaderPrefix(headerLine, name)) {
                        return true;
                    }
                }
                return false;
            }
        },

        TRANSFER_ENCODE {
            private final static String name = "Transfer-Encoding:";
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setTransferEncoding(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesOneChar(headerLine.charAt(0), 'T', 't') &&
                        matchesOneChar(headerLine.charAt(1), 'R', 'r')){
                    if (matchesHeaderPrefix(headerLine, name)) {
                        return true;
                    }
                }
                return false;
            }
        },

        /**
         * This constant and the coordination-id and X-Forwarded-For ones have no cheap pre-check:
         * the full case-insensitive prefix comparison is the filter, costing a lowercase copy of
         * the line each time one of them is reached.
         */
        WWW_AUTHENTICATE {
            @Override
            public String getName() {
                return "WWW-Authenticate:";
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setWwwAuthenticate(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesHeaderPrefix(headerLine, getName())) {
                    return true;
                }
                return false;
            }
        },

        X_F5_COORDINATION_ID {
            @Override
            public String getName() {
                return "X-F5-REST-Coordination-Id:";
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setCoordinationId(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesHeaderPrefix(headerLine, getName())) {
                    return true;
                }
                return false;
            }
        },

        X_F5_AUTH_TOKEN {
            @Override
            public String getName() {
                return "X-F5-Auth-Token:";
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setXF5AuthToken(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                // if the third char doesn't match X_F5_AUTH_TOKEN, fail, optimizing for normal path.
                if (matchesOneChar(headerLine.charAt(2), 'F', 'f')) {
                    if (matchesHeaderPrefix(headerLine, getName())) {
                        return true;
                    }
                }
                return false;
            }
        },

        X_F5_FORWARDED_FOR {
            @Override
            public String getName() {
                return "X-Forwarded-For:";
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setXForwardedFor(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                if (matchesHeaderPrefix(headerLine, getName())) {
                    return true;
                }
                return false;
            }
        },

        X_AUTH_TOKEN {
            @Override
            public String getName() {
                return "X-Auth-Token:";
            }

            @Override
            public void setData(RestOperation operation, String value) {
                operation.setXAuthToken(value);
            }

            @Override
            public boolean quickCheck(StringBuilder headerLine) {
                // if the third char doesn't match X_AUTH_TOKEN, fail, optimizing for normal path.
                if (matchesOneChar(headerLine.charAt(2), 'A', 'a')) {
                    if (matchesHeaderPrefix(headerLine, getName())) {
                        return true;
                    }
                }
                return false;
            }
        };

        /*
         * See if the header line content matches the given header type. If so, parse the
         * value and update the rest operation.
         *
         * @param operation operation to update
         * @param headerLine header content to check
         * @return true if the headerLine matches our header name
         */
        public static boolean checkAndSet(RestOperation operation, StringBuilder headerLine) {
            // Example: "content-type: text/plain" is turned away by every earlier constant, passes
            // CONTENT_TYPE's index-8 check, matches "Content-Type:" ignoring case, and setData
            // receives the text after those 13 characters, trimmed to "text/plain". Returns false
            // when no constant matches, leaving the line to the caller.
            for (HEADERS headerName: values()) {
                if (headerName.quickCheck(headerLine)){
                    if (matchesHeaderPrefix(headerLine, headerName.getName())) {
                        headerName.setData(operation, headerLine.substring(headerName.getName().length()).trim());
                        return true;

                    }
                }

            }
            return false;
        }
    }

    /**
     * Exact char comparison against each alternative; callers pass upper- and lowercase forms to
     * get case-insensitive matching at one position.
     */
    static boolean matchesOneChar( char source, char... chars) {
        for (char c: chars) {
            if (source == c)
                return true;
        }
        return false;
    }

    /**
     * Case-insensitive prefix test that lowercases full copies of both strings on every call.
     */
    static boolean matchesHeaderPrefix( StringBuilder sb, String prefix) {
        return sb.toString().toLowerCase().startsWith(prefix.toLowerCase());
    }
    /**
     * Encodes the body of the given operation as bytes, or returns null if there is no body.
     */
    static byte[] decodeBody(RestOperation request) {
        // A string body wins over a binary body and is encoded as UTF-8, with the platform default
        // charset used only if UTF8 were unsupported. Returns null when neither is set, which
        // callers count as a zero-length body.
        byte[] bodyData = null;

        if (request.getBodyAsString() != null) {
            try {
                bodyData = request.getBodyAsString().getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.severe("Couldn't encode in UTF8, falls back to default charset");
                bodyData = request.getBodyAsString().getBytes();
            }
        }
        else if (request.getBinaryBody() != null) {
            bodyData = request.getBinaryBody();
        }

        return bodyData;
    }

    /**
     * Build an HTTP request string for the given operation.
     */
    static String buildRequestHeaders(RestOperation request, int contentLength) {
        String path = request.getUri().getRawPath();
        String query = request.getUri().getRawQuery();
        // An empty or missing path becomes "/", since the request line needs a target; the raw,
        // still percent-encoded path and query are used so nothing is decoded on the way out.
        path = (path != null && !path.isEmpty()) ? path : "/";

        // Reuses the operation's own StringBuilder, cleared first, so building overwrites whatever
        // header text it held, including text left from parsing.
        StringBuilder sb = request.getHeaderSb();
        sb.delete(0, sb.length());

        sb.append(request.getMethod().toString()).append(' ').append(path);
        if (query != null) {
            sb.append('?').append(query);
        }
        sb.append(' ').append(HTTP_PROTOCOL_VERSION).append(CR_LF);

        // Each optional header is written only when its field is non-null, and every
        // caller-supplied value passes through sanitizeHttpHeader, so a CR or LF anywhere aborts
        // building with IllegalArgumentException.
        if (request.getContentType() != null) {
            sb.append("Content-Type")
            .append(HEADER_DELIMITER_PLUS_SPACE)
            .append(sanitizeHttpHeader(request.getContentType()))
            .append(CR_LF);
        }

        if (request.getContentRange() != null) {

            sb.append("Content-Range")
            .append(HEADER_DELIMITER_PLUS_SPACE)
            .append(sanitizeHttpHeader(request.getContentRange()))
            .append(CR_LF);
        }

        if (request.getContentDisposition() != null) {
            sb.append("Content-Disposition")
            .append(HEADER_DELIMITER_PLUS_SPACE)
            .append(sanitizeHttpHeader(request.getContentDisposition()))
            .append(CR_LF);
        }

        // Content-Length is written only for a positive body size; a bodyless request carries no
        // Content-Length header at all.
        if (contentLength > 0) {
            sb.append("Content-Length")
                    .append(HEADER_DELIMITER_PLUS_SPACE)
                    .append(Integer.toString(contentLength))
                    .append(CR_LF);
        }

        String basicAuthValue = request.getBasicAuthorization();
        if (basicAuthValue != null) {
            // The stored value is written after the fixed "Authorization: Basic " text, so only
            // the credentials part belongs in it.
            sb.append("Authorization: Basic ")
            .append(sanitizeHttpHeader(basicAuthValue))
            .append(CR_LF);
        }

        String xF5AuthToken = request.getXF5AuthToken();
        if (xF5AuthToken != null) {
            sb.append("X-F5-Auth-Token")
            .append(HEADER_DELIMITER_PLUS_SPACE)
            .append(sanitizeHttpHeader(xF5AuthToken))
            .append(CR_LF);
        }

        String wwwAuthenticate = request.getWwwAuthenticate();
        if (wwwAuthenticate != null) {
            sb.append("WWW-Authenticate")
            .append(HEADER_DELIMITER_PLUS_SPACE)
            .append(sanitizeHttpHeader(wwwAuthenticate))
            .append(CR_LF);
        }

        String xAuthToken = request.getXAuthToken();
        if (xAuthToken != null) {
            sb.append("X-Auth-Token")
            .append(HEADER_DELIMITER_PLUS_SPACE)
            .append(sanitizeHttpHeader(xAuthToken))
            .append(CR_LF);
        }

        String xForwardedFor = request.getXForwarderdFor();
        if (xForwardedFor != null) {
            sb.append("X-Forwarded-For")
            .append(HEADER_DELIMITER_PLUS_SPACE)
            .append(sanitizeHttpHeader(xForwardedFor))
            .append(CR_LF);
        }

        String refererUriValue = request.getReferer();
        if (refererUriValue != null) {
            sb.append("Referer")
            .append(HEADER_DELIMITER_PLUS_SPACE)
            .append(sanitizeHttpHeader(refererUriValue))
            .append(CR_LF);
        }

        String coordinationId = request.getCoordinationId();
        if (coordinationId != null) {
            sb.append("X-F5-REST-Coordination-Id")
            .append(HEADER_DELIMITER_PLUS_SPACE)
            .append(sanitizeHttpHeader(coordinationId))
            .append(CR_LF);
        }

        sb.append(HTTP_USER_AGENT_HEADER).append(CR_LF);

        if (request.getAccept() == null) {
            sb.append(HTTP_ACCEPT_HEADER).append(CR_LF);
        } else {
            sb.append("Accept")
            .append(HEADER_DELIMITER_PLUS_SPACE)
            .append(sanitizeHttpHeader(request.getAccept()))
            .append(CR_LF);
        }

        sb.append(HTTP_CONNECTION_HEADER).append(CR_LF);

        // URI.getPort returns -1 when no port is given, so ":port" is appended only for an
        // explicit port, e.g. "Host: h:8443" versus "Host: h".
        int port = request.getUri().getPort();
        sb.append(HTTP_HOST_HEADER).append(request.getUri().getHost());
        if (port > 0)
            sb.append(':').append(port);
        sb.append(CR_LF);

        // Extra headers follow the fixed ones; names for which RestOperation.isStandardHeader
        // returns true are skipped, and the rest are written as "name: value" with both parts
        // sanitized.
        if (request.getAdditionalHeaders() != null) {
            for (Map.Entry<String, String> header : request.getAdditionalHeaders().getHeaderMap().entrySet()) {
                if (!RestOperation.isStandardHeader(header.getKey())) {
                    String s = String.format ("%s%s%s",
                            sanitizeHttpHeader(header.getKey()),
                            HEADER_DELIMITER_PLUS_SPACE,
                            header.getValue() == null ? null : sanitizeHttpHeader(header.getValue()));
                    sb.append(s);
                    sb.append(CR_LF);
                }
            }
        }

        // The empty line that ends the header block; the body, if any, follows it directly in the
        // buffer.
        sb.append(CR_LF);
        return sb.toString();
    }

    /**
     * Build the shared buffer of the given operation with an HTTP request.
     */
    static void buildHttpRequest(RestOperation request) {
        // Content length is the encoded body size in bytes, not characters, so a multi-byte UTF-8
        // body is counted by its byte length.
        int contentLength = 0;
        byte[] bodyData = decodeBody(request);

        if (bodyData != null)
            contentLength = bodyData.length;

        String header = buildRequestHeaders(request, contentLength);
        // The header text is turned into bytes with the platform default charset.
        byte[] headerBytes = header.getBytes();
        int neededCapacity = headerBytes.length + contentLength;
        // The buffer is requested for header plus body, then cleared, filled and flipped so
        // position 0 to limit holds exactly the bytes to write.
        ByteBuffer buffer = request.getBuffer(neededCapacity);
        buffer.clear();
        buffer.put(headerBytes);
        if (bodyData != null)
            buffer.put(bodyData, 0, contentLength);
        buffer.flip();
    }

    /**
     * Rejects header values that contain new line or carriage return characters, which would
     * otherwise break the HTTP header block. An IllegalArgumentException is thrown in such situations.
     */
    public static String sanitizeHttpHeader(String header) {
        // Scans every character and returns the same string when none is CR or LF; a null header
        // throws NullPointerException from length().
        for (int i = 0; i < header.length(); i++) {
            if (header.charAt(i) == LF_CHAR || header.charAt(i) == CR_CHAR) {
                throw new IllegalArgumentException("Invalid characters in response header:" + header);
            }
        }

        return header;
    }


    /**
     * Builds the complete response into the operation's buffer: optional headers in a fixed order,
     * formatted into HTTP_RESPONSE_HEADER_FORMAT with the current date, then the body. As with
     * buildHttpRequest, the buffer ends flipped and ready to write.
     */
    static void buildHttpResponse(RestOperation request) {
        int contentLength = 0;
        byte[] bodyData = decodeBody(request);

        if (bodyData != null)
            contentLength = bodyData.length;

        StringBuilder optionalHeadersBuilder = new StringBuilder();
        // Optional headers are collected in this order: Allow, Content-Range, Content-Disposition,
        // WWW-Authenticate, then the extra headers.
        if (request.getAllow() != null) {
            optionalHeadersBuilder.append("Allow").append(HEADER_DELIMITER_PLUS_SPACE).append(sanitizeHttpHeader(request.getAllow())).append(CR_LF);
        }

        if (request.getContentRange() != null) {
            optionalHeadersBuilder.append("Content-Range").append(HEADER_DELIMITER_PLUS_SPACE).append(sanitizeHttpHeader(request.getContentRange())).append(CR_LF);
        }

        if (request.getContentDisposition() != null) {
            optionalHeadersBuilder.append("Content-Disposition").append(HEADER_DELIMITER_PLUS_SPACE).append(sanitizeHttpHeader(request.getContentDisposition())).append(CR_LF);
        }

        if (request.getWwwAuthenticate() != null) {
            optionalHeadersBuilder.append("WWW-Authenticate").append(HEADER_DELIMITER_PLUS_SPACE).append(sanitizeHttpHeader(request.getWwwAuthenticate())).append(CR_LF);
        }

        // Extra headers of both directions are written, request direction first, with
        // serializeForSending appending them to the optional header text.
        if (request.getAdditionalHeaders(RestOperation.Direction.REQUEST) != null) {
            request.getAdditionalHeaders(RestOperation.Direction.REQUEST).serializeForSending(optionalHeadersBuilder);
        }

        if (request.getAdditionalHeaders(RestOperation.Direction.RESPONSE) != null) {
            request.getAdditionalHeaders(RestOperation.Direction.RESPONSE).serializeForSending(optionalHeadersBuilder);
        }

        // Status text comes from HttpStatusCodes for the operation's code, and the Date value from
        // HttpStatusCodes.formatDate of the moment the response is built.
        String headerBlock = String.format(HTTP_RESPONSE_HEADER_FORMAT,
                request.getStatusCode(),
                HttpStatusCodes.getStatusStr(request.getStatusCode()),
                contentLength,
                request.getContentType(),
                optionalHeadersBuilder.toString(),
                HttpStatusCodes.formatDate(new Date()),
                RestRequestSender.class.getName()
                );

        // Sized like the request buffer: header bytes plus body bytes, the header converted with
        // the platform default charset.
        byte[] headerBytes = headerBlock.getBytes();
        int requiredCapacity = headerBytes.length + contentLength;
        ByteBuffer buffer = request.getBuffer(requiredCapacity);
        buffer.clear();
        buffer.put(headerBytes);
        if (bodyData != null)
        {
            buffer.put(bodyData, 0, contentLength);
        }

        buffer.flip();
    }

    /**
     * Builds a path in proper format
     * (<extra "/" before the path, if not existing> + <segment without the extra "/" char after it, if existing>).
     * Also substitutes spaces with %20: so, the path is URL-safe.
     */
    public static String buildUriPath(String... pathSegments) {
        // Example: ("shared", "/cache/", null, "a b") gives "/shared/cache/a%20b": each segment
        // gets one leading slash if it lacks one, loses one trailing slash and has spaces turned
        // into %20, while null and empty segments are skipped. No segments at all give an empty
        // string; no other character is encoded.
        StringBuilder builder = new StringBuilder();

        for (String segment : pathSegments) {
            if ((null == segment) || (segment.length() == 0)) {
                continue;
            }

            // Add a '/' if this doesn't start with one.
            if (!segment.startsWith("/")) {
                builder.append("/");
            }

            // If a string has a space, replace it with %20
            if (segment.contains(" ")) {
                segment = segment.replace(" ", "%20");
            }
            // If this ends with a '/', drop that last character.
            if (segment.endsWith("/")) {
                builder.append(segment.substring(0, segment.length() - 1));
            } else {
                builder.append(segment);
            }
        }

        return builder.toString();
    }

    /**
     * Same as the overload below with port -1, which leaves the port out of the URI.
     */
    public static URI buildUri(String scheme, String hostname, String... pathSegments) {
        return buildUri(scheme, hostname, -1, pathSegments);
    }

    public static URI buildUri(String scheme, String hostname, int port, String... pathSegments) {
        StringBuilder builder = new StringBuilder();

        builder.append(scheme);
        if (!scheme.endsWith("://")) {
            builder.append("://");
        }
        // wrap a bare ipv6 address in brackets
        if ((null != hostname)
                && (!hostname.startsWith("["))
                && (!hostname.endsWith("]"))
                && (IpHelper.checkIsIpV6Address(hostname))) {
            // A hostname that already begins or ends with a bracket is left as is.
            builder.append('[');
            builder.append(hostname);
            builder.append(']');
        } else {
            builder.append(hostname);
        }
        // -1 means no port, matching what URI.getPort returns for a URI without one, so callers
        // can pass getPort() straight through.
        if (port != -1) {
            builder.append(":");
            builder.append(port);
        }

        builder.append(buildUriPath(pathSegments));

        String uriString = builder.toString();
        // Returns null instead of throwing when the assembled text is not a valid URI, after
        // logging it; buildLocalUri turns that null into an exception.
        try {
            URI uri = new URI(uriString);
            return uri;
        } catch (URISyntaxException ex) {
           LOGGER.severe("Couldn't build URI for: " + uriString);
        }

        return null;
    }

    /**
     * Builds an URI in the localhost with <path>
     */
    public static URI buildLocalUri(RestServer server, String... pathSegments) throws URISyntaxException {
        URI uri = buildLocalUriSafe(server, pathSegments);
        if(uri == null) {
            // The null from buildLocalUriSafe becomes a URISyntaxException for callers that want a
            // checked failure.
            throw new URISyntaxException("http", "Could not build a URI.");
        } else {
            return uri;
        }
    }

    public static URI buildLocalUriSafe(RestServer server, String... pathSegments){
        URI uri = null;
        // Always http on localhost at the server's listening port.
        uri = buildUri("http", "localhost", server.getPort(), pathSegments);
        return uri;
    }

    /**
     * Build an authorized URI to localhost for the given service
     */
    public static URI makeAuthorizedLocalUri(URI baseUri, int port) {
        String publicPath = makePublicUri(baseUri).getPath();
        try {
            URI authorizedLocalUri = buildUri("http://", "localhost", port, publicPath);
            if (null == baseUri.getQuery()) {
                return authorizedLocalUri;
            } else {
                return buildUriWithQuery(authorizedLocalUri, baseUri);
            }
        } catch (Exception ex) {
            // Any exception from the steps above is logged and turned into a null result.
            LOGGER.severe("Couldn't make authorized URI for " + publicPath);
            return null;
        }
    }

    /**
     * Extends the given absolute URI with <path>
     */
    public static URI extendUri(URI uri, String... pathSegments) throws URISyntaxException {
        if (pathSegments == null || pathSegments.length == 0) {
            return uri;
        }
        if (uri.getRawQuery() == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(uri.toString());

            if (sb.charAt(sb.length() - 1) == '/') {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(buildUriPath(pathSegments));
            return new URI(sb.toString());
        }

        // With a query, the decoded path plus new segments are rebuilt without the query, and the
        // raw query is re-attached as a single value, which buildUriWithQuery appends verbatim
        // after '?'.
        String[] segments = new String[pathSegments.length + 1];
        segments[0] = uri.getPath();
        for (int i = 1; i < segments.length; i++) {
            segments[i] = pathSegments[i - 1];
        }

        // Scheme, host and port are carried over; user info and fragment are not.
        URI noQueryUri = buildUri(uri.getScheme(), uri.getHost(), uri.getPort(), segments);

        return buildUriWithQuerySafe(noQueryUri, uri.getRawQuery());
    }

    /**
     * Extends the given absolute URI with <path>
     */
    public static URI extendUriSafe(URI uri, String... pathSegments) {
        // On failure the stack trace is logged and the original URI is returned, not null.
        try {
            uri = extendUri(uri, pathSegments);
        } catch (URISyntaxException e) {
            LOGGER.severe(throwableStackToString(e));
        }

        return uri;
    }

    /**
     * Builds an URI using <path> and the filter (an array of query parameters and values)
     */
    public static String buildUriWithQuery(String path, String... values) throws UnsupportedEncodingException {
        if (values == null || values.length == 0) {
            return path;
        }
        char separator = '?';
        if (path.indexOf('?') != -1) {
            separator = '&';
        } else if (path.endsWith("/")) {
            // drop trailing slash, it makes no semantic difference if there are no query parameters.
            path = path.substring(0, path.length() - 1);
        }
        StringBuffer buffer = new StringBuffer(path);
        // A single value is taken as a ready-made query string and appended verbatim, without
        // encoding.
        if (values.length == 1) {
            buffer.append(separator);
            buffer.append(values[0]);
            return buffer.toString();
        }

        // Values are read as key, value pairs; a pair with a null value is skipped entirely, and
        // with an odd count the last key has no partner and is ignored. If every value is null no
        // '?' is added, though a trailing slash was still dropped.
        for (int idx = 0; idx + 1 < values.length; idx += 2) {
            String key = values[idx];
            String value = values[idx + 1];
            if (value == null) {
                continue;
            }
            // URLEncoder escapes '/', ':', '[' and ']', and these four are put back after
            // encoding; every other character it escapes stays escaped.
            value = URLEncoder.encode(value, URL_ENCODING)
                    .replace("%2F", "/")
                    .replace("%3A", ":")
                    .replace("%5B", "[")
                    .replace("%5D", "]");
            buffer.append(separator);
            // After the first written pair the separator is always '&'.
            buffer.append(key).append('=').append(value);
            separator = '&';
        }
        return buffer.toString();
    }

    /**
     * Builds an URI using <path> and the filter (an array of query parameters and values)
     */
    public static URI buildUriWithQuery(URI baseUri, String... values) throws UnsupportedEncodingException, URISyntaxException {
        return new URI(buildUriWithQuery(baseUri.toString(), values));
    }

    /**
     * Builds an URI using <path> and the filter (an array of query parameters and values)
     */
    public static URI buildUriWithQuerySafe(URI baseUri, String... values) {
        // Returns null when encoding or URI parsing fails, after logging the stack trace.
        URI uri = null;
        try {
            uri = new URI(buildUriWithQuery(baseUri.toString(), values));
        } catch (UnsupportedEncodingException e) {
            LOGGER.severe(throwableStackToString(e));
        } catch (URISyntaxException e) {
            LOGGER.severe(throwableStackToString(e));
        }

        return uri;
    }

    /**
     * Builds an URI using originalUri as a base and the map of query parameters to add.
     */
    public static URI buildUriWithQuerySafe(URI originalUri, Map<String, String> parameters) {
        // Rebuilds scheme, host, port and decoded path only, so any query already on originalUri
        // is dropped and replaced by the map's entries.
        URI baseUri = buildUri(originalUri.getScheme(), originalUri.getHost(),
                               originalUri.getPort(), originalUri.getPath());
        if (parameters.size() == 0) {
            return baseUri;
        }

        // Pairs are listed in the map's iteration order, and entries with null values are skipped
        // by the pair loop.
        ArrayList<String> parameterList = new ArrayList<String>();
        for ( String key : parameters.keySet()) {
            parameterList.add(key);
            parameterList.add(parameters.get(key));
        }
        return buildUriWithQuerySafe(baseUri, parameterList.toArray(new String[parameterList.size()]));
    }

    /**
     * Adds a query to the given absolute URI
     */
    public static URI buildUriWithQuery(URI baseUri, URI queryUri) {
        // Requires a query-free base and a query-carrying source, throwing
        // IllegalArgumentException otherwise.
        if (baseUri.getQuery() != null) {
            throw new IllegalArgumentException("baseUri");
        }

        if (queryUri.getQuery() == null) {
            throw new IllegalArgumentException("queryUri");
        }

        URI combinedUri = null;
        try {
            // The source's raw query is appended unchanged, so its existing encoding is kept; a
            // syntax failure is logged and yields null.
            combinedUri = new URI(baseUri.toString() + '?' + queryUri.getRawQuery());
            return combinedUri;
        } catch (URISyntaxException e) {
            LOGGER.severe(throwableStackToString(e));
        }

        return null;
    }

    /**
     * Build the URI to be used to query the config index worker.
     * The given URI is appended with the OData parameters passed in.
     *
     * @param configWorkerURI Base URI needed to be inflated.
     * @param filter String filter
     * @param top Top filter
     * @param skip Skip filter
     * @param select Select filter
     * @param orderBy Order by filter
     * @return URI
     * @throws Exception
     */
    public static URI buildConfigIndexQueryURI(URI configWorkerURI,
                                               String filter,
                                               int top,
                                               int skip,
                                               String select,
                                               String orderBy) throws Exception
    {
        // build the URI with passed in parameters.
        return buildUriWithQuery(configWorkerURI,
                                 ODATA_FILTER_FIELD, filter,
                                 ODATA_TOP_FIELD, String.valueOf(top),
                                 ODATA_SKIP_FIELD, String.valueOf(skip),
                                 ODATA_SELECT_FIELD, select,
                                 ODATA_ORDERBY_FIELD, orderBy
                                 );
    }

    /**
     * Builds the config index worker uri for querying based on source object.
     *
     * @param configIndexWorker Base config index worker uri.
     * @param referenceKind reference kind of the source object
     * @param referenceLink reference link of the source object
     * @param referenceMethod reference method name
     * @param top the maximum number of references to return
     * @return return the queryUri.
     * @throws Exception
     */
    public static URI buildConfigIndexReferenceQuery(URI configIndexWorker,
                                String referenceKind,
                                URI referenceLink,
                                String referenceMethod,
                                int top) throws Exception {
        // Null kind or method values are dropped by the pair loop; referenceLink must be non-null
        // since toString is called on it, and its text is URL-encoded with '/' and ':' restored.
        return buildUriWithQuery(configIndexWorker,
                                 REFERENCE_KIND_PARAMETER, referenceKind,
                                 REFERENCE_LINK_PARAMETER, referenceLink.toString(),
                                 REFERENCE_METHOD_PARAMETER, referenceMethod,
                                 ODATA_TOP_FIELD, String.valueOf(top));
    }

    /**
     * Builds the config index worker uri for querying based on source object.
     *
     * @param configIndexWorker Base config index worker uri.
     * @param referenceKind reference kind of the source object
     * @param referenceLink reference link of the source object
     * @param referenceMethod reference method name
     * @param referenceDepth the maximum number of levels to traverse
     * @param top the maximum number of references to return
     * @return return the queryUri.
     * @throws Exception
     */
    public static URI buildConfigIndexReferenceQuery(URI configIndexWorker,
                                String referenceKind,
                                URI referenceLink,
                                String referenceMethod,
                                int referenceDepth,
                                int top) throws Exception {
        // Same as the overload above, with referenceDepth added before $top.
        return buildUriWithQuery(configIndexWorker,
                                 REFERENCE_KIND_PARAMETER, referenceKind,
                                 REFERENCE_LINK_PARAMETER, referenceLink.toString(),
                                 REFERENCE_METHOD_PARAMETER, referenceMethod,
                                 REFERENCE_DEPTH_PARAMETER, String.valueOf(referenceDepth),
                                 ODATA_TOP_FIELD, String.valueOf(top));
    }

    /**
     * Builds the group resolver worker uri to query the reference uri from resolver's left side.
     * The reference uri would have the format of groupResolverUri?$filter&$expand(optional).
     * $filter would put groupName as filter,  $expand would expand the references
     * from resolver.
     *
     * @param groupResolverURI Base URI.
     * @param groupName the group name to filter for
     * @param isExpandRequired indicate whether the $expand is needed for groupResolverURI
     * @return return the queryUri.
     * @throws Exception
     */
    public static URI buildGroupResolverQueryURI(URI groupResolverURI,
                                                               String groupName,
                                                               boolean isExpandRequired) throws Exception {
        // Example: group "g1" without expand gives "?$filter=groupName+eq+g1"; with expand,
        // "&$expand=references" follows.
        URI queryUri;
        if (!isExpandRequired) {
            queryUri = buildUriWithQuery(groupResolverURI,
                                         ODATA_FILTER_FIELD, "groupName eq " + groupName);
        }
        else {
            queryUri = buildUriWithQuery(groupResolverURI,
                                         ODATA_FILTER_FIELD, "groupName eq " + groupName,
                                         ODATA_EXPAND_FIELD, "references");
        }
        return queryUri;
    }

    /**
     * Reads headers from buffer, and sets up the given RestOperation accordingly. Assumes the body
     * of the request can fit after the header, growing the operation's buffer if it doesn't.
     *
     * Does not run the completion handler or process header data.
     *
     * @param operation Operation to use for the buffer and to store access info in
     * @param isResponse Whether the given operation is a response
     * @param buffer Shared buffer. This must be the buffer accessed by operation.getBuffer().
     * @return Number of header bytes read, or 0 if the end of the headers was not found.
     * @throws Exception
     */
    static int parseHttpHeaders(RestOperation operation, boolean isResponse, ByteBuffer buffer) throws Exception {

        // Entry contract: the buffer is still in write mode with position at the end of the bytes
        // read so far, so position is the byte count taken before flip. The header StringBuilder
        // holds one line at a time.
        StringBuilder sb = operation.getHeaderSb();
        int bytesRead = buffer.position();

        // flip makes the read bytes [0, bytesRead) readable from position 0.
        buffer.flip();
        boolean isCrDetected = false;
        boolean isLfDetected = false;

        boolean isFirstHeader = true;
        int crLfCount = 0;
        sb.delete(0, sb.length());
        while (buffer.position() < buffer.limit()) {
            // Each byte becomes one char, so header text is handled as single-byte characters.
            byte c = buffer.get();
            sb.append((char) c);

            // CR then LF ends a line and bumps crLfCount, while any other byte resets it, so the
            // count reaches 2 only at the empty line after the last header ("...\r\n\r\n"). That
            // empty line is never passed to parseHeaderLine.
            if (c == CR_CHAR) {
                isCrDetected = true;
            }
            else if (c == LF_CHAR) {
                isLfDetected = true;
                if (isCrDetected && isLfDetected && ++crLfCount == 2) {
                    //Allow reading of the body to work correctly in subsequent operations such as get content type to process the body
                    break;
                }

                // A line, CRLF included, is parsed as soon as its LF arrives; the first one is the
                // request or status line.
                parseHeaderLine(operation, sb, isResponse, isFirstHeader);
                sb.delete(0, sb.length());
                isFirstHeader = false;
            }
            else {
                isCrDetected = false;
                isLfDetected = false;
                crLfCount = 0;
            }

            // The check is per line, since the builder was just cleared for each new line.
            if (sb.length() > MAX_HEADER_LENGTH) {
                throw new IllegalArgumentException("HTTP headers too long!");
            }
        }

        // Position now points just past the empty line, i.e. it is the header size in bytes; it is
        // stored even when the end of the headers was not found.
        int httpHeaderByteCount = buffer.position();
        operation.setHttpHeaderByteCount(httpHeaderByteCount);
        // Without the empty line the headers are incomplete, and 0 reports that to the caller.
        if (crLfCount != 2) {
            return 0;
        }

        boolean isChunkedTransfer = ChunkedTransferParser.isChunkedTransfer(operation);

        // Chunked bodies, and unknown-length bodies that already have bytes past the headers, skip
        // the size-based framing below; handleAsyncReadCompleted sizes their buffer itself.
        if (isChunkedTransfer || (operation.isContentLengthUnknown() && bytesRead > httpHeaderByteCount)) {
            // return control to caller with position set to the end of what was read so far.
            buffer.position(bytesRead);
            return httpHeaderByteCount;
        }

        // Worked example: 200 header bytes, Content-Length 1000, 500 bytes read, capacity 4096.
        // The expected total is 1200, so the last branch sets position 500 and the final limit
        // 1200, leaving room for exactly the 700 missing bytes. Had all 1200 arrived, position and
        // limit would both be 1200, hasRemaining false, and the read loop would end.
        int expectedBodyByteCount = (int) (operation.isContentLengthUnknown() ? 0 : operation.getContentLength());
        int totalExpectedByteCount = expectedBodyByteCount + httpHeaderByteCount;
        if (bytesRead == totalExpectedByteCount) {
            // we've read the whole body
            buffer.position(buffer.limit());
        }
        else if (buffer.capacity() < totalExpectedByteCount) {
            // There is not enough capacity left in the buffer to read this message
            // Create a new buffer to replace the current one and copy in contents of this buffer.

            ByteBuffer newBuffer = operation.getBuffer(totalExpectedByteCount);
            // Make sure the position is zero when we copy in from this read buffer
            buffer.position(0);
            // Make sure the limit is the end of the bytes we have read so far.
            buffer.limit(bytesRead);
            // Copy in the data that's been read so far.
            newBuffer.put(buffer);
            // Set the rest of the loop to do computations on behalf of the new buffer
            buffer = newBuffer;
            // position() is now at the end of what we read and where the loop is about to read more.
        }
        else {
            // position() is used to read the next round of data.
            buffer.position(bytesRead);
        }
        // Capping the limit at the expected total keeps the next channel read from taking bytes
        // beyond this message.
        buffer.limit(totalExpectedByteCount);
        return httpHeaderByteCount;
    }

    /**
     * Lines shorter than 4 characters are ignored, except that a short first line is an invalid
     * request or status line and throws.
     */
    static void parseHeaderLine(
            RestOperation operation, StringBuilder headerLine,
            boolean isResponse, boolean isFirstHeader) throws IOException, URISyntaxException {
        // If the line isn't long enough to be a valid HTTP header, exit.
        int minimumHeaderLength = "\r\n\r\n".length();
        if (headerLine == null || headerLine.length() < minimumHeaderLength) {
            if (isFirstHeader) {
                throw new IOException( "Invalid header");
            }
            return;
        }

        // OFF's intValue is Integer.MAX_VALUE, so tracing is skipped by default; at FINER (400) or
        // lower every line, the first included, is appended to the operation's trace.
        if (RestHelper.getOperationTracingLevel().intValue() <= Level.FINER.intValue()) {
            operation.appendResponseHeaderTrace(headerLine.toString());
        }

        if (isFirstHeader) {
            // Do special handling for the first header, which is either the method or the status
            // code
            parseFirstHeaderLine(operation, headerLine, isResponse);
            return;
        }

        //
        // Otherwise, parse the just the headers.
        //
        headerLine.delete(headerLine.length() - 2, headerLine.length());
        // With its CRLF removed on the line above, the header is first offered to the known
        // HEADERS constants; a match is stored on its field and nothing more is done.
        if (HEADERS.checkAndSet(operation, headerLine)) {
            return;
        }

        // If we get to this point, this is a header that outside the set we already
        // care about; if it looks like an HTTP header, we keep it in the additionalHeaders
        // list in case we need to echo it when sending replies to the HTTP client.
        int index = headerLine.indexOf(HEADER_DELIMITER);
        // Unknown headers need a colon after at least two name characters and at least two
        // characters after it. The value starts two characters past the colon, which assumes a
        // single space, e.g. "X-Trace: abc" stores key "X-Trace" and value "abc"; names
        // RestOperation.isStandardHeader accepts are not stored.
        if (index > 1 && index < headerLine.length() - 2) {
            String key = headerLine.substring(0, index);
            if (!RestOperation.isStandardHeader(key)) {
                operation.addAdditionalHeader(headerLine.substring(0, index), headerLine.substring(index + 2));
            }
        }
    }

    /**
     * Parses the first header as a special case and sets the appropriate status code/method data in
     * the given request or response.
     *
     * @param operation Operation to update
     * @param headerLine Header content of the first line
     * @param isResponse Whether the given operation is a response
     */
    protected static void parseFirstHeaderLine(RestOperation operation, StringBuilder headerLine, boolean isResponse) throws IOException, URISyntaxException {
        // Requests go to the request-line parser. Responses read the status code from the three
        // characters after "HTTP/1.1 ", so "HTTP/1.1 404 Not Found" gives 404; only the length of
        // the version text is relied on, not its content.
        if (!isResponse) {
            parseRequestMethodAndPathString(operation, headerLine);
            return;
        }

        final int statusCode;
        try {
            String statusCodeStringFragment = headerLine.substring(HTTP_PROTOCOL_VERSION.length() + 1);
            statusCodeStringFragment = statusCodeStringFragment.substring(0, 3);
            // Any failure here, such as a short line or non-digits, becomes an IOException naming
            // the URI and the line.
            statusCode = Integer.parseInt(statusCodeStringFragment.trim());
        } catch (Exception nfe) {
            throw new IOException(String.format("invalid response from %s: %s",
                    operation.getUri(),
                    headerLine));
        }

        operation.setStatusCode(statusCode);

        // Any status of 400 or above clears the operation's remaining retries.
        if (statusCode >= 400) {
            operation.clearRetriesRemaining();
        }
    }

    /**
     * Parse parameters specified in the source URI under the specified RestOperation (e.g. Request or Response)
     * @param requestOrResponse   to which the query parameters are parsed
     * @param targetUri from which query parameters are parsed
     * @return true if params found in the target sourceUri, false otherwise.
     */
    static boolean parseUriParameters(RestOperation requestOrResponse, URI targetUri) {
        // Only a non-empty raw query is parsed; pairs are split on '&' and percent-decoded into
        // the operation's parameter map.
        if (targetUri.getRawQuery() != null && !targetUri.getRawQuery().isEmpty()) {
            parseRequestKeyValuePairs(
                targetUri.getRawQuery(),
                requestOrResponse.getParameters(),
                "&");
            // Reports whether the map is non-empty afterwards, so entries it already held also
            // count.
            return requestOrResponse.getParameters().size() > 0;
        }

        return false;
    }

    /**
     * Parse cookies specified in HTTP header value under a RestOperation (e.g. a Request)
     * @param requestOrResponse   to which the cookies are parsed
     * @param cookieJar String containing the cookie in form of A=B; C=D;
     */
    static void parseCookieJarElements(RestOperation requestOrResponse, String cookieJar) {
        // Parses into the operation's existing cookie map and sets that same map back, so cookies
        // from several Cookie lines accumulate and a repeated name keeps the latest value.
        Map<String, String> cookies = requestOrResponse.getCookies();
        parseRequestKeyValuePairs(cookieJar, cookies, "; ");

        // set the cookies.
        requestOrResponse.setCookies(cookies);
    }

    /**
     * Parse a list of key=value pair parameters into the provided map. Used for parsing both URI
     * parameters and Cookies but can be generally used with arbitrary length String for target
     *
     * @param target The List of multiple key value pairs
     * @param map The map to add the key value pairs to.
     * @param separator The separator between key value pairs. Will be "&" for URI parameters and "; "
     *        (with space) for cookies
     */
    public static void parseRequestKeyValuePairs(String target, Map<String, String> map, String separator) {
        // Walks the string one separator at a time. Example with "&": "a=1&b=x%20y&c&=z&d=" stores
        // a=1, b="x y" and d with an empty value; "c" has no '=' and "=z" has an empty key, so
        // both are skipped.
        int len = separator.length();
        String remainder = null;
        for (String nvp = target; nvp != null; nvp = remainder) {
            remainder = null;
            // split the nvp on the separator. if there are more nvp's, grab the next one from
            // remainder and clip the nvp down to the current substring.
            int idx = nvp.indexOf(separator);
            if (idx >= 0) {
                // The remainder after the separator becomes the next loop input; a trailing
                // separator leaves an empty remainder, which adds nothing and ends the loop.
                remainder = nvp.substring(idx + len);
                nvp = nvp.substring(0, idx);
            }

            // if the nvp is an = value paring (non trivial) then decode and add it into the map
            idx = nvp.indexOf('=');
            if (idx > 0) {
                try {
                    // URLDecoder also turns '+' into a space; a malformed escape throws
                    // IllegalArgumentException, which is logged at FINE and skips only that pair.
                    String key = URLDecoder.decode(nvp.substring(0, idx), "UTF-8");
                    String value = URLDecoder.decode(nvp.substring(idx + 1), "UTF-8");
                    setKeyValuePair(map, key, value);
                } catch (Exception exception) {
                    LOGGER.fine(exception.toString());
                }
            }
        }
    }

    /**
     * Set a value into a map, synchronizing on it.
     *
     * Removes if a value is null, overwrites existing value if its there.
     *
     * @param map Map to set on
     * @param key Key to set
     * @param value Value to set, null to remove
     */
    public static void setKeyValuePair(Map<String, String> map, String key, String value) {
        // Locks the map object itself, so this excludes only other code that synchronizes on the
        // same map. A null value removes the key; otherwise the latest value replaces any earlier
        // one.
        synchronized (map) {
            if (value == null) {
                map.remove(key);
                return;
            }
            map.put(key, value);
        }
    }

    /**
     * Parses the request line and sets the method and URI of the operation.
     *
     * Looks like GET /shared/service/path HTTP/1.1
     *  or POST /shared/service/path HTTP/1.1
     *  etc.
     *
     * @param operation Operation to update
     * @param methodAndPathString The request line
     * @throws IOException
     * @throws URISyntaxException
     */
    private static void parseRequestMethodAndPathString(RestOperation operation, StringBuilder methodAndPathString)
            throws IOException, URISyntaxException {

        // Only the first one or two characters select the method and the rest of the method word
        // is not compared; firstWhiteSpaceIndex is the method's length, where the separating space
        // should be. Example: "POST /a?b=1 HTTP/1.1" gives POST, index 4, target "/a?b=1" ending
        // at the space at index 11, and the version read from index 12.
        char firstChar = methodAndPathString.charAt(0);
        if (firstChar != 'G' &&
            firstChar != 'P' &&
            firstChar != 'D' &&
            firstChar != 'O') {
            throw new IOException("Invalid HTTP header line");
        }

        // Pull out the protocol method.
        int firstWhiteSpaceIndex = 0;
        if (firstChar == 'G') {
            operation.setMethod(RestOperation.RestMethod.GET);
            firstWhiteSpaceIndex = 3;
        } else if (firstChar == 'D') {
            operation.setMethod(RestOperation.RestMethod.DELETE);
            firstWhiteSpaceIndex = 6;
        } else if (firstChar == 'O') {
            operation.setMethod(RestOperation.RestMethod.OPTIONS);
            firstWhiteSpaceIndex = 7;
        } else { // 'P'
            char secondChar = methodAndPathString.charAt(1);
            // The second letter A, O or U separates PATCH, POST and PUT; any other P-method is
            // rejected.
            if (secondChar == 'A') {
                operation.setMethod(RestOperation.RestMethod.PATCH);
                firstWhiteSpaceIndex = 5;
            } else if (secondChar == 'O') {
                operation.setMethod(RestOperation.RestMethod.POST);
                firstWhiteSpaceIndex = 4;

            } else if (secondChar == 'U') {
                operation.setMethod(RestOperation.RestMethod.PUT);
                firstWhiteSpaceIndex = 3;

            } else {
                throw new IOException("Unsupported method");
            }
        }

        // Make sure there is something after the method.
        if (firstWhiteSpaceIndex + 1 > methodAndPathString.length()) {
            throw new IOException("Invalid header");
        }

        // Pull out the contents of the URI by hand, up to the next whitespace delimiter.
        int secondWhiteSpaceIndex = firstWhiteSpaceIndex + 1;
        // If no further space is found, secondWhiteSpaceIndex stays at firstWhiteSpaceIndex + 1
        // and the target comes out empty.
        for (int i = firstWhiteSpaceIndex + 1; i < methodAndPathString.length(); i++) {
            if (methodAndPathString.charAt(i) == ' ') {
                secondWhiteSpaceIndex = i;
                break;
            }
        }

        String uriPathAndQuery =
                methodAndPathString.substring(firstWhiteSpaceIndex + 1, secondWhiteSpaceIndex);

        // build a local URI out of the raw HTTP request path.
        int localPort = operation.getConnection().getPort();
        URI targetUri = new URI(String.format("%s%s:%d%s", "http://",
                "localhost", localPort, uriPathAndQuery));

        operation.setUri(targetUri);

        // Make sure the request has a valid version of HTTP
        if (!stringBuilderStartsWith(methodAndPathString, secondWhiteSpaceIndex + 1, HTTP_PROTOCOL_VERSION)
                && !stringBuilderStartsWith(methodAndPathString, secondWhiteSpaceIndex + 1, HTTP_ACCEPTABLE_PROTOCOL_VERSION)) {
            throw new IOException("Invalid HTTP protocol");
        }
    }

    /**
     * If the 'small' string appears at the source offset in the big string.
     * @param source String to read.
     * @param offset Where the string might start.
     * @param small String to check against.
     * @return
     */
    private static boolean stringBuilderStartsWith(StringBuilder source, int offset, String small) {
        // Compares small.length() characters starting at offset; source must hold at least offset
        // + small.length() characters.
        int po = 0;
        int to = offset;
        int pc = small.length();
        while (--pc >= 0) {
            if (source.charAt(to++) != small.charAt(po++)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asynchronously read from the operation's connection, determine how many bytes to read if
     * possible, and call read again if the given total isn't expected total.
     *
     * @param operation Operation to read from the connection of and giving the expected total /
     *        header length.
     * @param completion Completion handler to call when there isn't any more to read
     * @param bytesReadRunningTotal Total number of bytes so far read
     */
    public static void read(
            RestOperation operation,
            final CompletionHandler<Integer, Void> completion,
            final long bytesReadRunningTotal) {

        // Each missing prerequisite fails the completion immediately instead of throwing, so the
        // caller hears back only through the handler.
        if (operation == null) {
            IllegalArgumentException nullOpEx = new IllegalArgumentException("operation is null");
            LOGGER.severe(throwableStackToString(nullOpEx));
            completion.failed(nullOpEx, null);
            return;
        }

        if (operation.getBuffer() == null) {
            IllegalArgumentException nullBufEx = new IllegalArgumentException("operation.getBuffer() is null");
            LOGGER.severe(throwableStackToString(nullBufEx));
            completion.failed(nullBufEx, null);
            return;
        }

        if (operation.getConnection() == null) {
            IllegalArgumentException nullCxnEx = new IllegalArgumentException("operation.getConnection() is null");
            LOGGER.severe(throwableStackToString(nullCxnEx));
            completion.failed(nullCxnEx, null);
            return;
        }

        if (operation.getConnection().getChannel() == null) {
            IllegalArgumentException nullChannelEx = new IllegalArgumentException("operation.getConnection().getChannel() is null");
            LOGGER.severe(throwableStackToString(nullChannelEx));
            completion.failed(nullChannelEx, null);
            return;
        }

        final Connection connection = operation.getConnection();
        final ByteBuffer buffer = operation.getBuffer();
        final AsynchronousSocketChannelInterface channel = connection.getChannel();

        // The channel read fills the operation's buffer from its current position up to its limit;
        // parseHttpHeaders and the chunked and unknown-length branches set that window before each
        // further read. Success goes to handleAsyncReadCompleted, which may call read again, so
        // one call drives the whole message.
        try {
            channel.read(buffer, operation,
                    new CompletionHandler<Integer, RestOperation>() {

                        @Override
                        public void completed(Integer bytesRead, RestOperation attachment) {
                            handleAsyncReadCompleted(operation, completion, bytesRead, bytesReadRunningTotal);
                        }

                        @Override
                        public void failed(Throwable e, RestOperation attachment) {
                            failAndLogSocketFailure(operation, e, completion);
                        }
                    });
        } catch (Throwable e) {
            // Broad catch because .read may propagate errors or may complete handler

            failAndLogSocketFailure(operation, e, completion);
        }
    }

    /**
     * Read completed handler. Evaluate if reading is done and if not recursively call read to read more.
     *
     * @param operation Operation to process
     * @param completion Completion handler to notify when there are bytes available or there is an error
     * @param bytesInThisRead Number of bytes read in the last call to read
     * @param bytesReadRunningTotal The total number of bytes read before this read
     */
    private static void handleAsyncReadCompleted(
            RestOperation operation,
            CompletionHandler<Integer, Void> completion,
            Integer bytesInThisRead,
            long bytesReadRunningTotal) {

        // After each read this either finishes on a zero or end-of-stream result, parses the
        // headers once, grows the buffer for chunked or unknown-length bodies, completes when a
        // known-length buffer is full, or reads again with the updated running total.
        Connection connection = operation.getConnection();
        ByteBuffer buffer = operation.getBuffer();
        AsynchronousSocketChannelInterface channel = connection.getChannel();

        try {

            // For a non-chunked body of unknown length, a zero-byte read is taken as the end:
            // content length becomes bytes read minus header bytes, e.g. 1500 read with 300 header
            // bytes gives 1200. In every other case the read fails with the buffer state in the
            // message.
            if (bytesInThisRead == 0) {
                boolean chunked = ChunkedTransferParser.isChunkedTransfer(operation);
                // If this is a response where we didn't know the total number of bytes to read, we're done
                if (operation.isContentLengthUnknown() && !chunked) {
                    // Set the content length so the result will have it.
                    operation.setContentLength(bytesReadRunningTotal - operation.getHttpHeaderByteCount());
                    handleAllReadsFinished(operation, completion);
                    return;
                }

                // This will happen if the buffer didn't have any more space, but there's
                // something to read.
                String msg = String.format("Zero bytes read on %s to %s after %d read.  This happens when there are bytes to read but nowhere to put them.  Buffer pos: %d lim: %d cap: %d contentLength: %d chunked: %s", channel.toString(), operation.getUri(), bytesReadRunningTotal, buffer.position(), buffer.limit(), buffer.capacity(), operation.getContentLength(), chunked);
                completion.failed(new IOException(msg), null);
                return;
            }

            // End of stream completes only an unknown-length, non-chunked body, whose end is
            // marked by the connection closing; for any other message the stream ended early and
            // the read fails with the header, body and buffer sizes in the message.
            if (bytesInThisRead == -1) {

                boolean chunked = ChunkedTransferParser.isChunkedTransfer(operation);
                // If this is a response where we didn't know the total number of bytes to read, and we're
                // done, mark it as done.
                // Set the content length so the result will have it.
                if (operation.isContentLengthUnknown() && !chunked) {
                    operation.setContentLength(bytesReadRunningTotal - operation.getHttpHeaderByteCount());
                    handleAllReadsFinished(operation, completion);
                    return;
                }

                String msg = String.format("End of stream on %s to %s after %d read.  Req hdr: %d body: %d.  Buffer pos: %d lim: %d cap: %d contentLength: %d chunked: %s", channel.toString(), operation.getUri(), bytesReadRunningTotal, operation.getHttpHeaderByteCount(), operation.getContentLength(), buffer.position(), buffer.limit(), buffer.capacity(), operation.getContentLength(), chunked);
                completion.failed(new IOException(msg), null);
                return;
            }

            // It's been read, add that amount to the running total in this buffer.
            long bytesReadTotal = bytesReadRunningTotal + bytesInThisRead;

            // If we haven't evaluated the HTTP headers, read them.
            int headerByteCount = operation.getHttpHeaderByteCount();
            // A header byte count of 0 means the headers have not been parsed yet, so they are
            // parsed once, on the first read that gets here.
            if (headerByteCount == 0) {
                headerByteCount = parseHttpHeaders(operation, operation.isResponse(), buffer);
            }

            // The end of the HTTP headers was not found; fail the read.
            if (headerByteCount == 0) {
                // If the empty line ending the headers was not in the bytes read so far, the read
                // fails here rather than waiting for more.
                completion.failed(new IOException("No header bytes on " + channel.toString()), null);
                return;
            }

            // Check if there is any more to read, or process in memory and return.
            if (ChunkedTransferParser.isChunkedTransfer(operation)) {
                // flip in preparation for decode
                buffer.limit(buffer.position());
                // set position to start of message.
                buffer.position(headerByteCount);

                // parse returns the size of the chunk it stopped at; 0 means the terminating chunk
                // is already in the buffer.
                int chunkSize = ChunkedTransferParser.parse(buffer);

                if (chunkSize == 0) {
                    // The body length is everything between the headers and the end of the data
                    // read.
                    operation.setContentLength(buffer.limit() - headerByteCount);
                } else {
                    // we haven't read to the last chunk, make sure we have space for the rest of the request.
                    // we need at least the chunk size + 2 bytes for trailing CRLF to this chunk
                    int limit = buffer.limit() + Math.max(chunkSize + 2, buffer.limit());
                    // The new limit adds the larger of the pending chunk plus its CRLF and the
                    // current limit. Example: limit 1000 with a 4000-byte chunk pending gives 1000
                    // + 4002 = 5002; with a 100-byte chunk it gives 2000, so the buffer at least
                    // doubles.
                    ChunkedTransferParser.expandBuffer(operation, buffer, limit);
                }
            }
            else if (operation.isContentLengthUnknown() && (bytesReadTotal > headerByteCount)) {
                // this happens when the client doesn't pass in Content-Length when POSTing
                if (bytesReadTotal == buffer.capacity()) {
                    // buffer is full, expand
                    int limit = 2 * buffer.capacity();
                    // A full buffer of unknown-length data doubles its capacity, e.g. 8192 to
                    // 16384; the window below is then reopened from the end of the data up to
                    // capacity.
                    ChunkedTransferParser.expandBuffer(operation, buffer, limit);
                }

                // make room to read more into the buffer
                buffer.limit(buffer.capacity());
                // set the position to be after the number of bytes read
                buffer.position((int) (bytesReadTotal));
            }

            // For a known length, parseHttpHeaders capped the limit at header plus body, so no
            // remaining space means the whole message has arrived.
            if (!operation.isContentLengthUnknown()) {
                // Fetched again because parseHttpHeaders may have swapped in a larger buffer,
                // which the local variable above does not see.
                ByteBuffer refreshedBuffer = operation.getBuffer();
                if (!refreshedBuffer.hasRemaining()) {
                    // We've read enough to read the HTTP request, return control to caller
                    // Caller will set the buffer to process the message body
                    handleAllReadsFinished(operation, completion);
                    return;
                }
            }
            //
            // recursively call read
            //   - maybe the header bytes were in one read and the body in a second.
            read(operation, completion, bytesReadTotal);

        } catch (Exception e) {
            failAndLogSocketFailure(operation, e, completion);
        }
    }

    /**
     * At the end of the reads, set the operation's state in the buffer.
     *
     * Used both for requests, where the buffer is pushed to the filter state for handling, and for
     * the end of responses, where the operation is also returned to the caller via completion.
     *
     * @param operation Operation to set parameters on
     * @param completion Completion handler to call once we've determined what has been read
     */
    private static void handleAllReadsFinished(RestOperation operation, CompletionHandler<Integer, Void> completion) {

        // Frames the body: position at the first body byte and limit at header plus content
        // length, e.g. 200 + 1000 gives position 200 and limit 1200, and the completion receives
        // 1200, the whole message size.
        int limit = operation.getHttpHeaderByteCount() + (int) operation.getContentLength();
        ByteBuffer buffer = operation.getBuffer();
        buffer.limit(limit);
        buffer.position(operation.getHttpHeaderByteCount());

        completion.completed(limit, null);
    }

    /**
     * Iterate through all pending operations and fail the operation if it's life expectancy has
     * expired.
     *
     * @param pendingOperations List of operations to check the expiration of
     */
    static void checkAndFailExpiredOperations(Collection<RestOperation> pendingOperations) {

        // Uses the wall-clock millisecond time, the same clock the expiration dates are compared
        // on.
        Date now = new Date(RestHelper.getCurrentTimeInMillis());

        List<RestOperation> expiredOps = null;

       // Expired operations are collected while holding the collection's lock but failed outside
       // it, so their completion handlers never run under that lock.
       synchronized (pendingOperations) {
            for (RestOperation request : pendingOperations) {
                Date expiration = request.getExpiration();
                if (expiration == null) {
                    continue;
                }

                // An expiration equal to now counts as expired, since only dates strictly after
                // now are skipped; operations without an expiration never expire here.
                if (!expiration.after(now)) {
                    if (expiredOps == null) {
                        expiredOps = new ArrayList<>();
                    }

                    expiredOps.add(request);
                }
            }
        }

        if (expiredOps == null) {
            return;
        }

        scheduleOperationCancel(expiredOps);
    }

    /**
     * Cancels the operations on a background thread in the blocking pool, since the completion
     * handlers attached to these operations may block.
     *
     * @param expiredOps An array of operations that have all expired to cancel
     */
    static void scheduleOperationCancel(final List<RestOperation> expiredOps) {
        // Runs on the blocking pool; each expired operation has its retries cleared first and is
        // then failed with a TimeoutException naming its expiration.
        final List<RestOperation> ops = expiredOps;
        // Cancel this on the blocking thread pool.
        RestThreadManager.getBlockingSchedulePool().execute (
                new Runnable() {
                    public void run() {
                        for (RestOperation expiredOp: ops) {
                            // Nothing to read from the operation. Set the retries to 0 and complete it.
                            expiredOp.clearRetriesRemaining();;
                            expiredOp.fail(new TimeoutException("Expiration was " + expiredOp.getExpiration()));
                        }
                    }
                }
        );
    }

    /**
     * Log the exception and call the failure handler.
     *
     * @param request Request to refer to
     * @param e Reason for failure
     * @param completion Failure completion handler
     */
    private static void failAndLogSocketFailure(RestOperation request, Throwable e, CompletionHandler<Integer, Void> completion) {

        try {
            // Retries are kept only for a plain IOException (exact class, not subclasses) whose
            // message contains "connection reset" in any case, an exact SocketTimeoutException, an
            // operation whose status is 503, or any remote operation; every other failure clears
            // them.
            boolean allowRetry = false;

            // Special case connection reset, we retry those by sending the request over again
            // regardless of the read/write flag.
            if ((e.getClass() == IOException.class) &&
                    e.getMessage().toLowerCase().contains(EXCEPTION_MESSAGE_CONNECTION_RESET))
            {
                allowRetry = true;
            }
            else if (e.getClass() == SocketTimeoutException.class) {
                // remote connection timed out. Allow retry always.
                allowRetry = true;
            }
            else if (request.getStatusCode() == 503) {
                // allow retry of 503s (service unavailable).
                allowRetry = true;
            }
            else if (request.isRemote()) {
                // allow retry under any circumstance
                allowRetry = true;
            }

            if (!allowRetry)
                request.clearRetriesRemaining();

            // A failure on an already closed connection is logged only at FINEST. Otherwise buffer
            // details go to INFO when the URI is set and some content length was seen, or when any
            // header bytes were parsed, since && binds tighter than ||; the finally block fails
            // the completion even if logging throws.
            Connection cxn = request.getConnection();
            if (cxn != null && cxn.isClosed()) {
                // This is a likely idle connection being recycled on the server side
                LOGGER.finestFmt("Closed a likely idle channel [%s].\n\tRequest: %s\n\tException: %s",
                        cxn.getChannel(),
                        request.toString(),
                        throwableStackToString(e));
            } else if (request.getUri() != null
                    && request.getContentLength() > 0
                    || request.getHttpHeaderByteCount() != 0) {
                LOGGER.infoFmt("\n\tSocket error\n\tOp: %d\n\tURI: %s\n\tReferer: %s\n\tStatus: %d\n\tContent Length: %d\n\tBuffer Position: %d\n\tBuffer Remaining: %d\n\tBuffer Limit: %d\n\tBuffer Capacity: %d\n\tHeader Byte Count: %d\n\tRetries: %d\n\tChannel: %s\n\tException: %s",
                        request.getId(),
                        request.getUri(),
                        request.getReferer(),
                        request.getStatusCode(),
                        request.getContentLength(),
                        request.getBuffer().position(),
                        request.getBuffer().remaining(),
                        request.getBuffer().limit(),
                        request.getBuffer().capacity(),
                        request.getHttpHeaderByteCount(),
                        request.getRetriesRemaining(),
                        (cxn == null) ? null : cxn.getChannel(),
                        throwableStackToString(e));
            }
        }
        finally {
            // At the end of the method, always call the incoming completion handler to end the op.
            completion.failed(e, null);
        }
    }

    /**
     * Performs the common operation of taking the input buffer and setting either a binary or a
     * text body on the operation, depending on the content type.
     * @param request
     * @param sender
     */
    static void deserializeBody(RestOperation request, RestRequestSender sender, RestRequestReceiver receiver, RestOperationNetworkHandler.SenderStage senderNext, RestOperationNetworkHandler.ReceiverStage receiverNext) {
        // Runs after handleAllReadsFinished, which leaves the buffer framed around the body, so
        // remaining() is exactly the body size. The sender is used when both sender and receiver
        // are given.
        RestOperationNetworkHandler handler = sender != null ? sender : receiver;

        // A missing Content-Type is set to application/json, which then makes the body a text
        // body.
        if (request.getContentType() == null)
        {
            // default to json
            request.setContentType("application/json");
        }

        // A zero content length skips decoding, leaving the body unset, and goes straight to the
        // next stage.
        if (request.getContentLength() != 0) {
            ByteBuffer buffer  = request.getBuffer();
            try {
                // Only the exact binary types listed in contentTypeUsesBinaryBody copy raw bytes;
                // everything else is decoded as strict UTF-8.
                if (contentTypeUsesBinaryBody(request.getContentType()))
                {
                    byte[] binaryBody = new byte[buffer.remaining()];
                    buffer.get(binaryBody);
                    request.setBinaryBody(binaryBody);
                }
                else
                {
                    // A newly created decoder reports malformed input, so invalid bytes throw, the
                    // operation is failed with 500, and the next stage is not run.
                    String body = StandardCharsets.UTF_8.newDecoder().decode(buffer).toString();
                    request.setBody(body);
                }
            } catch (Exception e) {
                handler.fail(e, 500);

                return;
            }
        }

        if (sender != null) {
            // The next stage runs only after the body, if any, has been stored on the operation.
            sender.processNext(senderNext);
        } else {
            receiver.processNext(receiverNext);
        }
    }

    /**
     * Removes the trailing slash and returns the shortened string.
     * This can be used to normalize a URI path string.
     *
     * @param uriPath A URI path string that ends with a slash
     * @return A URI path string with the trailing slash removed
     */
    static String normalizeUriPathSuffix(String uriPath) {
        // Removes at most one trailing slash, so "/" becomes empty; an empty string throws
        // StringIndexOutOfBoundsException.
        if (uriPath.charAt(uriPath.length() - 1) == '/') {
            uriPath = uriPath.substring(0, uriPath.length() - 1);
        }

        return uriPath;
    }

    /**
     * Normalizes an uri path by removing the trailing slash and adding a "/" to the front if it isn't already
     * there.
     * @param uriPath
     * @return
     */
    public static String normalizeUriPath(String uriPath) {
        // Example: "shared/x/" becomes "/shared/x"; "/" and an empty string both end up empty,
        // since the leading slash is also the trailing one removed.
        if (!uriPath.startsWith("/"))
            uriPath = "/" + uriPath;

        if (uriPath.endsWith("/")) {
            uriPath = uriPath.substring(0, uriPath.length() - 1);
        }
        return uriPath;
    }

    /**
     * Checks whether a given operation should result in a log message if it fails.
     *
     * This will exclude some operations that will fail in cases where it is expected.
     *
     * @param request A request that has failed or caused an exception
     * @param e An exception to consider or null
     * @return True if a log message should be printed
     */
    static boolean checkIfLogFailure(RestOperation request, Exception e) {
        // Checks run in order and any match suppresses logging: shutdown, a 4xx status, a path
        // ending in /available, a localhost host, retries still remaining, or a path ending in
        // shared/diagnostics. Only a failure that passes all six is logged.
        if (isShutdownInProgress()) {
            return false; // Suppress logging all sorts of errors as things shut down
        }
        if ((request.getStatusCode() >= 400) &&  (request.getStatusCode() < 500)) {
            return false; // A 4xx can just mean what it says (bad request), naturally a failure is fine
        }
        if (request.getUri().getPath().endsWith("/available")) {
            return false; // We are expecting this to fail sometimes
        }
        if (request.getUri().getHost().equals("localhost")) {
            return false;
        }
        if (request.getRetriesRemaining() > 0) {
            return false;
        }
        if (request.getUri().getPath().endsWith("shared/diagnostics")) {
            return false;
        }

        return true;

    }

    /**
     * Read by checkIfLogFailure to silence failure logging while shutdown is underway.
     */
    private static boolean isShutdownInProgress = false;
    static boolean isShutdownInProgress() {
        return isShutdownInProgress;
    }

    static void setShutdownInProgress(boolean isShutdownInProgress) {
        RestHelper.isShutdownInProgress = isShutdownInProgress;
    }

    /**
     * Makes a deep copy by writing src as JSON through a RestOperation body and reading that text
     * back as the given type; T is unchecked, so the caller's target type must agree with type.
     */
    public static <T> T clone(Object src, Class<?> type){
        RestOperation cloneOp = RestOperation.create().setBody(src);
        String objectAsString = cloneOp.getBodyAsString();
        cloneOp.setBody(null);
        cloneOp.setBody(objectAsString);
        return cloneOp.getBody(type);
    }

    /**
     * Used to create a jsonized copy of a type that extends RestWorkerState.
     * This will require that the object in question has a default constructor.
     * @param src
     * @return
     */
    public static <T extends RestWorkerState> T copy(T src) {
        // Uses src's runtime class as the target, so a subclass instance copies to the same
        // subclass; null gives null.
        if (src == null)
            return null;

        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) src.getClass();

        return copy(src, type);
    }

    /**
     * Non-reflection-based equivalent for cloning RestWorkerState derived classes
     * @param src object
     * @param destType type of the copy
     * @return
     */
    public static <T extends RestWorkerState> T copy(RestWorkerState src, Class<T> destType) {

        Objects.requireNonNull(destType);

        try {
            // JSON round trip through RestOperation's own serializer; a JsonSyntaxException
            // reaches the caller unchanged.
            return RestOperation.fromJson(RestOperation.toJson(src), destType);
        }
        catch (JsonSyntaxException ex) {
            throw ex;
        }
    }

    /**
     * Converts a given Throwable's stack trace to a String
     * @param throwable
     * @return String
     */
    public static String throwableStackToString(final Throwable throwable) {
        // Prints the full stack, causes included, into a string; null is returned only if printing
        // itself throws.
        try {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            return writer.toString();

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Converts a given Throwable's stack trace to a List<String>
     * @param throwable
     * @return List of Strings
     */
    public static List<String> throwableStackToList(final Throwable throwable) {
        try {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);

            // Splits on a newline followed by a tab, so the first element holds the exception line
            // and each later one a frame starting with "at"; a "Caused by" line has no tab and
            // stays attached to the element before it.
            List<String> stack = new ArrayList<String>(Arrays.asList(writer.toString().split("\\n\\t")));
            return stack;
        }catch (Exception ex){
            return null;
        }
    }

    public static boolean isLoopbackAddress(String ipAddr) {
        try {
            // InetAddress.getByName may perform a name lookup for host names; any failure to
            // resolve returns false.
            InetAddress addr = InetAddress.getByName(ipAddr);
            return isLoopbackAddress(addr);
        }
        catch (Exception e) {}
        return false;
    }

    public static boolean isLoopbackAddress(InetAddress addr) {
        if (addr == null) {
            return false;
        }

        if (addr.isLoopbackAddress()) {
            return true;
        }
        return false;
    }

    /**
     * Gets Microsecond time period corresponds to UTC
     * @return Micro sec time period from EPOCH
     */
    public static long getNowMicrosUtc() {
       // Double-checked re-base: the flag is tested outside and again inside the lock, so only one
       // thread captures the new nanoTime and wall-clock pair.
       if (updateBaseTimes) {
            synchronized (updateBaseTimesLockObj) {
                if (updateBaseTimes) {
                    startTimeNanos = System.nanoTime();
                    startWallTimeMicros = TimeUnit.MILLISECONDS.toMicros(new Date().getTime());
                    updateBaseTimes = false;
                }
            }
        }

        long baseNanos;
        long baseWallMicros;
        // The pair is copied under the same lock, so a concurrent re-base cannot mix a new
        // nanoTime with an old wall-clock value.
        synchronized (updateBaseTimesLockObj) {
            baseNanos = startTimeNanos;
            baseWallMicros = startWallTimeMicros;
        }

        // The result is the wall-clock base plus monotonic micros since then. Example: base
        // 1,000,000,000,000 µs and 30 s elapsed gives 1,000,030,000,000. Past one minute the flag
        // is set and the next call re-bases, so the value can step to follow any wall-clock
        // change.
        long microsDiffStart = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - baseNanos);
        if (microsDiffStart > microsBetweenBaseTimeUpdates) {
            updateBaseTimes = true;
        }

        return baseWallMicros + microsDiffStart ;
    }

    /**
     * Gets the current time in milliseconds since 1970.
     * @return current time in milliseconds UTC long
     */
    public static long getCurrentTimeInMillis() {
        // Plain wall-clock time from Calendar, not the re-based micro clock above.
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Check whether the given address is associated with the localhost
     *
     * @param address the address to check
     * @return {@code true} if the address is part of the localhost, {@code false} otherwise.
     */
    public static boolean isLocalHost(String address) {

        if (!IpHelper.checkIsSameAddress(address, "localhost")
                && !IpHelper.checkIsSameAddress(address, "127.0.0.1")
                && !IpHelper.checkIsSameAddress(address, WellKnownPorts.getTrafficInterfaceAddress())) {
            return false;
        }

        return true;
    }

    /**
     * Check that the given target is on same machine or not.
     * @param address
     * @param httpsPort
     * @return
     */
    public static boolean isLocalHost(String address, Integer httpsPort) {
        // A null port means the default https port; the address must be local and the port must
        // equal the public https port.
        int actualPort = (httpsPort != null) ? httpsPort.intValue() : WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER;

        return isLocalHost(address) && (actualPort == WellKnownPorts.getPublicHttpsPort());
    }

    /**
     * Check whether the given {@link java.util.UUID} and https port number represents the localhost
     *
     * @param machineId the machine id to check
     * @param httpsPort the https port, 443 if null
     * @return {@code true} if they represent the localhost, {@code false} otherwise.
     */
    public static boolean isLocalHost(UUID machineId, Integer httpsPort) {
        // A missing machine id on either side means not local; otherwise the ids must match and
        // the effective port, defaulted as above, must equal the public https port.
        if (machineId == null || WellKnownPorts.getMachineId() == null) {
            return false;
        }

        int actualPort = (httpsPort != null) ? httpsPort.intValue() : WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER;

        return (WellKnownPorts.getMachineId().equals(machineId))
               && (actualPort == WellKnownPorts.getPublicHttpsPort());
    }

    /**
     *
     * Turn relative URIs to local host URI .
     * @param inputUri      Original URI to fix
     * @param localServerPort   Local rest server port
     * @return   fixed URI    - "http://localhost:<localServerPort>" appended with the original relative uri
     */
    public static URI detectAndFixForRelativeUri(URI inputUri, int localServerPort ) throws Exception {

        if ( ( null != inputUri.getHost() ) && !isLocalHost(inputUri.getHost()) ) {
            return inputUri;
        } else if (( null != inputUri.getHost() ) && ( inputUri.getPort()) > 0  ) {
            //This is absolute uri we just return it.
            return inputUri;
        }

        URI completedUri = null;
        String userInfo = null;
        String fragment = null;

        completedUri = new URI("http", userInfo, "localhost", localServerPort,
                inputUri.getPath(), inputUri.getQuery(), fragment);

        return completedUri;
    }

    /**
     * Constructs a kind string.
     *
     * Takes the URI path for the worker as specified in it's state type and splits it so that textual slashes
     * ('/') become kind segment separator (":")
     * @param workerUriPath Provides first section of the kind string
     * @param stateType Provides final section of the kind string
     *
     * @return A kind string with each separator formatted correctly in.
     */
    public static String makeKind(String workerUriPath, Class<?> stateType) {
       // Example: ("/shared/foo/", FooState.class) gives "shared:foo:foostate"; both the path and
       // the class's simple name are lowercased.
       return buildStructuredName(workerUriPath, stateType.getSimpleName().toLowerCase(), KIND_SEGMENT_SEPARATOR);
    }

    /**
     * Constructs device property names by applying the same algorithm that is used to create
     * kind strings.
     *
     * @param deviceUriPath
     * @param property
     * @return
     */
    public static String makeDeviceProperty(String deviceUriPath, String property) {
        // The property is appended exactly as given; only the path part is lowercased.
        return buildStructuredName(deviceUriPath, property, KIND_SEGMENT_SEPARATOR);
    }

    /**
     * Construct the device resolver group name.
     * device resolver group names are constructed from the worker URI by changing the slashes (/) to hyphen (-)
     * and appending the suffix, e.g. /cloud/asg-refreshers with suffix config becomes cloud-asg-refreshers-config.
     *
     * @param workerUriPath Uri path of the worker whose state represents the device resolver group name
     * @param groupNameSuffix Suffix for the generated group name
     * @return A group name based on the incoming path and suffix
     */
    public static String makeDeviceResolverGroupName(String workerUriPath, String groupNameSuffix) {
        String separator = DEVICE_GROUP_NAME_SEGMENT_SEPARATOR;
        return buildStructuredName(workerUriPath, groupNameSuffix, separator);
    }

    /**
     * Helper method to build a hierarchical kind-like group name from a URI
     *
     * @param workerUriPath
     * @param groupNameSuffix
     * @param separator
     *
     * @return Kind-Like hierarchical string of form "x:y:z"
     */
    private static String buildStructuredName(String workerUriPath, String groupNameSuffix, String separator) {
        // The path is lowercased, then one leading and one trailing slash are removed.
        StringBuilder builder = new StringBuilder(workerUriPath.toLowerCase());

        int length = workerUriPath.length();

        // Trim the beginning and/or end of the input worker path as necessary
        if (workerUriPath.startsWith("/")) {
            builder.deleteCharAt(0);
            length--;
        }

        if (workerUriPath.endsWith("/")) {
            // length follows the builder's size, so after the leading slash is gone this index
            // still points at the last character.
            builder.deleteCharAt(length - 1);
            length--;
        }

        int index = builder.indexOf("/");
        while (index != -1) {
            // Every remaining slash becomes the separator.
            builder.replace(index, index + 1, separator);
            index = builder.indexOf("/");
        }

        // The separator and suffix are always appended, even when the path left nothing before
        // them.
        builder.append(separator);
        builder.append(groupNameSuffix);

        return builder.toString();
    }

    /**
     * Get a publically available URI.
     * A public URI MUST be rooted in /mgmt/ - if it already is, do nothing, if not glom it on.
     * Absolute URIs whose host is neither localhost nor an IP address are returned unchanged.
     * The scheme of the public URI is https.
     *
     * @return A publically available URI that begins with /mgmt
     */
    public static URI makePublicUri(URI uri) {
        if (uri == null)
            throw new IllegalArgumentException("uri");

        if (uri.isAbsolute()) {
            String host = IpHelper.makeCanonicalAddress(uri.getHost());
            boolean isLocalHost = host.equals("localhost");
            if (!isLocalHost)
                if (!IpHelper.checkIsIpAddress(host)) {
                    // We don't want to touch this URI ..it is probably a forward node
                    return uri;
                }
        }

        String path = makePublicPath(uri.getPath());

        // The port is written only when the public https port differs from the default; otherwise
        // buildUri gets -1 and leaves it out.
        URI publicUri = buildUri("https", "localhost", WellKnownPorts.getPublicHttpsPort() != WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER ? WellKnownPorts.getPublicHttpsPort() : -1, path);
        return publicUri;
    }

    /**
     * Get a publically available https URI for the given path, rooted in /mgmt.
     *
     * @return A publically available URI that begins with /mgmt
     */
    public static URI buildPublicUri(String path) {
        // Same host and port rule as makePublicUri, applied to a bare path.
        URI publicUri = buildUri("https", "localhost", WellKnownPorts.getPublicHttpsPort() != WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER ? WellKnownPorts.getPublicHttpsPort() : -1, makePublicPath(path));
        return publicUri;
    }

    /**
     * Make a path that is rooted in mgmt.
     * @param path
     * @return
     */
    public static String makePublicPath(String path) {
        // Example: "shared/x" and "/shared/x" become "/mgmt/shared/x"; a path already starting
        // with mgmt comes back without its leading slash, so "/mgmt/a" gives "mgmt/a", and
        // buildUri adds the slash back.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (!path.startsWith("mgmt")) {
            path = buildUriPath("mgmt", path);
        }
        return path;
    }

    /**
     * Make a path with the leading "/" and "mgmt" stripped.
     * @param path
     * @return
     */
    public static String makeLocalPath(String path) {
        // Example: "/mgmt/shared/x" gives "/shared/x" while "shared/x" is returned as is; buildUri
        // adds a leading slash where one is missing.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (path.startsWith("mgmt")) {
            path = path.substring("mgmt".length());
        }
        return path;
    }

    /**
     * Get a local URI. This ensures that the URI is http and is localhost.
     * @param uri
     * @param port
     * @return
     */
    public static URI makeLocalUri(URI uri, Integer port) {
        if (uri == null)
            throw new IllegalArgumentException("uri");

        // A null port falls back to the rest host server port; the result is always http on
        // localhost with the /mgmt prefix removed and no query.
        if (port == null) {
            port = WellKnownPorts.getRestHostServerPort();
        }

        URI localUri = null;
        String path = makeLocalPath(uri.getPath());
        localUri = buildUri("http", "localhost", port, path);

        return localUri;
    }

    /**
     * Get a local URI. This ensures that the URI is http and is localhost.
     * This will also allow the return URI to contain the query from the input URI.
     * @param uri
     * @param port
     * @return
     */
    public static URI makeLocalUri(URI uri, Integer port, boolean isQueryAllowed) {
        URI localUri = makeLocalUri(uri, port);
        // The input's raw query is re-attached only when asked for and present.
        if (isQueryAllowed && uri.getQuery() != null) {
            localUri = buildUriWithQuery(localUri, uri);
        }

        return localUri;
    }

    /**
     * Register a Public Uri with the forwarder, to expose an API or URI to outside clients.
     *
     * @param localUri the URI to register externally
     * @param uriSuffixHint overrides the external path.  may be null
     * @param isExplicit set the forwarder mapping
     * @param completion async completion handler
     */

    public static void registerPublicUri(URI localUri, String uriSuffixHint, boolean isExplicit, RestRequestCompletion completion) {
        ForwarderWorkerRequest body = new ForwarderWorkerRequest();

        if (localUri == null) {
            throw new IllegalArgumentException("localUri");
        }

        if (uriSuffixHint == null) {
            // The external path defaults to the local path and is normalized, so a hint of
            // "shared/x/" becomes "/shared/x" and the external path "mgmt/shared/x".
            uriSuffixHint = localUri.getPath();
        }

        uriSuffixHint = normalizeUriPath(uriSuffixHint);

        // The forwarder must be available
        if (WellKnownPorts.getForwarderUri() == null) {
            // A missing forwarder is reported through the completion, if one was given, rather
            // than thrown.
            if (completion != null) {
                completion.failed(new IllegalStateException("forwarder not available"), null);
            }
            return;
        }

        // The internal path is registered without its leading slash.
        body.external = "mgmt" + uriSuffixHint;
        // localUri needs a non-empty path, since its first character is cut off; its port is sent
        // as is, -1 when the URI has none.
        body.internal = localUri.getPath().substring(1);
        body.port = localUri.getPort();
        body.isExplicit = isExplicit;

        // The post goes to the forwarder with the local URI as Referer; the result arrives through
        // completion.
        RestOperation post = RestOperation.create()
                .setUri(WellKnownPorts.getForwarderUri())
                .setCompletion(completion)
                .setBody(body)
                .setReferer(localUri.toString());

        RestRequestSender.sendPost(post);
    }

    /**
     * Register with a Group Resolver. This one adds this UP as a member of some group and is
     * called during initialization. Generally this is done for one of two reasons - observation
     * or collection.
     *     observation: changes to a node need to be noted by scripts
     *     collection: collectors aggregate or propagate data from a set of managed devices
     *
     * @param groupName the group that is the target of the operation
     * @param workerUri the worker to register
     * @param completion async completion handler
     */
    public static void registerWithGroupResolver(String groupName, URI workerUri, RestRequestCompletion completion) {
        registerWithGroupResolver(groupName, workerUri, false, completion);
    }

    /**
     * Register with a Group Resolver. This one adds this UP as a member of some group and is
     * called during initialization. Generally this is done for one of two reasons - observation
     * or collection.
     *     1 observation: changes to a node need to be noted by scripts
     *     2 collection: collectors aggregate or propagate data from a set of managed devices
     *
     * @param groupName the group that is the target of the operation
     * @param workerUri the worker to register
     * @param isSubscriptionRequired true if asynchronous state change notification is required
     * @param completion async completion handler
     */
    public static void registerWithGroupResolver(String groupName, URI workerUri, boolean isSubscriptionRequired, RestRequestCompletion completion) {
        // Posts a one-member group entry, naming the worker by its public URI, to the group
        // resolver; the response arrives through completion.
        RestResolverGroupEntry entry = new RestResolverGroupEntry();

        entry.groupName = groupName;
        entry.references = new HashSet<RestReference>();
        entry.isSubscriptionRequired = isSubscriptionRequired;

        RestReference r = new RestReference(makePublicUri(workerUri));
        entry.references.add(r);

        RestOperation postToResolver = RestOperation.create()
                .setUri(WellKnownPorts.getGroupResolverWorkerUri())
                .setBody(entry)
                .setCompletion(completion);

        RestRequestSender.sendPost(postToResolver);
    }

    /**
     * Remove this UP as a member of some group.
     *
     * @param groupName the group that is the target of the operation
     * @param workerUri the worker to de-register
     * @param completion async completion handler
     */
    public static void unregisterWithGroupResolver(String groupName, URI workerUri, RestRequestCompletion completion) {
        // Sends the same entry shape as registration, without the subscription flag, as a DELETE
        // to the group resolver.
        RestResolverGroupEntry entry = new RestResolverGroupEntry();

        entry.groupName = groupName;
        entry.references = new HashSet<RestReference>();

        RestReference r = new RestReference(makePublicUri(workerUri));
        entry.references.add(r);

        RestOperation deleteToResolver = RestOperation.create()
                .setUri(WellKnownPorts.getGroupResolverWorkerUri())
                .setBody(entry)
                .setCompletion(completion);

        RestRequestSender.sendDelete(deleteToResolver);

    }

    /**
     * Get a URI pointing to the traffic interface address, using the public path of the given URI.
     * Returns null if there is no traffic interface address.
     * @param uri
     */
    public static URI getTrafficPublicUri(URI uri) {
        // Keeps the public URI's scheme and path but swaps in the traffic interface address and
        // drops the port; null when there is no traffic address.
        String trafficAddress = WellKnownPorts.getTrafficInterfaceAddress();
        if (trafficAddress == null)
            return null;

        URI publicUri = makePublicUri(uri);
        if (publicUri == null)
            return null;

        return buildUri(publicUri.getScheme(), trafficAddress, publicUri.getPath());
    }

    /**
     * Sets the request handler used for identified device requests.
     * @param value
     */
    public static void createIdentifiedDeviceRequestHandler(IdentifiedDeviceRequestHandler value) {
        // Stores the handler on RestRequestSender, which owns it from then on.
        RestRequestSender.setIdentifiedDeviceRequestHandler(value);
    }

    /**
     * Converts the Object to JSON with no HTML escaping.
     * @param obj
     * @return pretty printed JSON string with html escaping turned off
     */
    public static String toJsonNoHtmlEscaping(Object obj) {
        // A new Gson is built from the shared builder on every call.
        Gson gson = jsonNoHtmlEscapingWithPrettyPrintGsonBuilder.create();
        String strState = gson.toJson(obj);
        return strState;
    }

    /**
     * Replaces generation count in json of state.
     * @param body
     * @param newGeneration
     * @return
     */
    public static String replaceGenerationInJsonBody(String body, long newGeneration) {
        // The body must be a JSON object, or getAsJsonObject throws IllegalStateException.
        JsonParser parser = new JsonParser();
        JsonElement elem = parser.parse(body);
        JsonObject obj = elem.getAsJsonObject();
        obj.remove(GENERATION_FIELD_NAME);
        // Removing and re-adding moves generation to the end of the object; the result is compact
        // JSON, not pretty printed.
        obj.addProperty(GENERATION_FIELD_NAME, Long.valueOf(newGeneration));

        return obj.toString();
    }

    /**
     * Returns true is string contents are equal.
     * @param string1
     * @param string2
     * @return
     */
    public static boolean stringEquals(String string1, String string2) {
        // Two nulls are equal; a null and a non-null are not.
        if (string1 == null && string2 == null)
            return true;

        if (string1 != null && string2 != null)
            return (string1.equals(string2));

        return false;
    }

    /***
     * Returns true if two states exhibit the same content. The given key field is copied from the
     * current state into the new state so it is ignored in the comparison.
     *
     * @param <T>
     * @param newState
     * @param currentState
     * @param keyToIgnore
     * @param differencerParams
     * @return
     */
    public static <T extends RestWorkerState> boolean isDuplicateState(T newState, T currentState, Field keyToIgnore, RestWorkerStateDifferencerParams differencerParams) {
        try {
            // Ignore the key.
            if (keyToIgnore != null) {
                // newState is changed in place: its key field takes currentState's value before
                // the comparison and keeps it afterwards.
                keyToIgnore.set(newState, keyToIgnore.get(currentState));
            }

            RestWorkerStateDifferencer differencer = RestWorkerStateDifferencer.create();
            if (differencerParams == null) {
                // Without parameters the differencer is configured through
                // RestWorkerStateDifferencerParams.create(true).
                differencer.setParams(RestWorkerStateDifferencerParams.create(true));
            } else {
                differencer.setParams(differencerParams);
            }

            RestWorkerStateDifferenceResult diff = differencer
                    .setStateA(newState)
                    .setStateB(currentState)
                    .start()
                    .getResult();

            return (diff.result == RestWorkerStateDifferenceResult.EqualityResult.EQUAL);

        } catch (Exception exception) {
            // Any exception, including reflection access errors from the key field, is logged as a
            // warning and the states count as different.
            LOGGER.warning(throwableStackToString(exception));
        }

        return false;
    }

    /**
     * Check whether the ip address corresponds to a traffic port in this node.
     * @param ipAddr
     * @return
     */
    public static boolean isLocalTrafficAddress(String ipAddr) {
        // Exact string comparison, so different spellings of one address do not match, unlike
        // isLocalHost.
        if (ipAddr == null || WellKnownPorts.getTrafficInterfaceAddress() == null)
            return false;

        return (ipAddr.equals(WellKnownPorts.getTrafficInterfaceAddress()));
    }

    /**
     * Build a cache URI from a given URI
     * @param uri
     * @return
     */
    public static String buildCacheUriPath(URI uri) {
        // The result has the form /shared/cache/<host>/<port>/<public path>, with the host
        // canonicalized.
        URI publicUri = RestHelper.makePublicUri(uri);

        // Ensure that port is well formed.
        String portStr = null;
        // A missing port becomes the default https port for https and the rest host server port
        // for any other scheme.
        if(uri.getPort() <= 0) {
            //Assume we are using default 443 for https and the rest host server port for http
            if(uri.getScheme().equals("https")) {
                portStr = Integer.toString(WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER);
            }else{
                portStr = Integer.toString(WellKnownPorts.getRestHostServerPort());
            }
        } else {
            portStr = Integer.toString(uri.getPort());
        }

        String host = IpHelper.makeCanonicalAddress(uri.getHost());
        return buildUriPath("shared/cache", host, portStr, publicUri.getPath());
    }

    /**
     * Builds content-range header string as specified in RFC-2616.
     * @param startPos
     * @param size
     * @param totalByteCount
     * @return RFC-2616 compatible content-range value
     */
    public static String buildContentRangeHeaderValue(long startPos, long size, long totalByteCount ) {
        final String CONTENT_RANGE_FORMAT = "%d-%d/%d";
        // The end is inclusive: start 0 and size 1000 of 5000 give "0-999/5000"; a size of 0 gives
        // an end one below the start.
        return String.format(CONTENT_RANGE_FORMAT, startPos, size + startPos - 1, totalByteCount);
    }

    /**
     * Builds content-range header string as specified in RFC-2616.
     * The header is formed for a delimited chunk , where total size is unknown, hence format: <startsize>-<endsize>/*
     *
     * @param startPos
     * @param chunkSizeLength
     * @return RFC-2616 compatible content-range value
     */
    public static String buildContentRangeHeaderValueWithUnknownSize(long startPos, long chunkSizeLength ) {
        final String CONTENT_RANGE_FORMAT = "%d-%d/*";
        return String.format(CONTENT_RANGE_FORMAT, startPos, chunkSizeLength+ startPos - 1);
    }

    /**
     * Returns the start value from the content range header property.
     *
     * @param contentRangeHeaderValue
     * @return start value from the content range header property
     */
    public static long parseContentRangeHeaderStartValue(String contentRangeHeaderValue) {
        // These parsers expect the bare start-end/total form the builders above produce; a leading
        // unit word or spaces make parseLong throw NumberFormatException.
        return Long.parseLong(contentRangeHeaderValue.substring(0, contentRangeHeaderValue.indexOf("-")));
    }

    /**
     * Returns the end value from the content range header property.
     *
     * @param contentRangeHeaderValue
     * @return end value from the content range header property
     */
    public static long parseContentRangeHeaderEndValue(String contentRangeHeaderValue) {
        return Long.parseLong(contentRangeHeaderValue.substring(contentRangeHeaderValue.indexOf("-") + 1,
                contentRangeHeaderValue.indexOf("/")));
    }

    /**
     * Returns the total value from the content range header property.
     *
     * @param contentRangeValue
     * @return total value from the content range header property
     */
    public static long parseContentRangeHeaderTotalValue(String contentRangeValue) {
        // An unknown total "*" throws NumberFormatException here, so callers check
        // isContentRangeHeaderWithUnknownSize first.
        return Long.parseLong(contentRangeValue.substring(contentRangeValue.indexOf("/") + 1));
    }

    /**
     * Returns the number of bytes covered by the content range header property.
     *
     * @param contentRangeValue
     * @return byte count of the range, end - start + 1
     */
    public static long parseContentRangeHeaderChunkByteCount(String contentRangeValue) {
        // "0-999/5000" gives 999 - 0 + 1 = 1000 bytes.
        return parseContentRangeHeaderEndValue(contentRangeValue) - parseContentRangeHeaderStartValue(contentRangeValue) + 1;
    }

    /**
     * Returns true if content range header has unknown size ("*") for the total value
     *
     * @param contentRangeValue
     * @return true if content range header has unknown size for the total value
     */
    public static boolean isContentRangeHeaderWithUnknownSize(String contentRangeValue) {
       // True only when the text after the first '/' is exactly "*".
       return contentRangeValue.substring(contentRangeValue.indexOf("/") + 1).equals("*");
    }

    /**
     * Indicates whether a body with a given content type should be considered a text body or binary body.
     * @param contentType
     * @return true if the content type is binary.
     */
    public static boolean contentTypeUsesBinaryBody(String contentType) {
         // Exact, case-sensitive comparison against the full value, so a parameter such as ";
         // charset=..." or a different case makes it a text body; a null type throws
         // NullPointerException.
         return contentType.equals("application/octet-stream") ||
                 contentType.equals("image/bmp") ||
                 contentType.equals("image/gif") ||
                 contentType.equals("image/jpeg") ||
                 contentType.equals("image/png") ||
                 contentType.equals("image/svg+xml") ||
                 contentType.equals("image/tiff");
     }

    /**
     * Adds 'localhost' as a child node into the device group referenced by groupUri
     */
    public static void addLocalhostToGroup(URI groupUri) {
        addLocalhostToGroup(groupUri, false);
    }


    /**
     * Adds 'localhost' as a child node into the device group referenced by groupUri
     */
    public static void addLocalhostToGroup(URI groupUri, boolean isMock) {
        // Posts a device state for this node, at localhost and the public https port, into the
        // group; success is ignored and failure is only logged at SEVERE.
        RestDeviceResolverDeviceState localhost = new RestDeviceResolverDeviceState();
        localhost.userName = "admin";
        localhost.password = "";
        localhost.address = "localhost";
        localhost.httpsPort = WellKnownPorts.getPublicHttpsPort();

        if (isMock) {
            localhost.isMock = true;
        }

        RestOperation addDeviceOperation = RestOperation.create()
                .setUri(groupUri)
                .setBody(localhost)
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {}

                    @Override
                    public void failed(Exception exception, RestOperation operation) {
                        LOGGER.severe(String.format("failed to add localhost to %s: %s", groupUri.getPath(), exception));
                    }
                });

        RestRequestSender.sendPost(addDeviceOperation);
    }

    /**
     * Returns the throwable as an Exception, wrapping it as a suppressed exception if it isn't one.
     */
    public static Exception convertToException( Throwable t){

        Exception ex = null;

        // Exceptions pass through unchanged; an Error or other Throwable is attached as a
        // suppressed exception to a new Exception, not as its cause.
        if ( !(t instanceof Exception)){
            ex = new Exception("throwable wrapper");
            ex.addSuppressed(t);
        }else{
            ex = (Exception)t;
        }
        return ex;
    }

    /**
     * Extract the last path segment of a URI, ignoring a trailing slash.
     * @param uri
     * @return
     */
    public static String getLastPathSegment(URI uri){
        // Ignores one trailing slash: "/a/b/" and "/a/b" both give "b", and "/" gives an empty
        // string.
        if(uri == null){
            throw new IllegalArgumentException("uri may not be null");
        }else if(uri.getPath() == null){
            throw new IllegalArgumentException("uri.getPath() may not be null");
        }else if(uri.getPath().endsWith("/")) {
            String segment = uri.getPath().substring(uri.getPath().substring(0, uri.getPath().length()-1).lastIndexOf("/") + 1);
            return segment.substring(0, segment.length()-1);
        }else{
            return uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1);
        }
    }

    /**
     * Returns true if string is null or empty.
     * @param input
     * @return
     */
    public static boolean isEmpty(String input) {
        return (input == null ? true : input.isEmpty());
    }
}
