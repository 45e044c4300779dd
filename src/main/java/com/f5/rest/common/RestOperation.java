/*
 * Models one REST request and its response as a single mutable object. It is built by the static
 * factories, filled through chained setters, turned into a response in place by flipToResponse,
 * and finished by complete or fail, which pass it to its RestRequestCompletion at most once per
 * completion-count cycle. The body is kept as a JSON string or a byte array, plus a lazily parsed
 * JsonElement and a cached deserialized object, and the body setters keep these views and
 * contentLength in step. Headers live in two HttpHeaderFields slots, one for the request and one
 * for the response, and the current slot is chosen by isResponse; cookies are stored inside the
 * Cookie header of a slot. The caller's identity is worked out on each request from query
 * parameters, the auth token state or Basic credentials, and the shared Gson instances also serve
 * as the JSON converters for other code.
 */
package com.f5.rest.common;

import com.f5.rest.workers.AuthTokenItemState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.lang.reflect.Type;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

/**
 * Request and response parameters
 */
public class RestOperation implements Cloneable {
    private static final RestLogger LOGGER = new RestLogger(RestOperation.class, "");

    /**
     * HTTP Status Codes
     */
    public static final int STATUS_OK = 200;
    public static final int STATUS_CREATED = 201;
    public static final int STATUS_ACCEPTED = 202;
    public static final int STATUS_BAD_REQUEST = 400;
    /**
     * Same value as STATUS_BAD_REQUEST; complete uses it so that only duplicate completions of
     * non-error operations get logged.
     */
    public static final int STATUS_FAILURE_THRESHOLD = 400;
    public static final int STATUS_UNAUTHORIZED = 401;
    public static final int STATUS_FORBIDDEN = 403;
    public static final int STATUS_NOT_FOUND = 404;
    public static final int STATUS_METHOD_NOT_ALLOWED = 405;
    public static final int STATUS_NOT_ACCEPTABLE = 406;
    public static final int STATUS_INTERNAL_SERVER_ERROR = 500;
    public static final int STATUS_NOT_IMPLEMENTED = 501;
    public static final int STATUS_BAD_GATEWAY = 502;
    public static final int STATUS_SERVICE_UNAVAILABLE = 503;

    /**
     * Results of getRemoteSender: InProcess when there is no connection and no referer, Unknown
     * when a connection yields neither a remote address nor a referer, and X-Forwarded-For is
     * absent.
     */
    public static final String REMOTE_SENDER_IN_PROCESS = "InProcess";
    public static final String REMOTE_SENDER_UNKNOWN = "Unknown";

    /**
     * isBodyEmpty and getBody both treat this literal as no body, so a "{}" body is never
     * deserialized.
     */
    public static final String EMPTY_JSON_BODY = "{}";
    /**
     * Initial contentLength, also restored by resetForRetry and flipToResponse; isBodyEmpty
     * reports any operation with this length as empty, even when a body string is set.
     */
    public static final long UNKNOWN_CONTENT_LENGTH = -1;

    public static String WILDCARD = "*";
    public static String WILDCARD_PATH = RestOperation.PATH_SEPARATOR + WILDCARD;

    /**
     * Holder for one collection name and entry key; a list of these is stored and handed back
     * unchanged by setParsedCollectionEntries and getParsedCollectionEntries, and clone does not
     * copy it.
     */
    public static class ParsedCollectionEntry {
        public String collectionName;
        public String entryKey;
    }

    /**
     * Enumeration of REST method types
     */
    public enum RestMethod {
        GET,
        POST,
        PUT,
        DELETE,
        PATCH,
        OPTIONS;

        /**
         * Indexed by ordinal, so the order must match the constants above; PATCH has ordinal 4 and
         * maps to onPatch. A new constant without a matching entry makes getMethodHandlerName
         * throw ArrayIndexOutOfBoundsException.
         */
        private final static String[] methodHandlerNames = {"onGet","onPost","onPut","onDelete","onPatch","onOptions"};

        public String getMethodHandlerName() {
            return methodHandlerNames[ordinal()];
        }
    }

    /**
     * Where a SIGNED operation is signed; create sets NONE and the no-argument createSigned picks
     * SSL.
     */
    public enum SigningEndpoint {
        /* no signing */
        NONE,
        SSL,
        TMM,
        HTTPD,
    }

    public enum RestOperationFlags {
        // Signed tells the client code path to sign this operation before sending
        // it to its #{SigningEndpoint}.
        SIGNED,
        // Identified tells the client code path to include the X-F5-AUTH-TOKEN
        // header in this operation before sending it to its #{SigningEndpoint}.
        IDENTIFIED
    }

    /**
     * Compare two media types that must already be in canonical format
     * @param mediaTypeA the first media type to compare
     * @param mediaTypeB the second media type to compare
     * @return whether the media types are equivalent
     */
    public static boolean contentTypeEquals(String mediaTypeA, String mediaTypeB) {
        // Equality is decided by comparing the two strings' hash codes, so the inputs must already
        // be canonical; a null argument throws NullPointerException.
        return mediaTypeA.hashCode() == mediaTypeB.hashCode();
    }

    /**
     * RestOperation to JSON converter
     *
     * It is thread-safe, and therefore does not need serialization when being used.
     */
    private static Gson gson = allocateGson(false);
    /**
     * Both converters are built once when the class loads: gson for ordinary conversions, and
     * extendedGson, which adds the RestWorkerState adapter and is used only by
     * toJsonWithEnumValues.
     */
    private static Gson extendedGson = allocateGson(true);

    static Gson getGson() {
        return gson;
    }

    static Gson getExtendedGson() {
        return extendedGson;
    }

    /**
     * HTML escaping is off, so characters such as <, > and = are written literally. Dates are
     * written with millisecond precision and a numeric zone offset, and the adapter is registered
     * for the whole RestWorkerState hierarchy, so subclasses go through it as well.
     */
    private static Gson allocateGson(boolean makeExtendedGson) {
        GsonBuilder bldr = new GsonBuilder()
                .disableHtmlEscaping()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if (makeExtendedGson) {
            bldr.registerTypeHierarchyAdapter(RestWorkerState.class, new RestWorkerStateSerializer());
        }

        return bldr.create();
    }

    public static final String HTTP_HEADER_FIELD_VALUE_SEPARATOR = ":";
    /**
     * Each _WITH_COLON constant is the header name followed by the ":" field separator, for
     * example "X-F5-Auth-Token:".
     */
    public static final String X_F5_REST_COORDINATION_ID_HEADER = "X-F5-REST-Coordination-Id";
    public static final String X_F5_REST_COORDINATION_ID_HEADER_WITH_COLON = X_F5_REST_COORDINATION_ID_HEADER + HTTP_HEADER_FIELD_VALUE_SEPARATOR;
    public static final String X_FORWARDED_FOR_HEADER = "X-Forwarded-For";
    public static final String X_FORWARDED_FOR_HEADER_WITH_COLON = X_FORWARDED_FOR_HEADER + HTTP_HEADER_FIELD_VALUE_SEPARATOR;
    public static final String X_F5_AUTH_TOKEN_HEADER = "X-F5-Auth-Token";
    public static final String X_F5_AUTH_TOKEN_HEADER_WITH_COLON = X_F5_AUTH_TOKEN_HEADER + HTTP_HEADER_FIELD_VALUE_SEPARATOR;
    public static final String X_AUTH_TOKEN_HEADER = "X-Auth-Token";
    public static final String X_AUTH_TOKEN_HEADER_WITH_COLON = X_AUTH_TOKEN_HEADER + HTTP_HEADER_FIELD_VALUE_SEPARATOR;

    public static final String BASIC_REALM_REST_API = "Basic realm='REST API'";

