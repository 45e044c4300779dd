/*
 * Forwards every request routed to it under its external URI to an internal worker on localhost,
 * as given by a ForwarderWorkerRequest mapping. For each request, onForward may check the Origin
 * against the shared CORS whitelist. It then asks the ForwarderWorker for permission, clones the
 * request, rebuilds the query without certain parameters, rewrites the path and port, and sends
 * the clone. The clone's completion copies headers, body and status back onto the original before
 * completing or failing it. One static audit logger, configured from the java.util.logging
 * properties file, records most outcomes through scheduled tasks; if that system property is
 * unset, nothing is audited.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CorsWhitelistCache;
import com.f5.rest.common.RestErrorResponse;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerUriNotFoundException;
import com.f5.rest.common.WellKnownPorts;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Forwards requests on an external URI to the mapped internal worker
 */
public class ForwarderPassThroughWorker extends RestWorker{

    /**
     * Query parameter names that are never copied into the forwarded query. When they are the only
     * parameters present, the audit record also drops the query.
     */
    private static final HashSet<String> tmmQueryParameters =
            new HashSet<>(Arrays.asList("f5-remote-host", "em_cmi_key",
                    "em_server_ip", "em_server_auth_token"));
    /**
     * IOExceptions to an internal worker on another port are counted, and the first two return
     * early from checkIfInternalWorkerGone.
     */
    private static final int FAILURE_THRESHOLD = 3;
    private int failureCount = 0;
    /**
     * Supplies the external and internal paths, the target port and the isExplicit flag.
     */
    private final ForwarderWorkerRequest mapping;
    private final ForwarderWorker forwarder;

    /**
     * System property naming the logging properties file; the AUDIT_LOGGING keys below are read
     * from inside that file.
     */
    private static final String JAVA_LOGGING_PROPERTIES_FILE = "java.util.logging.config.file";
    private static final String AUDIT_LOGGING_PATTERN = "audit.logging.FileHandler.pattern";
    private static final String AUDIT_LOGGING_LIMIT = "audit.logging.FileHandler.limit";
    private static final String AUDIT_LOGGING_COUNT = "audit.logging.FileHandler.count";
    private static final String AUDIT_LOGGING_APPEND = "audit.logging.FileHandler.append";
    private static final String AUDIT_LOGGING_LEVEL = "audit.logging.FileHandler.level";
    /**
     * Used together with the sandbox id to build the log file pattern whenever the id is set.
     */
    private static final String AUDIT_LOG_FILE_PREFIX = "/var/log/restjavad-audit.";
    private static final Logger AUDIT_LOGGER = Logger.getLogger(ForwarderPassThroughWorker.class.getName());
    private static CorsWhitelistCache corsWhitelistCache = CorsWhitelistCache.getCache(); 

    /**
     * Builds the audit logger at most once: the method is synchronized and returns early once the
     * logger is set, so the static block and every onStart share one instance. Limit and count
     * must be integers; a missing or invalid value raises NumberFormatException, which is caught
     * and logged, leaving the logger without a file handler.
     */
    private static synchronized void createAuditLogger() {
        if (auditLogger != null) {
            return;
        }

        String loggingPropertyFile = System.getProperty(
                JAVA_LOGGING_PROPERTIES_FILE);
        
        if (loggingPropertyFile == null || loggingPropertyFile.isEmpty()) {
            return;
        }

        auditLogger = new RestLogger(ForwarderPassThroughWorker.class.getName(), "audit", AUDIT_LOGGER);

        try {
            FileInputStream propStream = new FileInputStream(loggingPropertyFile);
            Properties logProperties = new Properties();
            logProperties.load(propStream);

            auditLogger.setUseParentHandlers(false);

            String pattern = logProperties.getProperty(
                    AUDIT_LOGGING_PATTERN, "");
            // A sandbox id overrides the configured pattern. %g is FileHandler's generation number
            // for rotated files, so an id of "7" gives /var/log/restjavad-audit.7.%g.log.
            if (WellKnownPorts.getSandboxId() != null) {
                pattern = AUDIT_LOG_FILE_PREFIX + WellKnownPorts.getSandboxId() + ".%g.log";
            }

            // An empty pattern means no file handler is attached.
            if (!pattern.isEmpty()) {
                auditLogger.addHandler(new FileHandler(pattern, 
                                    Integer.parseInt(logProperties.getProperty(AUDIT_LOGGING_LIMIT)),
                                    Integer.parseInt(logProperties.getProperty(AUDIT_LOGGING_COUNT)), 
                                    Boolean.parseBoolean(logProperties.getProperty(AUDIT_LOGGING_APPEND))));
                String level = logProperties.getProperty(AUDIT_LOGGING_LEVEL);
                // The level is optional. Level.parse throws IllegalArgumentException for an
                // unknown name, and that exception is not caught here.
                if (level != null) {
                    auditLogger.setLevel(Level.parse(level));
                }
            }
        } catch (IOException ex) {
            auditLogger.info("Unable to load audit logging properties, logging to default logger.");
        } catch (NumberFormatException ex) {
            auditLogger.info("Invalid logging limit or count in audit logging properties file (must be an integer), logging to default logger.");
        }
    }

