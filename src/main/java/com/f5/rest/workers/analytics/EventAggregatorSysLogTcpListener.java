/*
 * Accepts syslog streams over TCP and feeds them into the aggregation pipeline. start binds an
 * asynchronous server socket once. Each accepted connection then gets its own parsing context and
 * a chain of asynchronous reads, each started from the previous read's completion. Completed lines
 * from each chunk are parsed by the LogParser into an EventItemContainer and passed to the
 * LogTransformer, and a successful transform hands the container to the ParsedLogCommitter. When a
 * stream ends or fails, the committer is asked to commit pending events and the connection is
 * closed; stop closes the server socket so that a later start can bind again.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.charset.CharacterCodingException;
import java.util.logging.Level;

public class EventAggregatorSysLogTcpListener implements LogListener {

    private final EventAggregationWorker parentWorker;
    private AsynchronousServerSocketChannel serverChannel;
    private final RestLogger logger;
    private final EventAggregationState params;
    /**
     * Read once at construction. Per-entry timing is logged only when the operation tracing level
     * equals Level.INFO exactly.
     */
    private final boolean isTimingEnabled = RestHelper.getOperationTracingLevel().equals(Level.INFO);
    private final LogParser logParser;
    private final LogTransformer logTransformer;
    private final ParsedLogCommitter eventCommitter;

    /**
     * All collaborators come from the caller, and the logger is the parent worker's own.
     */
    EventAggregatorSysLogTcpListener(EventAggregationWorker parent, EventAggregationState state,
            LogParser parser, LogTransformer logTransformer,
            ParsedLogCommitter parsedLogCommitter) {
        this.parentWorker = parent;
        this.params = state;
        this.logger = parent.getLogger();
        this.logParser = parser;
        this.logTransformer = logTransformer;
        this.eventCommitter = parsedLogCommitter;
    }

    @Override
    public URI start() throws IOException {
        return bindServerChannel();
    }

    @Override
    public void stop() {
        if (this.serverChannel == null) {
            // never bound
            return;
        }
        try {
            // Closing makes the pending accept fail with AsynchronousCloseException, which
            // acceptConnections does not report. Clearing the field lets start bind again.
            this.serverChannel.close();
            this.serverChannel = null;
        } catch (IOException e) {
            logger.fine(RestHelper.throwableStackToString(e));
        }
    }

    /**
     * Synchronized, so concurrent start calls open at most one channel. A call while already bound
     * returns the endpoint recorded in the configuration without binding again.
     */
    private synchronized URI bindServerChannel() throws IOException {
        if (this.serverChannel != null) {
            return this.params.sysLogConfig.tcpListenEndpoint;
        }
        EventAggregationState.SysLogListenerConfiguration config = this.params.sysLogConfig;
        this.serverChannel = AsynchronousServerSocketChannel.open();
        InetSocketAddress localBindAddress = null;
        try {
            // A non-zero configured port is bound as given. If the configured host is not a local
            // host, the channel binds to that host; otherwise it binds to the wildcard address, so
            // every interface listens on the port.
            if (config.tcpListenEndpoint.getPort() != 0) {

                if (!RestHelper.isLocalHost(config.tcpListenEndpoint.getHost())) {
                    localBindAddress = new InetSocketAddress(config.tcpListenEndpoint.getHost(),
                            config.tcpListenEndpoint.getPort());
                } else {
                    localBindAddress = new InetSocketAddress(config.tcpListenEndpoint.getPort());
                }

                this.serverChannel.bind(localBindAddress);
            } else {
                // Port 0 lets the system pick a free port. The chosen port is written back into
                // tcpListenEndpoint as an http localhost URI, so the returned and logged endpoint
                // is the real one.
                this.serverChannel.bind(null);
                localBindAddress = (InetSocketAddress) this.serverChannel.getLocalAddress();
                config.tcpListenEndpoint = RestHelper.buildUri("http", "localhost", localBindAddress.getPort(), "");
            }
        } catch (IOException e) {
            // A channel that could not bind is closed, so a later start binds a new one.
            this.serverChannel.close();
            this.serverChannel = null;
            throw e;
        }
        // Accepting starts only after a successful bind, so a failed bind leaves nothing waiting
        // on the channel.
        acceptConnections();
        logger.infoFmt("SysLogTcpListener accepting connections on address:%s", config.tcpListenEndpoint);
        return config.tcpListenEndpoint;
    }

    private void acceptConnections() {

        // Only one accept may be pending on an asynchronous server channel. For that reason each
        // completion re-arms accept before serving the new connection, so further clients can
        // connect while reads run.
        this.serverChannel.accept(null, new CompletionHandler<AsynchronousSocketChannel, Void>() {

            @Override
            public void completed(final AsynchronousSocketChannel result, Void attachment) {
                logger.info("Connected to:" + result.toString());
                acceptConnections();
                // Each connection gets a fresh context, so partial lines from different clients
                // never mix.
                read(new EventAggregatorParsingContext(), result);
            }

            @Override
            public void failed(Throwable exc, Void attachment) {
                // AsynchronousCloseException is the normal result once stop closes the channel, so
                // it is not reported. Any other failure is logged as severe, and no new accept is
                // issued.
                if (!(exc instanceof AsynchronousCloseException)) {
                    logger.severeFmt("SysLogTcpListener accept failed with: %s",
                            RestHelper.throwableStackToString(exc));
                }
            }
        });
    }

    /**
     * The next read is started only from the previous read's completion, so at most one read is
     * outstanding per channel. Any error, including one thrown while starting the read, ends in
     * logReadFailureAndClose.
     */
    public void read(final EventAggregatorParsingContext context, final AsynchronousSocketChannel channel) {
        try {
            channel.read(context.buffer, null, new CompletionHandler<Integer, Void>() {

                @Override
                public void completed(final Integer bytesRead, Void attachment) {
                    try {
                        // A positive count means new bytes are in the buffer. A count of zero
                        // skips processing and simply starts another read.
                        if (bytesRead > 0) {
                            messageHandler(context, false);
                        }
                        // -1 marks end of stream. Leftover text that still has no closing
                        // delimiter is processed once more with fixTruncatedRecord set to true.
                        // The EOFException then routes the connection to the close path, where it
                        // is logged as a normal end.
                        if (bytesRead == -1) {
                            if (context.content.length() > 0) {
                                messageHandler(context, true);
                            }
                            throw new EOFException();
                        } else {
                            // initiate another read operation
                            read(context, channel);
                        }
                    } catch (Exception e) {
                        // Parse and transform errors go to the same failure path, which commits
                        // and closes this connection.
                        failed(e, null);
                    }
                }

                @Override
                public void failed(Throwable e, Void attachment) {
                    logReadFailureAndClose(channel, e);
                }
            });

        } catch (Throwable e) {
            logReadFailureAndClose(channel, e);
        }
    }

    /**
     * Returns early when the parser returns null for the buffered data. Otherwise the completed
     * text is parsed into one container and submitted for transformation. A successful transform
     * commits the resulting container through the committer, with this listener passed along; a
     * failed one is logged as a warning.
     */
    private void messageHandler(final EventAggregatorParsingContext context, boolean fixTruncatedRecord)
            throws CharacterCodingException {
        long startTime = System.nanoTime();
        String validContent = this.logParser.getCompletedLinesAndClearBuffer(context, fixTruncatedRecord);
        if (validContent == null) {
            return;
        }
        EventItemContainer container = this.logParser.parseLogEnteries(validContent);
        long count = container.items.size();

        this.logTransformer.transform(new TransformerParameters(container, new LogTransformerCompletion() {
            @Override
            public void completed(EventItemContainer container) {
                eventCommitter.commitEventItemContainer(container, EventAggregatorSysLogTcpListener.this);
            }

            @Override
            public void failed(Exception ex, EventItemContainer container) {
                logger.warningFmt("failure transforming events for EAW %s : %s", parentWorker.getSelfLink(),
                        RestHelper.throwableStackToString(ex));
            }
        }, this.params, this.parentWorker));

        // endTime is taken as soon as transform returns. With an asynchronous transformer such as
        // BasicTransformer, the measured span covers only parsing and sending the request.
        long endTime = System.nanoTime();

        if (this.isTimingEnabled) {
            // Nanoseconds per entry, then divided by 1000 to give microseconds, e.g. 2,000,000 ns
            // over 100 entries gives 20,000 ns, and 20 is logged.
            long delta = (endTime - startTime) / count;
            this.logger.finest("Parsing latency per entry:" + (delta / 1000));
        }
    }

    /**
     * Ends a connection. End of stream is logged as info and anything else as a warning. The
     * committer is then asked to commit the events gathered so far, and the channel is closed in
     * finally, so a failing commit still releases the socket.
     */
    private void logReadFailureAndClose(final AsynchronousSocketChannel channel, Throwable e) {

        if (e instanceof EOFException) {
            this.logger.infoFmt("End of stream, closing channel: %s", channel);
        } else {
            this.logger.warningFmt("Syslog read failed with: %s", RestHelper.throwableStackToString(e));
        }

        try {
            this.eventCommitter.commitEvents(this);
        } catch (Throwable commitException) {
            this.logger.warningFmt("Syslog commit failed with: %s",
                    RestHelper.throwableStackToString(commitException));
        } finally {
            try {
                // A close failure is logged only at fine level, because the connection is over
                // either way.
                channel.close();
            } catch (Exception closeException) {
                this.logger.fineFmt("Syslog channel close failed with: %s",
                        RestHelper.throwableStackToString(closeException));
            }

        }
    }
}