    public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    public static final String WWW_AUTHENTICATE_HEADER_WITH_COLON = WWW_AUTHENTICATE_HEADER + HTTP_HEADER_FIELD_VALUE_SEPARATOR;
    public static final String HOST_HEADER = "Host";
    public static final String CONNECTION_HEADER = "Connection";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    public static final String CONTENT_RANGE_HEADER = "Content-Range";
    public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String SET_COOKIE_HEADER = "Set-Cookie";
    public static final String DATE_HEADER = "Date";
    public static final String SERVER_HEADER = "Server";
    public static final String CACHE_CONTROL_HEADER = "Cache-Control";
    public static final String PRAGMA_HEADER = "Pragma";
    public static final String EXPIRES_HEADER = "Expires";
    public static final String ACCEPT_HEADER = "Accept";
    public static final int ACCEPT_HEADER_LENGTH = ACCEPT_HEADER.length();
    public static final String ACCESS_CONTROL_ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers";
    public static final int ACCESS_CONTROL_ALLOW_HEADERS_HEADER_LENGTH = ACCESS_CONTROL_ALLOW_HEADERS_HEADER
            .length();
    public static final String ACCESS_CONTROL_ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin";
    public static final int ACCESS_CONTROL_ALLOW_ORIGIN_HEADER_LENGTH = ACCESS_CONTROL_ALLOW_ORIGIN_HEADER
            .length();
    public static final String ACCESS_CONTROL_MAX_AGE_HEADER = "Access-Control-Max-Age";
    public static final int ACCESS_CONTROL_MAX_AGE_HEADER_LENGTH = ACCESS_CONTROL_MAX_AGE_HEADER.length();
    public static final String ACCESS_CONTROL_ALLOW_METHODS_HEADER = "Access-Control-Allow-Methods";
    public static final int ACCESS_CONTROL_ALLOW_METHODS_HEADER_LENGTH = ACCESS_CONTROL_ALLOW_METHODS_HEADER
            .length();
    public static final String ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER = "Access-Control-Allow-Credentials";
    public static final int ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER_LENGTH = ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER
            .length();
    public static final String ACCESS_CONTROL_REQUEST_HEADERS_HEADER = "Access-Control-Request-Headers";
    public static final int ACCESS_CONTROL_REQUEST_HEADERS_HEADER_LENGTH = ACCESS_CONTROL_REQUEST_HEADERS_HEADER
            .length();
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";
    public static final String REFERER_HEADER = "Referer";
    /**
     * Includes the scheme and its trailing space; the lowercase copy and the length are derived
     * from it when the class loads.
     */
    public static final String BASIC_AUTHORIZATION_HEADER = "Authorization: Basic ";
    public static final String BASIC_AUTHORIZATION_HEADER_LOWERCASE = BASIC_AUTHORIZATION_HEADER.toLowerCase();
    public static final int BASIC_AUTHORIZATION_HEADER_LENGTH = BASIC_AUTHORIZATION_HEADER.length();
    public static final String COOKIE_HEADER = "Cookie";
    public static final int COOKIE_HEADER_LENGTH = COOKIE_HEADER.length();
    /**
     * Separator that getCookies parses on; setCookies writes the same "; " after every pair,
     * including the last one.
     */
    public static final String COOKIE_HEADER_VALUE_SEPARATOR = "; ";
    public static final String TMUI_DUBBUF_HEADER = "Tmui-Dubbuf";
    public static final String ALLOW_HEADER = "Allow";

    /**
     * Connection is listed twice; getStandardHeadersSet folds repeated names into a single set
     * entry.
     */
    private static final String[] STANDARD_HEADERS = new String[] { CACHE_CONTROL_HEADER, PRAGMA_HEADER,
            EXPIRES_HEADER, CONTENT_TYPE_HEADER, CONTENT_RANGE_HEADER, CONTENT_DISPOSITION_HEADER,
            CONTENT_LENGTH_HEADER, AUTHORIZATION_HEADER, X_F5_AUTH_TOKEN_HEADER, WWW_AUTHENTICATE_HEADER,
            X_AUTH_TOKEN_HEADER, X_FORWARDED_FOR_HEADER, REFERER_HEADER, X_F5_REST_COORDINATION_ID_HEADER,
            USER_AGENT_HEADER, ACCEPT_HEADER, CONNECTION_HEADER, HOST_HEADER,
            DATE_HEADER, SERVER_HEADER, CONNECTION_HEADER, ALLOW_HEADER };

    /**
     * Lower-cases every name so that isStandardHeader matches without regard to case; for example
     * "content-TYPE" matches Content-Type.
     */
    private static HashSet<String> getStandardHeadersSet() {
        HashSet<String> headerSet = new HashSet<>();
        for (String header : STANDARD_HEADERS) {
            headerSet.add(header.toLowerCase());
        }
        return headerSet;
    }

    private static final HashSet<String> standardHeadersSet = getStandardHeadersSet();

    public static boolean isStandardHeader(String header) {
        // A null header throws NullPointerException from toLowerCase.
        return standardHeadersSet.contains(header.toLowerCase());
    }

    public static final String CONNECTION_HEADER_VALUE_CLOSE = "close";

    public static final String MIME_TYPE_APPLICATION_JSON = "application/json";
    public static final String MIME_TYPE_APPLICATION_XML = "application/xml";
    public static final String MIME_TYPE_APPLICATION_JAVASCRIPT = "application/javascript";
    public static final String MIME_TYPE_TEXT_HTML = "text/html";
    public static final String MIME_TYPE_TEXT_CSS = "text/css";
    public static final String MIME_TYPE_TEXT_CSV = "text/csv";
    public static final String MIME_TYPE_TEXT_XML = "text/xml";

    public static final String MIME_TYPE_IMAGE_BMP = "image/bmp";
    public static final String MIME_TYPE_IMAGE_GIF = "image/gif";
    public static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_IMAGE_PNG = "image/png";
    public static final String MIME_TYPE_IMAGE_SVG = "image/svg+xml";
    public static final String MIME_TYPE_IMAGE_TIFF = "image/tiff";

    public static final String MIME_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";

    public static final String CHUNKED_TRANSFER_ENCODING = "chunked";

    public static final String PORT_SEPARATOR = ":";
    public static final String PATH_SEPARATOR = "/";
    public static final char PATH_SEPARATOR_CHAR = '/';
    public static final String EMPTY_STRING = "";
    /**
     * Character and string forms of the query delimiters: '?' starts the query, '&' separates
     * parameters and '=' splits a name from its value.
     */
    public static final char QUERY_SEPARATOR = '?';
    public static final String QUERY_SEPARATOR_STRING = Character.toString(QUERY_SEPARATOR);
    public static final char QUERY_PARAM_SEPARATOR = '&';
    public static final char QUERY_EQUALS = '=';
    public static final String QUERY_PARAM_SEPARATOR_STRING = "&";
    public static final String GENERATION_QUERY_PARAM_NAME = "generation";
    public static final String LAST_UPDATE_MICROS_QUERY_PARAM_NAME = "lastUpdateMicros";
    public static final String REST_METHOD_QUERY_PARAM_NAME = "restMethod";

    /**
     * Default number of retries to attempt
     */
    static final int DEFAULT_RETRY_COUNT = 5;
    /**
     * Callback that complete and fail hand this operation to; clone shares the same instance, and
     * nestCompletion replaces it with a wrapper.
     */
    private RestRequestCompletion completion;

    /**
     * Sets up the flag set and the signing endpoint. Every other factory starts from this method
     * or from clone, which copies the set, so restOperationFlags is non-null on every operation
     * this class builds.
     */
    public static RestOperation create() {
        RestOperation self = new RestOperation();
        self.restOperationFlags = EnumSet.noneOf(RestOperationFlags.class);
        self.signingEndpoint = RestOperation.SigningEndpoint.NONE;
        return self;
    }

    public static RestOperation createIdentified() {
        RestOperation self = create();
        self.restOperationFlags.add(RestOperationFlags.IDENTIFIED);
        return self;
    }

    public static RestOperation createIdentified(RestOperation original) {
        // Replaces the copy's flags with IDENTIFIED alone and clears the X-F5 auth token string on
        // the copy, while the token state object stays as cloned.
        return cloneAndReplaceFlags(original, RestOperationFlags.IDENTIFIED).setXF5AuthToken(null);
    }

    public static RestOperation createIdentified(String identifiedGroupName) {
        RestOperation self = create();
        self.restOperationFlags.add(RestOperationFlags.IDENTIFIED);
        self.identifiedGroupName = identifiedGroupName;
        return self;
    }

    public static RestOperation createSigned(RestOperation original) {
        // The copy carries SIGNED as its only flag and keeps the original's signing endpoint,
        // because clone copies it.
        return cloneAndReplaceFlags(original, RestOperationFlags.SIGNED);
    }

    public static RestOperation createSigned() {
        // use SSL as default endpoint scheme
        return createSigned(SigningEndpoint.SSL);
    }

    public static RestOperation createSigned(SigningEndpoint signingEndpoint) {
        RestOperation self = create();
        self.restOperationFlags.add(RestOperationFlags.SIGNED);
        self.signingEndpoint = signingEndpoint;
        return self;
    }

