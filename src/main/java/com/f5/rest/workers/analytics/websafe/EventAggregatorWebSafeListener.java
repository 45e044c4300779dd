/*
 * Runs an embedded HTTP server that receives websafe alert requests on the configured TCP
 * endpoint. Each request's payload is decoded by WebSafeDecryption into a JsonObject, and
 * LogParser turns that into an EventItemContainer. Every item must contain fpmAlertType, or the
 * client gets a 400. Accepted containers are committed straight away, or they pass through the
 * LogTransformer first when a transform worker reference is configured. The request is answered
 * before the commit, either in the handler or in the transformer's completion callback. start
 * creates the server once, and stop shuts it down.
 */
package com.f5.rest.workers.analytics.websafe;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.workers.analytics.EventAggregationState;
import com.f5.rest.workers.analytics.EventAggregationWorker;
import com.f5.rest.workers.analytics.EventItemContainer;
import com.f5.rest.workers.analytics.LogListener;
import com.f5.rest.workers.analytics.LogParser;
import com.f5.rest.workers.analytics.LogTransformer;
import com.f5.rest.workers.analytics.LogTransformerCompletion;
import com.f5.rest.workers.analytics.ParsedLogCommitter;
import com.f5.rest.workers.analytics.TransformerParameters;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;

public class EventAggregatorWebSafeListener implements LogListener {

    /**
     * Null until the first start. createServer checks it so a repeated start does not bind a
     * second server.
     */
    private HttpServer server;
    private final RestLogger logger;
    private final EventAggregationState params;
    private final EventAggregationWorker parentWorker;
    private final LogParser logParser;
    private final LogTransformer logTransformer;
    private final ParsedLogCommitter eventCommitter;

    private static final String HOST = "host";
    private static final String BIGIP = "";
    /**
     * Searched for as a substring in each parsed item's string form to decide whether a request is
     * accepted.
     */
    private static final String ALERT_TYPE="fpmAlertType";
    private static final String SUCCESS="success";
    private static final String BAD_REQUEST="Bad Request";

    public EventAggregatorWebSafeListener(EventAggregationWorker parent, EventAggregationState state, LogParser parser,
                                          LogTransformer logTransformer,
                                          ParsedLogCommitter logCommiter) {
        this.parentWorker = parent;
        this.params = state;
        this.logger = parent.getLogger();
        this.logParser = parser;
        this.logTransformer = logTransformer;
        this.eventCommitter = logCommiter;
    }

    @Override
    public URI start() throws IOException {
        return createServer();
    }

    @Override
    public void stop() {
        // HttpServer.stop waits up to the given number of seconds, here one, for open exchanges to
        // finish.
        this.server.stop(1);
    }

    private URI createServer() throws IOException {

        if (this.server != null) {
            // The server is already running, so the configured endpoint is returned unchanged.
            return this.params.sysLogConfig.tcpListenEndpoint;
        }

        EventAggregationState.SysLogListenerConfiguration config = this.params.sysLogConfig;
        InetSocketAddress localBindAddress = null;

        // A port of 0 is rejected below, so the listener never asks the system for an ephemeral
        // port.
        if (config.tcpListenEndpoint.getPort() != 0) {
            // A non-local host in the listen endpoint lets the server accept connections
            // on that address; a local host binds to localhost on the given port.
            if(!RestHelper.isLocalHost(config.tcpListenEndpoint.getHost())){
                 localBindAddress=new InetSocketAddress(config.tcpListenEndpoint.getHost(), config.tcpListenEndpoint.getPort());
            }else{
                localBindAddress=new InetSocketAddress("localhost", config.tcpListenEndpoint.getPort());
            }
            // The second argument is the socket backlog: up to 1000 pending connections may queue.
            this.server = HttpServer.create(localBindAddress, 1000);
            this.server.createContext("/", new WebSafeHandler());

            // With a null executor, HttpServer runs handlers on its own dispatcher thread, one
            // request at a time.
            this.server.setExecutor(null); // creates a default executor

            this.server.start();
            this.logger.infoFmt("websafe server accepting connections on address:%s", this.server.getAddress());
        } else {
            throw new IllegalArgumentException("You need to provide the tcplistenEndpoint for Websafe");
        }
        // The configured endpoint is returned, not the address actually bound, which may be
        // localhost instead.
        return config.tcpListenEndpoint;
    }