    static {
        // Runs at class initialization, before any instance exists.
        createAuditLogger();
    }

    /**
     * The declaration has no initializer, so it does not reset the value already set by the static
     * block above, which runs first in textual order.
     */
    private static RestLogger auditLogger;

    private static RestLogger getAuditLogger() {
        return auditLogger;
    }


    /**
     * Constructor
     * @param mapping forwarding mapping
     * @param forwarder ForwarderWorker
     */
    public ForwarderPassThroughWorker(ForwarderWorkerRequest mapping, ForwarderWorker forwarder) {
        this.mapping = mapping;
        this.forwarder = forwarder;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        this.setHelper(true);
        this.setPassThrough(true);
        createLogger();
        // Declares the CORS whitelist worker's URI as a dependency of this worker.
        super.setDependencies(new URI(CorsWhitelistWorker.WORKER_URI_PATH));
        super.onStart(server);
        // Does nothing if the logger already exists; otherwise it tries again in case the system
        // property has been set since class initialization.
        createAuditLogger();

        List<String> uriPaths = new ArrayList<>();
        // Match all the uris
        uriPaths.add("*");
        getServer().registerCollectionWorker(uriPaths, this);
    }

    /**
     * Writes one JSON audit record for the request. When stripQuery is true, the query and
     * fragment are dropped from the logged URI.
     */
    private void auditLog(final RestOperation request, final boolean stripQuery) {
        RestLogger audit = getAuditLogger();
        if (audit == null) {
            return;
        }
        // The record is built later on a scheduled task, so it reads the request's status and URI
        // as they are at that time, after complete or fail.
        scheduleTask(new Runnable() {
            @Override
            public void run() {
                RestOperationAuditRecord auditRecord = new RestOperationAuditRecord();
                URI uri = request.getUri();
                if (stripQuery) {
                    try {
                        uri = new URI(uri.getScheme(),
                                uri.getUserInfo(),
                                uri.getHost(),
                                uri.getPort(),
                                uri.getPath(),
                                null,
                                null);
                    } catch (Exception exception) {
                        //fall through
                    }
                }
                if (request.getAuthProviderName() != null) {
                    auditRecord.user = request.getAuthProviderName() + "/" + request.getAuthUser();
                } else {
                    auditRecord.user = request.getAuthUser();
                }
                auditRecord.method = request.getMethod();
                auditRecord.uri = uri;
                auditRecord.status = request.getStatusCode();
                auditRecord.from = request.getRemoteSender();

                // Helper requests need lower logging level than other requests

                if (isHelperUri(request.getUri())) {   
                    audit.finest(RestOperation.toJson(auditRecord));
                } else {
                    if(request.getMethod() == RestOperation.RestMethod.GET || request.getMethod() == RestOperation.RestMethod.OPTIONS) {
                        audit.fine(RestOperation.toJson(auditRecord));
                    } else {
                        audit.info(RestOperation.toJson(auditRecord));
                    }
                }

                
            }
        }, 0, 1);
    }

    private boolean isCorsEnabled = false;
    private void onForward(RestOperation request) {

        if(isCorsEnabled) {
            String origin = request.getAdditionalHeader(RestOperation.Direction.REQUEST, "Origin");
            if(origin != null && !origin.isEmpty()) {
                checkCorsRequest(request, origin);
            }
        }

        // When permission is refused, nothing is forwarded and this method only writes an audit
        // record.
        if (!forwarder.evaluatePermission(request)) {
            auditLog(request, false);
            return;
        }

        cloneAndForwardRequest(request);
    }