    /**
     * Allocated on first use by setupAuthorizationData; until then every auth getter returns null.
     * clone gives the copy its own instance holding the same field values.
     */
    @SuppressWarnings("synthetic-access")
    private static class AuthorizationData {
        public String basicAuthValue;
        public String xAuthToken;
        public String xF5AuthToken;
        public AuthTokenItemState xF5AuthTokenState;
        public String wwwAuthenticate;
    }

    /**
     * Result of getAuthUserInfo. groupReferences is null for Basic credentials and for any token
     * that has no groups.
     */
    private static class IdentityData {
        public String userName;
        public RestReference userReference;
        public List<RestReference> groupReferences;

        public IdentityData(String userName, RestReference userReference, List<RestReference> groupReferences) {
            this.userName = userName;
            this.userReference = userReference;
            this.groupReferences = groupReferences;
        }
    }

    /**
     * Query parameters. flipToResponse clears them, clone copies them into a new map, and they
     * also carry the em_server_* values read by getAuthUserInfo and the generation value added by
     * setBody.
     */
    private HashMap<String, String> parameters = new HashMap<>();
    /**
     * Two slots indexed by Direction.getIndex, 0 for request and 1 for response. The array and
     * each slot are created lazily, so any slot may still be null.
     */
    private HttpHeaderFields[] additionalHeaders;
    /**
     * Shared by all instances, so ids are unique within the process and start at 0.
     */
    private static AtomicLong nextId = new AtomicLong(0);
    private final long id;
    private URI uri;
    private Date expiration;
    private RestMethod method;
    private String contentType;
    private String accept;
    private String body;
    private byte[] binaryBody;
    private long contentLength = UNKNOWN_CONTENT_LENGTH;
    private String contentRange;
    /**
     * deserializedBody caches the last getBody result, deserializedBodyType records which Type it
     * was built for, and parsedBody holds the JsonElement form. Every body setter resets these
     * caches.
     */
    private Object deserializedBody;
    private Type deserializedBodyType;
    private JsonElement parsedBody;
    private boolean isResponse;
    private boolean isForceSocketEnabled;
    private boolean isConnectionKeepAlive;
    private boolean isConnectionCloseRequested;
    private EnumSet<RestOperationFlags> restOperationFlags;
    private SigningEndpoint signingEndpoint;
    private Connection connection;
    private String xForwardedFor;
    /**
     * Starts at DEFAULT_RETRY_COUNT (5). clone copies the current remaining count instead of
     * restarting it.
     */
    private int retriesRemaining = DEFAULT_RETRY_COUNT;
    /**
     * Counts complete and fail calls. It is atomic so that, among concurrent callers, only the
     * call that moves it from 0 to 1 reaches the completion; nestCompletion's wrapper sets it back
     * to 0.
     */
    private final AtomicInteger completionCount = new AtomicInteger(0);
    private int httpHeaderByteCount;
    private int statusCode = STATUS_OK;
    private AuthorizationData authorizationData;
    private String transferEncoding;
    private List<ParsedCollectionEntry> parsedUriCollectionEntries;
    private SocketAddress sourceAddress;
    private String referer;
    private String coordinationId;
    private boolean isCoordinatedTaskValidationDisabled;
    private boolean isRollbackRequest;
    private String contentDisposition;
    private String identifiedGroupName;
    /**
     * Set to true only by getAuthUserInfo, when a device token decrypts and is valid. Nothing in
     * this class clears it, and clone copies it.
     */
    private boolean isTrustedRequest;
    private String allow;
    private String origin;

    /**
     * 16 KiB, the smallest buffer getBuffer ever allocates.
     */
    static final int DEFAULT_BODY_SIZE = 16 * 1024; // Buffer size for most
                                                    // operations body size
    private static final int MAX_BODY_SIZE = 32 * 1024 * 1024;
    private static final int DEFAULT_HEADER_BUFFER_SIZE = 256; // Buffer size
                                                               // for most
                                                               // headers
    private static final int DEFAULT_ERROR_BODY_LIMIT = 2048;
    /**
     * Allocated on first use by getHeaderSb with room for 256 characters.
     */
    private StringBuilder headerParsingSb; // Temporary buffer used while
                                           // parsing the headers of this RO
    private ByteBuffer buffer;

    /**
     * Response headers trace when being built. Null most of the time.
     */
    private StringBuilder responseHeadersTrace;

    /**
     * When false, generateRestErrorResponse returns false, so fail leaves the body untouched.
     */
    private boolean isRestErrorResponseRequired = true;

    /**
     * Invoked for each HTTP response header line received.
     * @param headerLine - header "key: value" pair.
     */
    void appendResponseHeaderTrace(String headerLine) {
        // Tracing is on only at FINER or a more verbose level, that is a lower intValue. FINE
        // (500) returns here, while FINER (400) and FINEST (300) record. Lines are appended with
        // no separator added.
        if (RestHelper.getOperationTracingLevel().intValue() > Level.FINER.intValue()) {
            return;
        }
        if (responseHeadersTrace == null) {
            responseHeadersTrace = new StringBuilder(DEFAULT_HEADER_BUFFER_SIZE);
        }
        responseHeadersTrace.append(headerLine);
    }

    public String getResponseHeadersTrace() {
        // Uses the same level test as appendResponseHeaderTrace, so raising the level afterwards
        // hides a trace already recorded; null when nothing was recorded.
        return (RestHelper.getOperationTracingLevel().intValue() <= Level.FINER.intValue() && responseHeadersTrace != null) ?
                responseHeadersTrace.toString() : null;
    }

    private RestOperation() {
        // Every instance, clones included, takes the next value from the shared counter.
        this.id = nextId.getAndIncrement();
    }

    @Override
    public String toString() {
        // Diagnostic dump that includes the whole body string and both header directions; an
        // unknown content length prints as -1.
        return String.format("[\n id=%s\n referer=%s\n uri=%s\n method=%s\n statusCode=%d\n contentType=%s\n contentLength=%d\n contentRange=%s\n deadline=%s\n body=%s\n forceSocket=%s\n isResponse=%s\n retriesRemaining=%s\n coordinationId=%s\n isConnectionCloseRequested=%s\n isRestErrorResponseRequired=%s\n AdditionalHeadersAsString=\n%s\n ResponseHeadersTrace=%s]", this.id, this.referer, this.uri,
                getMethod(), getStatusCode(), getContentType(), getContentLength(), getContentRange(), getExpiration(),
                getBodyAsString(), getForceSocket(), isResponse(), getRetriesRemaining(), getCoordinationId(),
                this.isConnectionCloseRequested(), this.isRestErrorResponseRequired(), getAdditionalHeadersAsString("  "),
                getResponseHeadersTrace() == null ? "" : String.format(" %s\n", getResponseHeadersTrace()));
    }

    public long getId() {
        return this.id;
    }