    class WebSafeHandler implements HttpHandler {
        /**
         * Called per HTTP exchange. The host header and the caller's address seed the event object
         * before decoding.
         */
        public void handle(final HttpExchange t) throws IOException {
            EventItemContainer container = new EventItemContainer();
            JsonObject object=new JsonObject();
            String requestMethod = t.getRequestMethod();
            Headers headerMap = t.getRequestHeaders();
            if (headerMap.containsKey(HOST)) {
                object.addProperty(HOST, headerMap.getFirst(HOST));
            }
            String remoteAdress=t.getRemoteAddress().toString();
            object.addProperty(BIGIP, remoteAdress);
            // Methods other than GET and POST make this call throw UnsupportedOperationException,
            // which leaves handle.
            container=handleEventByMethod(container,object,t,requestMethod);
            boolean proceedToCommit=true;
            // A single item lacking the alert type rejects the whole request, even if the other
            // items are valid.
            for(Object arrayItem:container.items){
                if(!arrayItem.toString().contains(ALERT_TYPE))
                {
                    proceedToCommit=false;
                }
            }
            if(!proceedToCommit){
                sendBadResponse(t);
                return;
            }

            // Without a transformer, the 200 is sent before committing, so the client's success
            // does not depend on the commit outcome.
            if(params.sysLogConfig.transformWorkerReference == null){
                logger.infoFmt("sending successful response  to %s and commiting event",remoteAdress);
                sendSuccessResponse(t);
                eventCommitter.commitEventItemContainer(container,EventAggregatorWebSafeListener.this);
            }else{
                // The transform runs through callbacks, so the exchange t is captured and answered
                // and closed later inside them. Committing happens only in completed, and only
                // with the transformed container it receives.
                logTransformer.transform(new TransformerParameters(container,
                        new LogTransformerCompletion() {
                            @Override
                            public void completed(final EventItemContainer container) {
                                try {
                                    sendSuccessResponse(t);
                                } catch (IOException e) {
                                    logger.infoFmt("failure sending a success response -%s",RestHelper.throwableStackToString(e));
                                }
                                eventCommitter.commitEventItemContainer(container, EventAggregatorWebSafeListener.this);
                            }

                            @Override
                            public void failed(final Exception ex, EventItemContainer container) {
                                try {
                                    // A failed transform answers 400 and commits nothing.
                                    sendBadResponse(t);
                                } catch (IOException e) {
                                    logger.warningFmt("failure transforming events for EAW %s : %s",
                                            parentWorker.getSelfLink(),
                                            RestHelper.throwableStackToString(ex));
                                }
                            }
                        },
                        params,
                        parentWorker));
                
            }
        }
    }

    /**
     * POST decodes the first line of the body, GET decodes the query string, and any other method
     * throws. When decoding returns null, the container passed in is returned unchanged.
     */
    private EventItemContainer handleEventByMethod(EventItemContainer container, JsonObject object, HttpExchange t, String requestMethod) throws IOException {
        // for POST
        if (RestOperation.RestMethod.POST.toString().equalsIgnoreCase(requestMethod)) {
            String tmrBody = null;
            try {
                BufferedReader inputRequestBody = new BufferedReader(new InputStreamReader(t.getRequestBody()));
                // Only the first line of the body is read, so a payload split over several lines
                // is cut at the first break.
                tmrBody = inputRequestBody.readLine();
                inputRequestBody.close();
            } catch (IOException e) {
                logger.infoFmt("failed reading the request body",RestHelper.throwableStackToString(e));
            }
            JsonObject decryptEvent = WebSafeDecryption.decryptionFunction(object, tmrBody, this.logger);
            if (decryptEvent != null) {
                container=logParser.parseLogEnteries(decryptEvent.toString());
            }
        } else if (RestOperation.RestMethod.GET.toString().equalsIgnoreCase(requestMethod)) {
             String getQuery = t.getRequestURI().getQuery();
             // A GET without a query skips decoding, and the container passed in is returned
             // unchanged.
             if(getQuery != null && !getQuery.isEmpty()) {
                 JsonObject decryptEvent = WebSafeDecryption.decryptionFunction(object, getQuery, this.logger);
                 if (decryptEvent != null) {
                     container=logParser.parseLogEnteries(decryptEvent.toString());
                 }
             }
        } else {
            logger.warningFmt("Unsupported method -%s",requestMethod);
            throw new UnsupportedOperationException(requestMethod);
        }
        return container;
    }
    
    private void sendSuccessResponse(final HttpExchange t) throws IOException {
        final byte[] response = SUCCESS.getBytes();
        //sending 200 response and length of response body.
        t.sendResponseHeaders(200, response.length);
        t.getResponseBody().write(response);
        // Closing the exchange releases the connection after the body is written. The same happens
        // for the 400 response.
        t.close();
    }

    private void sendBadResponse(final HttpExchange t) throws IOException {
        byte[] response = BAD_REQUEST.getBytes();
        // The 400 carries the body "Bad Request", with its exact length declared in the headers.
        t.sendResponseHeaders(400, response.length);
        t.getResponseBody().write(response);
        t.close();
    }
}