    private void cloneAndForwardRequest(final RestOperation request) {
        // The clone is rewritten and sent; the original stays untouched to receive the response.
        final RestOperation requestClone = (RestOperation) request.clone();

        // see if we have any extra f5-tmm parameters
        boolean hasParameters = false;
        StringBuilder querySb = null;
        char separator = '?';

        Map <String, String> requestParameters = requestClone.getParameters();
        // For example, parameters {a="x y", em_cmi_key="k"} give the query "?a=x+y". A key whose
        // value is null still sets hasParameters but adds nothing.
        for (String key : requestParameters.keySet()) {
            if (tmmQueryParameters.contains(key)) {
                continue;
            }
            hasParameters = true;
            if(querySb == null){
                querySb = new StringBuilder();
            }
            String value = requestParameters.get(key);
            if (value == null) {
                continue;
            }

            String encodedKey;
            try {
                // Form encoding turns spaces into '+', and '/', ':', '[' and ']' are restored. For
                // example, "a b/c:[1]" becomes "a+b/c:[1]". Keys are form encoded with nothing restored.
                value = URLEncoder
                        .encode(value, "UTF-8")
                        .replace("%2F", "/")
                        .replace("%3A", ":")
                        .replace("%5B", "[")
                        .replace("%5D", "]");
                encodedKey = URLEncoder.encode(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is supported on every Java platform, so this branch is not reached in
                // practice.
                request.setBody(null);
                request.fail(e);
                auditLog(request, false);
                return;
            }

            querySb.append(separator);
            querySb.append(encodedKey).append('=').append(value);
            separator = '&';
        }

        // Must be computed before the clear below. It is true when the request had parameters but
        // all of them were dropped ones, for example only f5-remote-host.
        boolean stripQuery = requestClone.getParameters().size() > 0 && !hasParameters;
        // The parameters are cleared because the query is now carried in the rebuilt URI.
        requestClone.getParameters().clear();
        // The clone carries the authenticated user name with an empty password.
        requestClone.setBasicAuthorization(request.getAuthUser(), "");

        // The raw path keeps its percent-encoding, and replace swaps every occurrence of this
        // worker's path. For example, worker path /mgmt/ext with internal path /mgmt/int turns
        // /mgmt/ext/items into /mgmt/int/items.
        String newPath = request.getUri().getRawPath();
        newPath = newPath.replace(this.getUri().getPath(), this.mapping.internal);

        StringBuilder sb = new StringBuilder();
        // The target is always plain HTTP to localhost on the mapped port.
        sb.append("http://").append("localhost").append(":").append(this.mapping.port).append(newPath);

        if (hasParameters) {
            sb.append(querySb.toString());
        }

        URI internalUri = null;
        try {
            internalUri = new URI(sb.toString());
        } catch (URISyntaxException e) {
            // URISyntaxException messages read "reason at index n: input". Only the part before
            // the colon, for example "Illegal character in query at index 12", goes into the 400
            // error body.
            if (e.getMessage().contains("Illegal character in query at index")) {
                String errorMsg = String.format("Error:%s. ForwarderPassThroughWorker Line:%d",
                        e.getMessage().substring(0, e.getMessage().indexOf(':')),
                        Thread.currentThread().getStackTrace()[1].getLineNumber());

                RestErrorResponse errorResponse = RestErrorResponse.create()
                                                            .setCode(400L)
                                                            .setMessage(errorMsg)
                                                            .setReferer(request.getReferer())
                                                            .setRestOperationId(request.getId())
                                                            .setErrorStack(null);

                request.setBody(errorResponse);
                request.fail(null);
                auditLog(request, false);
                return;
            }

           // Any other syntax error fails the request without an error body.
           request.fail(new Exception("Malformed URI"));
            auditLog(request, false);
            return;
        }

        requestClone.setUri(internalUri);

        // on explicit mappings, reject paths that carry a helper suffix
        // after the internal path
        if (this.mapping.isExplicit) {
            // replaceAll treats the internal path as a regular expression. If anything remains and
            // removeHelperSuffix returns non-null, the request fails as not found; no audit record
            // is written on this path.
            String removedInternal = RestHelper.normalizeUriPath(
                    requestClone.getUri().getPath().replaceAll(this.mapping.internal, ""));

            if (!removedInternal.isEmpty()) {
                String entry = RestWorker.removeHelperSuffix(removedInternal);
                if (entry != null) {
                    request.setBody(null);
                    request.fail(new RestWorkerUriNotFoundException(""));
                    return;
                }
            }
        }

        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(final RestOperation requestClone) {
                // Content-Range, Allow and the binary body are copied only when present, so the
                // original's values are not overwritten with null. Type, disposition, forwarding
                // header, text body and status are always copied.
                if (requestClone.getContentRange() != null) {
                    request.setContentRange(requestClone.getContentRange());
                }
                if (requestClone.getAllow() != null) {
                    request.setAllow(requestClone.getAllow());
                }
                request.setContentType(requestClone.getContentType());
                request.setContentDisposition(requestClone.getContentDisposition());
                request.setXForwardedFor(requestClone.getXForwarderdFor());
                if (requestClone.getBinaryBody() != null) {
                    request.setBinaryBody(requestClone.getBinaryBody());
                }
                request.setBody(requestClone.getBodyAsString());
                request.setStatusCode(requestClone.getStatusCode());
                request.complete();
                // The audit runs after complete, with the query removed when only dropped
                // parameters were present.
                auditLog(request, stripQuery);
            }

            @Override
            public void failed(Exception ex, final RestOperation requestClone) {
                if (requestClone.getContentRange() != null) {
                    request.setContentRange(requestClone.getContentRange());
                }
                if (requestClone.getAllow() != null) {
                    request.setAllow(requestClone.getAllow());
                }
                request.setContentType(requestClone.getContentType());
                request.setContentDisposition(requestClone.getContentDisposition());
                request.setXForwardedFor(requestClone.getXForwarderdFor());
                request.setBody(requestClone.getBodyAsString());
                request.setStatusCode(requestClone.getStatusCode());
                // The failure path also carries the error-response flag across, and then checks
                // whether the internal worker is still reachable.
                request.setIsRestErrorResponseRequired(requestClone.isRestErrorResponseRequired());
                request.fail(ex);
                auditLog(request, stripQuery);
                checkIfInternalWorkerGone(ex, requestClone.getUri());
            }
        };

        requestClone.setCompletion(completion);
        RestRequestSender.sendRequest(requestClone);
    }