    public StringBuilder getHeaderSb() {
        // Created on first request and reused afterwards; the builder is never reset here, so
        // callers clear it themselves between headers.
        if (this.headerParsingSb == null) {
            this.headerParsingSb = new StringBuilder(DEFAULT_HEADER_BUFFER_SIZE);
        }
        return this.headerParsingSb;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public void clearBuffer() {
        this.buffer = null;
    }

    /**
     * Grows or shrinks the buffer to fit. With no buffer and 1000 required, it allocates 16384; a
     * later call for 20000 replaces it with a 20000-byte buffer. A 4 MiB buffer asked for 100000
     * is over twice that size and over 1 MiB, so it is replaced by a 100000-byte buffer.
     * Replacement buffers are new and empty: the old contents are not carried over.
     */
    public ByteBuffer getBuffer(int requiredCapacity) {

        if (requiredCapacity > MAX_BODY_SIZE) {
            throw new IllegalArgumentException(requiredCapacity + " is more than " + MAX_BODY_SIZE);
        }

        if (this.buffer == null || this.buffer.capacity() < requiredCapacity) {
            this.buffer = ByteBuffer.allocate(Math.max(DEFAULT_BODY_SIZE, requiredCapacity));
        } else if (this.buffer.capacity() > requiredCapacity * 2 && this.buffer.capacity() > 1024 * 1024) {
            this.buffer = ByteBuffer.allocate(Math.max(requiredCapacity, DEFAULT_BODY_SIZE));
        }

        return this.buffer;
    }

    public String getReferer() {
        return this.referer;
    }

    public RestOperation setReferer(String referer) {
        this.referer = referer;
        return this;
    }

    int decrementRetriesRemaining() {
        // Pre-decrement returns the count left after this attempt: 5 becomes 4, and 4 is returned.
        return --this.retriesRemaining;
    }

    int getRetriesRemaining() {
        return this.retriesRemaining;
    }

    RestOperation clearRetriesRemaining() {
        // Sets the count to 0 and returns this operation.
        this.retriesRemaining = 0;
        return this;
    }

    public int getCompletionCount() {
        return this.completionCount.get();
    }

    void resetCompletionCount() {
        // Allows complete or fail to reach the completion again; only nestCompletion's wrapper
        // calls this.
        this.completionCount.set(0);
    }

    RestOperation setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    final Connection getConnection() {
        return this.connection;
    }

    /**
     * @return true if this request was sent from within this process, not received on a
     *         connection (a request forwarded from a client keeps the client's connection).
     */
    public boolean isInProcess() {
        return this.connection == null;
    }

    public String getXForwarderdFor() {
        return this.xForwardedFor;
    }

    /**
     * Checked in order: X-Forwarded-For; then, for an operation without a connection, the referer
     * or InProcess; then the channel's remote address; then the referer; and finally Unknown.
     */
    public String getRemoteSender() {
        if (this.xForwardedFor != null) {
            return this.xForwardedFor;
        }

        Connection opConnection = this.connection;
        if (opConnection == null) {
            if (this.referer != null) {
                return this.referer;
            } else {
                return REMOTE_SENDER_IN_PROCESS;
            }
        }

        // Any exception from getRemoteAddress is swallowed, and the lookup falls through to the
        // referer.
        if (opConnection.getChannel() != null) {
            try {
                SocketAddress socketAddress = opConnection.getChannel().getRemoteAddress();
                if (socketAddress != null) {
                    return socketAddress.toString();
                }
            } catch (Exception exception) {
                // Do nothing
            }
        }

        if (this.referer != null) {
            return this.referer;
        }

        return REMOTE_SENDER_UNKNOWN;
    }

    RestOperation setContentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public RestRequestCompletion getCompletion() {
        return this.completion;
    }

    /**
     * Restores the header byte count to 0, the content length to -1 and the status to 200 so that
     * a resent request starts clean; body, headers and parameters are kept.
     */
    void resetForRetry() {
        this.setHttpHeaderByteCount(0);
        this.setContentLength(UNKNOWN_CONTENT_LENGTH);
        this.setStatusCode(STATUS_OK);
    }

    public boolean isConnectionKeepAlive() {
        return this.isConnectionKeepAlive;
    }

    public RestOperation setConnectionKeepAlive(boolean isConnectionKeepAlive) {
        this.isConnectionKeepAlive = isConnectionKeepAlive;
        return this;
    }

    public boolean isConnectionCloseRequested() {
        return this.isConnectionCloseRequested;
    }

    RestOperation setConnectionClose(boolean isConnectionCloseRequested) {
        this.isConnectionCloseRequested = isConnectionCloseRequested;
        return this;
    }

    int getHttpHeaderByteCount() {
        return this.httpHeaderByteCount;
    }

    RestOperation setHttpHeaderByteCount(int byteCount) {
        this.httpHeaderByteCount = byteCount;
        return this;
    }

    /**
     * Turns the request into its response in place. Body, URI, auth data and the request-side
     * header slot are kept, while query parameters and the length are reset.
     */
    RestOperation flipToResponse() {
        // Runs while isResponse is still false, so the header is removed from the request slot;
        // moving it below the flag change would target the response slot instead.
        removeAdditionalHeader(TMUI_DUBBUF_HEADER);
        this.isResponse = true;

        if (this.buffer != null) {
            // clear resets position and limit but keeps the allocation, which getBuffer can then
            // reuse.
            this.buffer.clear();
        }

        /* No need for query parameters in the response */
        this.parameters.clear();

        /* Reset the body size */
        this.contentLength = UNKNOWN_CONTENT_LENGTH;
        return this;
    }

    public boolean isResponse() {
        return this.isResponse;
    }

    public RestOperation setForceSocket(boolean forceSocket) {
        this.isForceSocketEnabled = forceSocket;
        return this;
    }

    public boolean getForceSocket() {
        return this.isForceSocketEnabled;
    }

    public RestOperation setCompletion(RestRequestCompletion completion) {
        this.completion = completion;
        return this;
    }

    public RestOperation setMethod(RestMethod method) {
        this.method = method;
        return this;
    }

    public RestMethod getMethod() {
        return this.method;
    }

    public RestOperation setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
        return this;
    }

    public String getContentDisposition() {
        return this.contentDisposition;
    }

    public RestOperation setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getContentType() {
        return this.contentType;
    }

    public RestOperation setContentRange(String contentRange) {
        // Stores the trimmed value; a null argument throws NullPointerException.
        this.contentRange = contentRange.trim();
        return this;
    }

    public String getContentRange() {
        if (this.contentRange == null) {
            return null;
        }

        return this.contentRange.trim();
    }

    public String getAccept() {
        return this.accept;
    }

    public RestOperation setAccept(String accept) {
        this.accept = accept;
        return this;
    }

    private void setupAuthorizationData() {
        // Lazily creates the holder shared by all auth setters, so any single setter makes the
        // other auth getters return field values instead of null.
        if (this.authorizationData == null) {
            this.authorizationData = new AuthorizationData();
        }
    }

    public RestOperation setBasicAuthorization(String value) {
        setupAuthorizationData();
        this.authorizationData.basicAuthValue = value;
        return this;
    }

    /**
     * Stores the Base64 of "user:password"; for example, admin and secret give YWRtaW46c2VjcmV0. A
     * null user stores null, while a null password with a user gives "user:null" because of
     * String.format.
     */
    public RestOperation setBasicAuthorization(String user, String password) {
        setupAuthorizationData();

        String base64Auth = null;
        if (user != null) {
            String userPass = String.format("%s:%s", user, password);
            // getBytes with no argument uses the platform default charset.
            base64Auth = DatatypeConverter.printBase64Binary(userPass.getBytes());
        }

        this.authorizationData.basicAuthValue = base64Auth;

        return this;
    }

    public String getBasicAuthorization() {
        if (this.authorizationData == null) {
            return null;
        }

        return this.authorizationData.basicAuthValue;
    }

    public RestOperation setWwwAuthenticate(String authentication) {
        setupAuthorizationData();
        this.authorizationData.wwwAuthenticate = authentication;
        return this;
    }

    public RestOperation setXF5AuthToken(String token) {
        setupAuthorizationData();
        this.authorizationData.xF5AuthToken = token;
        return this;
    }

    public RestOperation setXF5AuthTokenState(AuthTokenItemState tokenState) {
        setupAuthorizationData();
        this.authorizationData.xF5AuthTokenState = tokenState;
        return this;
    }

    public RestOperation setXAuthToken(String token) {
        setupAuthorizationData();
        this.authorizationData.xAuthToken = token;
        return this;
    }

    public RestOperation setXForwardedFor(String xForwardedFor) {
        this.xForwardedFor = xForwardedFor;
        return this;
    }

    public String getWwwAuthenticate() {
        if (this.authorizationData == null) {
            return null;
        }
        return this.authorizationData.wwwAuthenticate;
    }

    public String getXF5AuthToken() {
        if (this.authorizationData == null) {
            return null;
        }
        return this.authorizationData.xF5AuthToken;
    }

    public AuthTokenItemState getXF5AuthTokenState() {
        if (this.authorizationData == null) {
            return null;
        }
        return this.authorizationData.xF5AuthTokenState;
    }

    public String getXAuthToken() {
        if (this.authorizationData == null) {
            return null;
        }
        return this.authorizationData.xAuthToken;
    }

    public RestOperation setTransferEncoding(String value) {
        this.transferEncoding = value;
        return this;
    }

    public String getTransferEncoding() {
        return this.transferEncoding;
    }

    /**
     * Picks an identity from one of three sources in order: device-token query parameters, then
     * the X-F5 auth token state, then Basic credentials; null if none applies. It is recomputed on
     * every call.
     */
    private IdentityData getAuthUserInfo() {
        IdentityData identityData = null;

        String ipAddress = getParameter("em_server_ip");
        String authToken = getParameter("em_server_auth_token");
        boolean isCmiKey = Boolean.parseBoolean(getParameter("em_cmi_key"));
        // With a device token present the method returns here whatever the outcome, so a token
        // that fails to decrypt or validate yields null and never falls back to the other sources.
        if (authToken != null) {
            DeviceAuthToken deviceAuthToken = null;
            try {
                deviceAuthToken = DeviceAuthTokenHelper.decryptAuthToken(authToken, ipAddress, isCmiKey);
            } catch (Throwable t) {
                LOGGER.fineFmt("%s. Error: %s", "Invalid device authentication token", RestHelper.throwableStackToString(t));
            }

            if (deviceAuthToken != null && deviceAuthToken.isValid()) {
                identityData = new IdentityData(deviceAuthToken.getUsername(), deviceAuthToken.getUserReference(), deviceAuthToken.getGroupReferences());
                // Side effect: marks the operation trusted, and it stays so for later calls.
                isTrustedRequest = true;
            } else {
                LOGGER.infoFmt("%s%s: %s", "Invalid device authentication token: ", REFERER_HEADER, getReferer());
            }
            return identityData;
        }

        AuthTokenItemState token = this.getXF5AuthTokenState();
        if (token != null) {
            // The token state is changed in place. A user name derived from the last path segment
            // of the user link is written back, so later calls and anyone sharing the state see
            // it.
            if (token.userName == null) {
                // might be missing the user name - try to derive it from the link.
                if (token.user != null && token.user.link != null) {
                    token.userName = RestHelper.getLastPathSegment(token.user.link);
                }
            }
            if (token.userName != null) {
                return new IdentityData(token.userName, token.user, token.groupReferences);
            }
        }

        String basicAuth = this.getBasicAuthorization();
        if (basicAuth != null) {
            // The value is decoded from Base64 with the platform default charset, and the user
            // reference is built from the decoded name; no password check happens here.
            String decodedString = new String(DatatypeConverter.parseBase64Binary(basicAuth));
            // Split with a limit of 2 keeps everything after the first colon in the password;
            // "admin:pa:ss" gives admin, and a value without a colon gives the whole string.
            String userName = decodedString.split(":", 2)[0];
            RestReference userRef = new RestReference(
                    RestHelper.buildPublicUri(
                            RestHelper.buildUriPath(WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH, userName)));
            return new IdentityData(userName, userRef, null);
        }

        return null;
    }

    /**
     * Get the authenticated user of this request.
     *
     * @return The name of the authenticated user. This could be null if no user
     *         is authenticated.
     */
    public String getAuthUser() {

        // Each call recomputes the identity, including any device-token decryption.
        IdentityData identityData = getAuthUserInfo();
        return identityData == null ? null : identityData.userName;
    }

    /**
     * Get the reference of the authenticated user of this request.
     *
     * @return The reference of the authenticated user. This could be null if no user
     *         is authenticated.
     */
    public RestReference getAuthUserReference() {
        IdentityData identityData = getAuthUserInfo();
        return identityData == null ? null : identityData.userReference;
    }

    /**
     * Get the group references for the authenticated user of this request.
     *
     * @return The group references for the authenticated user.
     */
    public List<RestReference> getAuthGroupReferences() {
        // Always returns a new, possibly empty, list that the caller may modify.
        List<RestReference> groupReferences = new ArrayList<>();

        IdentityData identityData = this.getAuthUserInfo();
        if (identityData != null && identityData.groupReferences != null) {
            groupReferences.addAll(identityData.groupReferences);
        }
        return groupReferences;
    }

    /**
     * Get both the user and group references for the authenticated user of this request.
     *
     * @return The list of identity references for the authenticated user.
     */
    public List<RestReference> getAuthIdentityReferences() {
        // Groups first, with the user reference appended last. Each getter recomputes the
        // identity, so getAuthUserInfo runs three times here.
        List<RestReference> list = getAuthGroupReferences();
        RestReference authUserReference = getAuthUserReference();
        if (authUserReference != null) {
            list.add(getAuthUserReference());
        }
        return list;
    }

    public String getAuthProviderName() {
        // Read the provider directly from the token instead of going through getAuthUserInfo
        AuthTokenItemState token = this.getXF5AuthTokenState();
        if (token != null) {
            return token.authProviderName;
        }
        return "local";
    }

    public long getContentLength() {
        return this.contentLength;
    }

    public boolean isContentLengthUnknown() {
        return this.contentLength == UNKNOWN_CONTENT_LENGTH;
    }

    public boolean isBodyEmpty() {
        // True if any single test holds. A body "abc" with the length still -1 counts as empty,
        // and so does a literal "{}".
        return isContentLengthUnknown() || // Unknown length, but possibly most
                                           // current
                getContentLength() == 0 || // Zero length known
                this.body == null || // No body
                this.body.isEmpty() || // It is empty
                this.body.equals(EMPTY_JSON_BODY); // Don't be fooled by
                                                   // unparsed JSON body
    }

    /**
     * Throws ClassCastException if the cached body was deserialized for a different type than
     * bodyClass.
     */
    public <T> T getTypedBody(Class<T> bodyClass) {
        return bodyClass.cast(getBody(bodyClass));
    }

    /**
     * Deserializes lazily and caches by type. A null, empty or "{}" body returns null. A pending
     * parsedBody is used once and then dropped; after that the cached object is returned while the
     * Type matches, and otherwise the string is deserialized again.
     */
    @SuppressWarnings("unchecked")
    public <T> T getBody(Type bodyType) {
        if ((this.body == null) || this.body.isEmpty() || this.body.equals(EMPTY_JSON_BODY)) {
            // Nothing to deserialize, return null instead
            return null;
        }

        // Deserializes from the element, then drops it, so the next check finds a cached object of
        // the same type and returns it.
        if (this.parsedBody != null) {
            // Deserialize if we have to
            deserializeBody(bodyType);

            // Don't keep the parsed body next to the deserialized one
            this.parsedBody = null;
        }

        // Type is compared by reference: the same Class object matches, but a distinct, equal
        // ParameterizedType does not, which only costs a new deserialization. A null result is
        // also deserialized again.
        if (this.deserializedBody == null) {
            // Deserialize if we got this far (using bodyClass)
            deserializeBody(bodyType);
        } else if (this.deserializedBodyType != bodyType) {
            // Deserialize again if we have a type mismatch
            deserializeBody(bodyType);
        }

        return (T) this.deserializedBody;
    }

    private void deserializeBody(Type bodyType) {

        // Uses the element when one is present and the string otherwise, and records the type that
        // the cache entry belongs to.
        if (this.parsedBody == null) {
            this.deserializedBody = gson.fromJson(this.body, bodyType);
        } else {
            this.deserializedBody = gson.fromJson(this.parsedBody, bodyType);
        }

        this.deserializedBodyType = bodyType;
    }

    public String getBodyAsString() {
        return this.body;
    }

    public byte[] getBinaryBody() {
        return this.binaryBody;
    }

    /**
     * Keeps at most one of body and binaryBody non-null. A non-null array clears the string body
     * and sets the length to its size; a null array zeroes the length only when no string body
     * remains.
     */
    public RestOperation setBinaryBody(byte[] binaryBody) {
        this.binaryBody = binaryBody;
        if (binaryBody != null) {
            // While this runs binaryBody is already set, so setBody(null) does not zero the length
            // before the next line sets it.
            setBody((String)null);
            this.contentLength = binaryBody.length;
        } else if (this.body == null) {
            this.contentLength = 0;
        }
        return this;
    }

    /**
     * Serializes body with gson and marks the content as JSON. When tracing is not OFF, a
     * RestWorkerState body also adds its generation as a query parameter, unless one is already
     * present.
     */
    public RestOperation setBody(Object body) {
        if (!RestHelper.getOperationTracingLevel().equals(Level.OFF)) {
            if (body instanceof RestWorkerState) {
                if (getParameter(GENERATION_QUERY_PARAM_NAME) == null) {
                    RestWorkerState rws = (RestWorkerState) body;
                    setParameter(GENERATION_QUERY_PARAM_NAME, Long.toString(rws.generation));
                }
            }
        }
        // The content type becomes JSON even when body is null.
        setContentType(RestOperation.MIME_TYPE_APPLICATION_JSON);
        // The conditional's type is String, so this calls setBody(String) rather than this
        // overload again.
        setBody(body == null ? null : toJson(body));
        return this;
    }

    /**
     * Set a parsed body. This is useful so that code does not have to re-serialize an element it
     * already Gson parsed.
     * @param newBody The new parsed element
     * @return This object
     */
    public RestOperation setParsedBody(JsonElement newBody) {
        // Keeps both the serialized string and the element, so getParsedBody returns this element
        // without reparsing and getBody deserializes from it. contentLength is not updated here.
        this.body = toJson(newBody);
        this.parsedBody = newBody;
        this.deserializedBody = null;
        this.deserializedBodyType = null;
        return this;
    }