    /**
     * An IOException to a different port counts toward FAILURE_THRESHOLD. For example, the third
     * such failure makes failureCount 3, which is not below 3, so the method goes on. Other
     * exceptions skip the counting.
     */
    protected void checkIfInternalWorkerGone(Exception ex, URI internalUri) {
        if (ex instanceof IOException) {
            // internal worker maybe offline
            if (this.mapping.port != this.getServer().getPort()) {
                this.failureCount++;
                if (this.failureCount < FAILURE_THRESHOLD) {
                    return;
                }
            }
        }
        if (ex instanceof RestWorkerUriNotFoundException) {
            // The warning is logged only when the mapped internal path is no longer registered on
            // this server.
            if (!this.getServer().checkIsWorkerRegistered(this.mapping.internal)) {
               Logger.getAnonymousLogger().warning(
                        String.format("Cant forward to URI %s due to failure:%s", this.mapping.external, internalUri, ex));
            }
        }
    }

    @Override
    protected void onGet(RestOperation request) {
        // Every verb takes the same path; the ForwarderWorker decides permission per request.
        onForward(request);
    }

    @Override
    protected void onQuery(RestOperation request) {
        onForward(request);
    }

    @Override
    protected void onPost(RestOperation request) {
        onForward(request);
    }

    @Override
    protected void onPut(RestOperation request) {
        onForward(request);
    }

    @Override
    protected void onPatch(RestOperation request) {
        onForward(request);
    }

    @Override
    protected void onDelete(RestOperation request) {
        onForward(request);
    }

    @Override
    protected void onOptions(RestOperation request) {
        onForward(request);
    }

    /**
     * An allowed origin gets an audit record and a CORS response header. The Origin header is
     * removed from the original before cloneAndForwardRequest clones it, so the internal worker
     * does not receive it. A refused origin fails the request with status 405.
     */
    private void checkCorsRequest(RestOperation request, String origin) {
        if (this.isRemoteDomainAllowed(origin)) {
            auditLog(request, false);
            request.getAdditionalHeaders(RestOperation.Direction.RESPONSE).addCORSResponse(origin, "");
            request.removeAdditionalHeader("Origin");
        } else {
            request.setStatusCode(405);
            request.fail(new Exception("Domain not allowed for Cross Origin Resource Sharing"));
        }
    }

    private boolean isRemoteDomainAllowed(String origin) {
        // Checks the origin against the shared whitelist cache.
        return corsWhitelistCache.checkCache(origin);
    }
}