    public JsonElement getParsedBody() {
        // Parses once and caches the result until the next body setter; malformed JSON makes the
        // parser throw.
        if (this.parsedBody == null && this.body != null) {
            this.parsedBody = new JsonParser().parse(this.body);
        }
        return this.parsedBody;
    }

    /**
     * Replacing the string clears every cached view. A non-null body takes its length from the
     * string and clears the binary body.
     */
    public RestOperation setBody(String body) {
        this.body = body;
        this.deserializedBody = null;
        this.deserializedBodyType = null;
        this.parsedBody = null;
        if (body != null) {
            this.contentLength = body.length();
            // body is already non-null at this point, so setBinaryBody(null) leaves contentLength
            // as set above.
            setBinaryBody(null);
        } else if (binaryBody == null) {
            this.contentLength = 0;
        }
        return this;
    }

    public RestOperation setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public URI getUri() {
        return this.uri;
    }

    /**
     * An operation with no URI counts as local. Otherwise RestHelper.isLocalHost decides based on
     * the host part.
     */
    public boolean isRemote() {
        if (getUri() == null) {
            return false;
        }

        return !RestHelper.isLocalHost(getUri().getHost());
    }

    public RestOperation setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public RestOperation setExpiration(Date expiration) {
        this.expiration = expiration;
        return this;
    }

    public Date getExpiration() {
        return this.expiration;
    }

    public Map<String, String> getParameters() {
        // Returns the live map, so changes the caller makes act on this operation directly.
        return this.parameters;
    }

    public RestOperation setParameter(String name, String value) {
        RestHelper.setKeyValuePair(this.parameters, name, value);
        return this;
    }

    public String getParameter(String name) {
        return this.parameters.get(name);
    }

    public void removeParameter(String name) {
        this.parameters.remove(name);
    }

    public void setCookies(Map<String, String> cookies) {
        setCookies(cookies, Direction.getDirection(this.isResponse));
    }

    /**
     * Rebuilds the whole Cookie header from the map: {a=1, b=2} becomes "a=1; b=2; " in map
     * iteration order. Names are trimmed, and values go through RestHelper.sanitizeHttpHeader.
     */
    public void setCookies(Map<String, String> cookies, Direction direction) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            sb.append(cookie.getKey().trim()).append("=")
                .append(RestHelper.sanitizeHttpHeader(cookie.getValue()))
                .append("; ");
        }
        // Added through addAdditionalHeader, so what happens to an existing Cookie field depends
        // on HttpHeaderFields.addHeaderField.
        addAdditionalHeader(direction, COOKIE_HEADER, sb.toString());
    }

    public Map<String, String> getCookies() {
        return getCookies(Direction.getDirection(this.isResponse));
    }

    /**
     * Returns a new map of trimmed names and values; changing it has no effect until it is passed
     * back to setCookies.
     */
    public Map<String, String> getCookies(Direction direction) {
        HashMap<String, String> cookieMap = new HashMap<>();
        // With no header slot this is EMPTY_STRING rather than null, so the parse step still runs,
        // on an empty string.
        String cookies = getAdditionalHeader(direction, COOKIE_HEADER);

        if (cookies != null) {
            RestHelper.parseRequestKeyValuePairs(cookies, cookieMap, COOKIE_HEADER_VALUE_SEPARATOR);
        }

        // Strip leading and trailing whitespace from cookie names and values.
        Map<String, String> trimmedCookies = new HashMap<>();
        for (String key : cookieMap.keySet()) {
            String trimmedKey = key.trim();
            String value = cookieMap.get(key);
            String trimmedValue = value.trim();
            trimmedCookies.put(trimmedKey, trimmedValue);
        }
        return trimmedCookies;
    }

    public RestOperation setCookie(String name, String value) {
        return setCookie(name, value, Direction.getDirection(this.isResponse));
    }

    /**
     * Read-modify-write: parses the current cookies, sets one pair, then writes them all back as a
     * single header value.
     */
    public RestOperation setCookie(String name, String value, Direction direction) {
        Map<String, String> cookies = getCookies(direction);
        RestHelper.setKeyValuePair(cookies, name, value);
        setCookies(cookies, direction);
        return this;
    }

    public String getCookie(String name) {
        return getCookie(name, Direction.getDirection(this.isResponse));
    }

    public String getCookie(String name, Direction direction) {
        Map<String, String> cookies = getCookies(direction);
        // getCookies always returns a map, so this test always passes and a missing cookie gives
        // null from the map lookup.
        if (cookies != null) {
            return cookies.get(name);
        }
        return null;
    }

    private void allocateHttpHeaders() {
        // Creates both slots as null; callers create each slot separately when they need it.
        if (this.additionalHeaders == null) {
            this.additionalHeaders = new HttpHeaderFields[2];
        }
    }

    public HttpHeaderFields getAdditionalHeaders() {
        // Unlike the Direction overload, this one does not create the slot, so it returns null
        // until something has added or read a header in the current direction.
        this.allocateHttpHeaders();
        return this.additionalHeaders[responseToIndex(this.isResponse)];
    }

    /**
     * Creates the slot if needed, so the result is never null.
     */
    public HttpHeaderFields getAdditionalHeaders(Direction specificDirection) {
        this.allocateHttpHeaders();
        if (this.additionalHeaders[specificDirection.getIndex()] == null) {
            this.additionalHeaders[specificDirection.getIndex()] = new HttpHeaderFields();
        }
        return this.additionalHeaders[specificDirection.getIndex()];
    }

    /**
     * Creates the slot for the current direction first, so the lookup below reaches
     * HttpHeaderFields instead of returning EMPTY_STRING.
     */
    public String getAdditionalHeader(String name) {
        this.allocateHttpHeaders();
        if (this.additionalHeaders[responseToIndex(this.isResponse)] == null) {
            additionalHeaders[responseToIndex(this.isResponse)] = new HttpHeaderFields();
        }
        return getAdditionalHeader(Direction.getDirection(this.isResponse), name);
    }

    /**
     * Returns EMPTY_STRING when the slot does not exist yet; otherwise the result comes from the
     * slot's getHeaderField.
     */
    public String getAdditionalHeader(Direction specificDirection, String name) {
        this.allocateHttpHeaders();
        if (this.additionalHeaders[specificDirection.getIndex()] == null) {
            return EMPTY_STRING;
        }
        return this.additionalHeaders[specificDirection.getIndex()].getHeaderField(name);
    }

    public void addAdditionalHeader(Direction specificDirection, String name, String value) {
        this.allocateHttpHeaders();
        if (this.additionalHeaders[specificDirection.getIndex()] == null) {
            additionalHeaders[specificDirection.getIndex()] = new HttpHeaderFields();
        }
        // Passes the direction's lowercase name, "request" or "response", as the third argument.
        this.additionalHeaders[specificDirection.getIndex()].addHeaderField(name, value, specificDirection.toString());
    }

    public String removeAdditionalHeader(String name) {
        return removeAdditionalHeader(Direction.getDirection(this.isResponse), name);
    }

    /**
     * Returns EMPTY_STRING when the slot was never created; otherwise the slot reports what it
     * removed.
     */
    public String removeAdditionalHeader(Direction specificDirection, String name) {
        this.allocateHttpHeaders();
        if (this.additionalHeaders[specificDirection.getIndex()] == null) {
            return EMPTY_STRING;
        }
        return this.additionalHeaders[specificDirection.getIndex()].removeHeaderField(name);
    }

    public void addAdditionalHeader(String name, String value) {
        addAdditionalHeader(Direction.getDirection(this.isResponse), name, value);
    }

    /**
     * Lists request then response headers, printing <empty> for any slot not yet created; used
     * only by toString.
     */
    private String getAdditionalHeadersAsString(String linePrefix) {
        this.allocateHttpHeaders();
        StringBuilder sb = new StringBuilder(linePrefix + "Request:");
        if (this.additionalHeaders[Direction.REQUEST.getIndex()] == null) {
            sb.append("<empty>");
        } else {
            sb.append(this.additionalHeaders[Direction.REQUEST.getIndex()].getAdditionalHeadersAsString(linePrefix));
        }
        sb.append(linePrefix + "Response:");
        if (this.additionalHeaders[Direction.RESPONSE.getIndex()] == null) {
            sb.append("<empty>");
        } else {
            sb.append(this.additionalHeaders[Direction.RESPONSE.getIndex()].getAdditionalHeadersAsString(linePrefix));
        }
        return sb.toString();
    }

    /**
     * Maps isResponse to a slot in additionalHeaders: REQUEST is 0 and RESPONSE is 1. clone relies
     * on these fixed indexes.
     */
    public enum Direction {
        REQUEST(false),
        RESPONSE(true);

        private int index;
        private String name;

        Direction(boolean isResponse) {
            this.index = isResponse ? 1 : 0;
            this.name = isResponse ? "response" : "request";
        }

        public int getIndex() {
            return this.index;
        }

        @Override
        public String toString() {
            return this.name;
        }

        public static Direction getDirection(boolean isResponse) {
            return isResponse ? Direction.RESPONSE : Direction.REQUEST;
        }

        public static Direction opposite(Direction direction) {
            if (direction == Direction.RESPONSE) {
                return Direction.REQUEST;
            }
            return Direction.RESPONSE;
        }
    }

    /**
     * Instance method that depends only on its argument: false gives 0, true gives 1.
     */
    public int responseToIndex(boolean isResponse) {
        return Direction.getDirection(isResponse).getIndex();
    }

    public RestOperation setCoordinationId(String value) {
        this.coordinationId = value;
        return this;
    }

    public String getCoordinationId() {
        return this.coordinationId;
    }

    public RestOperation setAllow(String value) {
        this.allow = value;
        return this;
    }

    public String getAllow() {
        return this.allow;
    }

    public RestOperation setOrigin(String value) {
        this.origin = value;
        return this;
    }

    public String getOrigin() {
        return this.origin;
    }

    public List<ParsedCollectionEntry> getParsedCollectionEntries() {
        return this.parsedUriCollectionEntries;
    }

    EnumSet<RestOperationFlags> getRestOperationFlags() {
        return this.restOperationFlags;
    }

    SigningEndpoint getSigningEndpoint() {
        return this.signingEndpoint;
    }

    RestOperation setSigningEndpoint(SigningEndpoint signingEndpoint) {
        this.signingEndpoint = signingEndpoint;
        return this;
    }

    public void setSourceAddress(SocketAddress sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public SocketAddress getSourceAddress() {
        return this.sourceAddress;
    }

    RestOperation setCoordinatedTaskValidationDisabled(boolean isValidationDisabled) {
        this.isCoordinatedTaskValidationDisabled = isValidationDisabled;
        return this;
    }

    boolean isCoordinatedTaskValidationDisabled() {
        return this.isCoordinatedTaskValidationDisabled;
    }

    public boolean isRollbackRequest() {
        return this.isRollbackRequest;
    }

    public RestOperation setRollbackRequest(boolean isRollback) {
        this.isRollbackRequest = isRollback;
        return this;
    }

    public RestOperation setParsedCollectionEntries(List<ParsedCollectionEntry> parsedList) {
        this.parsedUriCollectionEntries = parsedList;
        return this;
    }

    /**
     * True when no content type is set, or when the type contains application/json, and error
     * responses are required. "application/json; charset=UTF-8" passes, "text/html" does not.
     */
    public boolean generateRestErrorResponse() {
        return ((getContentType() == null) || getContentType().contains(MIME_TYPE_APPLICATION_JSON)) &&
               isRestErrorResponseRequired();
    }

    public boolean isRestErrorResponseRequired() {
        return this.isRestErrorResponseRequired;
    }

    public RestOperation setIsRestErrorResponseRequired(boolean isRestErrorResponseRequired) {
        this.isRestErrorResponseRequired = isRestErrorResponseRequired;
        return this;
    }

    public String getIdentifiedGroupName() {
        return this.identifiedGroupName;
    }

    public boolean isTrustedRequest() {
        return this.isTrustedRequest;
    }

    /**
     * Only called when the request is completed successfully, otherwise fail
     * should be called. Only the first call invokes the completion; later
     * calls are ignored.
     */
    public void complete() {
        // Any call after the first returns here. A repeat on an operation whose status is below
        // 400 is logged at FINE with a stack trace to show where the duplicate came from.
        if (this.completionCount.incrementAndGet() > 1) {
            if (this.statusCode < STATUS_FAILURE_THRESHOLD) {
                // Log only successes
                LOGGER.fine(RestHelper.throwableStackToString(new IllegalStateException(
                        String.format("Already completed:Referer:%s, target:%s", this.referer, this.uri))));
            }
            return;
        }

        // The count stays incremented, so a later fail on this operation also returns early.
        if (this.completion == null) {
            return;
        }

        // Checked after the count is taken, so this exception leaves the operation counted as
        // finished and the completion is never called.
        if (this.statusCode >= STATUS_BAD_REQUEST) {
            throw new IllegalStateException("Error status code set for success completion: " + this.statusCode);
        }
        try {
            // If the completion's own completed handler throws, the error is converted and passed
            // to failed on the same completion; an exception from failed is only logged.
            this.completion.completed(this);
        } catch (Throwable e) {

            try {
                // Report the failure of the completion back to it
                LOGGER.fine(String.format("Failed attempting to complete a successful request: %s", RestHelper.throwableStackToString(e)));
                Exception ex = RestHelper.convertToException(e);
                this.completion.failed(ex, this);
            } catch (Exception eInsideFail) {
                LOGGER.severeFmt("Exception:%s Stack:%s", eInsideFail.toString(), RestHelper.throwableStackToString(eInsideFail));
            }
        }
    }

    /**
     * Fails the request with the current status code and the provided exception
     *
     * @param ex
     *            the exception that caused the response to fail
     * @param err
     *            error body specific to the context
     */
    public void fail(Exception ex, RestErrorResponse err) {
        // Fills err from this operation and stores it as a JSON body, then fails with ex. The
        // original body, cut to 2048 characters, travels inside err.
        try {

            // Error messages should not be too long
            String existingBody = this.body;
            if (existingBody != null && !existingBody.isEmpty()) {
                existingBody = existingBody.substring(0, Math.min(existingBody.length(), DEFAULT_ERROR_BODY_LIMIT));
            }

            err
                .setOriginalRequestBody(existingBody)
                .setCode(this.statusCode)
                .setErrorStack(RestHelper.throwableStackToList(ex))
                .setReferer(this.referer)
                .setRestOperationId(this.id);

            // setBody(Object) also sets the content type to JSON, so when error responses are
            // required, fail(Throwable) finds this body with a non-zero code and keeps it instead
            // of replacing it.
            setBody(err);

        } finally {
            // Runs even if filling or serializing err throws, so the completion is still told of
            // the failure.
            fail(ex);
        }
    }

    /**
     * @param t Throwable that caused the failure
     */
    public void fail(Throwable t) {

        // Shares the counter with complete, so whichever of the two runs first is the only one
        // that reaches the completion.
        if (this.completionCount.incrementAndGet() > 1) {
            return;
        }

        if (this.completion == null) {
            return;
        }

        if (t == null) {
            t = new IllegalArgumentException("t provided was null");
        }

        Exception ex = null;
        try {
            // The status code could still be 200 if an exception was thrown
            // before the reply was formulated. If so, reset it to 400.
            if (this.statusCode == STATUS_OK || this.statusCode == STATUS_ACCEPTED) {
                this.statusCode = STATUS_BAD_REQUEST;
                // Only 200 and 202 are rewritten. A 202 with RestWorkerUriNotFoundException ends
                // as 404, any other throwable gives 400, and codes such as 201 or 500 stay as they
                // are.
                if (t instanceof RestWorkerUriNotFoundException) {
                    this.statusCode = STATUS_NOT_FOUND;
                }
            }

            // Writes an error body only for JSON or untyped content when error responses are
            // required.
            if (generateRestErrorResponse()) {
                setErrorResponseBody(t);
            }
            ex = RestHelper.convertToException(t);
        } catch (Exception e) {
            // Reported and ignored.
            LOGGER.severe(RestHelper.throwableStackToString(e));
            return;
        } finally {
            // The finally block also runs after the catch block returns, so failed is reached in
            // every case that gets this far, with ex still null if convertToException did not
            // return.
            this.completion.failed(ex, this);
        }
    }

    /**
     * Ensures the body is an error response. An empty body gets a new one; an existing body is
     * kept if it already deserializes into a meaningful RestErrorResponse, and otherwise is
     * wrapped, cut to 2048 characters, as originalRequestBody.
     */
    public void setErrorResponseBody(Throwable ex) {
        String existingBody = this.getBodyAsString();
        if (existingBody == null || existingBody.isEmpty()) {
            setBody(RestErrorResponse.create()
                    .setCode(this.statusCode)
                    .setMessage(ex.getLocalizedMessage())
                    .setReferer(this.referer)
                    .setRestOperationId(this.id)
                    .setErrorStack(RestHelper.throwableStackToList(ex)));
        } else {
            existingBody = existingBody.substring(0, Math.min(existingBody.length(), DEFAULT_ERROR_BODY_LIMIT));
            try {
                // May return the cached object when it was built for RestErrorResponse.class;
                // malformed JSON throws and is handled by the catch below.
                Object errorResponse = getBody(RestErrorResponse.class);
                // A valid RestErrorResponse body is kept as is. A body that is not a
                // RestErrorResponse may still deserialize into one full of nulls, so
                // at least one of its attributes must be set.
                RestErrorResponse restErrorResponse = null;
                boolean isValidRestErrorResponse = false;
                if (errorResponse instanceof RestErrorResponse) {
                    restErrorResponse = (RestErrorResponse) errorResponse;
                    isValidRestErrorResponse = restErrorResponse.getCode() != 0 ||
                            restErrorResponse.getOriginalRequestBody() != null || restErrorResponse.getMessage() != null;
                }
                // An arbitrary JSON object such as {"x":1} deserializes with code 0 and null
                // fields, so it fails the validity test and is wrapped.
                if ((errorResponse == null) || (restErrorResponse == null) || !isValidRestErrorResponse) {
                    setBody(RestErrorResponse.create()
                            .setCode(this.statusCode)
                            .setOriginalRequestBody(existingBody)
                            .setMessage(ex.getLocalizedMessage())
                            .setReferer(this.referer)
                            .setRestOperationId(this.id)
                            .setErrorStack(RestHelper.throwableStackToList(ex)));
                }
            } catch (Exception jsonException) {
                // The parse error is attached to the throwable, so it shows up in the error stack
                // written below.
                ex.addSuppressed(jsonException);
                setBody(RestErrorResponse.create()
                        .setCode(this.statusCode)
                        .setMessage(ex.getLocalizedMessage())
                        .setOriginalRequestBody(existingBody)
                        .setReferer(this.referer)
                        .setRestOperationId(this.id)
                        .setErrorStack(RestHelper.throwableStackToList(ex)));
            }
        }
    }

    /**
     * Gives the copy a new id and a fresh completion count. Parameters, flags, auth data and
     * header slots are duplicated, while the completion, URI, connection, body array, parsedBody
     * and token state are shared. isResponse, the keep-alive and close flags, header byte count,
     * buffer, deserialized body, parsed collection entries, origin and the coordinated-task flag
     * keep their defaults.
     */
    @Override
    public Object clone() {
        RestOperation copy = new RestOperation();
        copy.completion = this.completion;
        copy.retriesRemaining = this.retriesRemaining;

        copy.parameters = new HashMap<>(this.parameters);

        copy.uri = this.uri;
        copy.expiration = this.expiration;
        copy.method = this.method;
        copy.accept = this.accept;
        copy.allow = this.allow;
        copy.contentType = this.contentType;
        copy.contentDisposition = this.contentDisposition;
        copy.body = this.body;
        copy.binaryBody = this.binaryBody;
        copy.contentLength = this.contentLength;
        copy.contentRange = this.contentRange;
        copy.parsedBody = this.parsedBody;
        copy.isForceSocketEnabled = this.isForceSocketEnabled;
        copy.isRollbackRequest = this.isRollbackRequest;
        // Requires a non-null flag set, which holds for every operation built through create or
        // clone.
        copy.restOperationFlags = EnumSet.copyOf(this.restOperationFlags);
        copy.signingEndpoint = this.signingEndpoint;
        copy.connection = this.connection;
        copy.statusCode = this.statusCode;
        if (this.authorizationData != null) {
            copy.authorizationData = new AuthorizationData();
            copy.authorizationData.basicAuthValue = this.authorizationData.basicAuthValue;
            copy.authorizationData.xAuthToken = this.authorizationData.xAuthToken;
            copy.authorizationData.xF5AuthToken = this.authorizationData.xF5AuthToken;
            copy.authorizationData.xF5AuthTokenState = this.authorizationData.xF5AuthTokenState;
            copy.authorizationData.wwwAuthenticate = this.authorizationData.wwwAuthenticate;
        }
        copy.transferEncoding = this.transferEncoding;
        copy.sourceAddress = this.sourceAddress;
        copy.referer = this.referer;
        copy.coordinationId = this.coordinationId;
        copy.xForwardedFor = this.xForwardedFor;
        copy.identifiedGroupName = this.identifiedGroupName;
        copy.isTrustedRequest = this.isTrustedRequest;
        // The trace builder is shared, not copied, and only when tracing is at FINER or more
        // verbose.
        if (RestHelper.getOperationTracingLevel().intValue() <= Level.FINER.intValue()) {
            copy.responseHeadersTrace = this.responseHeadersTrace;
        }

        // Request and response header fields are copied, not shared
        if (this.additionalHeaders != null && this.additionalHeaders[0] != null) {
            copy.allocateHttpHeaders();
            copy.additionalHeaders[0] = (HttpHeaderFields)this.additionalHeaders[0].clone();
        }
        if (this.additionalHeaders != null && this.additionalHeaders[1] != null) {
            copy.allocateHttpHeaders();
            copy.additionalHeaders[1] = (HttpHeaderFields)this.additionalHeaders[1].clone();
        }
        copy.isRestErrorResponseRequired = this.isRestErrorResponseRequired;

        return copy;
    }

    /**
     * The copy ends up with exactly one flag. The original's flags are left unchanged because
     * clone copied the set.
     */
    static RestOperation cloneAndReplaceFlags(RestOperation original, RestOperationFlags flags) {
        RestOperation copy = (RestOperation) original.clone();
        copy.restOperationFlags.clear();
        copy.restOperationFlags.add(flags);
        return copy;
    }

    public static String toJson(Object src) {
        // Uses the plain converter; RestWorkerState values go through the custom serializer only
        // in toJsonWithEnumValues.
        return gson.toJson(src);
    }

    public static JsonElement toJsonTree(Object src) {
        return gson.toJsonTree(src);
    }

    public static String toJsonWithEnumValues(Object src) {
        return extendedGson.toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(Reader json, Class<T> classOfT) throws JsonSyntaxException {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(JsonElement parsedJson, Class<T> classOfT) throws JsonSyntaxException {
        return gson.fromJson(parsedJson, classOfT);
    }

    public static <T> T fromObject(Object src, Class<T> classOfT) throws JsonSyntaxException {
        // Converts by a JSON round trip, so only what gson writes and reads survives; the result
        // is a new object, not a cast of src.
        return gson.fromJson(gson.toJson(src), classOfT);
    }

    /**
     * This is a basic log function that creates a fine level log that is used
     * for debugging.
     *
     * @param logger The logger provided by the caller
     */
    public void log(Logger logger) {
        // Skips building the string entirely unless FINE is loggable on the caller's logger.
        if (!logger.isLoggable(Level.FINE)) {
            return;
        }
        // Logs at most the first 64 characters of the body, on their own line.
        String body = this.getBodyAsString() != null ? //
                ("\n" + this.getBodyAsString().substring(0, Math.min(this.getBodyAsString().length(), 64))) //
                : "";
        logger.fine(String.format("%s %s %s", this.getMethod(), this.getUri(), body));
    }

    /**
     * A simple wrapper function that wraps the existing completion and implements the parent completion.
     * Allows the ability to have a parent - child callback
     *
     * @param completion The RestRequestCompletion of the parent.
     * @return RestOperation with nested completion routines
     */
    public RestOperation nestCompletion(RestRequestCompletion completion) {
        // Makes the parent completion the one that is called, while keeping the original
        // completion. Either callback first resets the count and restores the original completion,
        // so the operation can be finished again once the parent completion takes over. failed
        // forwards the request argument; completed forwards this operation.
        RestRequestCompletion original = this.completion;
        RestRequestCompletion wrapper = new RestRequestCompletion() {

            @Override
            @SuppressWarnings("synthetic-access")
            public void failed(Exception ex, RestOperation request) {
                // Reset before the parent runs so that a complete or fail call from inside it is
                // not dropped as a duplicate.
                request.resetCompletionCount();
                request.setCompletion(original);
                completion.failed(ex, request);
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void completed(RestOperation request) {
                request.resetCompletionCount();
                request.setCompletion(original);
                completion.completed(RestOperation.this);
            }
        };
        return this.setCompletion(wrapper);
    }
}
