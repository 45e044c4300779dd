package com.f5.rest.workers.analytics;

import com.f5.rest.workers.analytics.websafe.EventAggregatorWebSafeListener;

/**
 * Static factory only; the private constructor prevents instances.
 */
public class LogListenerFactory {
    private LogListenerFactory() {
    }

    /**
     * This method will be based on the LogFormat type in which input worker
     * wants to receive the data. Based on the type we create the parser and
     * transformer object and the put it in your own listener and return it. All
     * listeners should implement a common interface
     * 
     * @param eventAggregationWorker
     * @param eventAggregationState
     */
    public static LogListener getListener(
            EventAggregationWorker eventAggregationWorker,
            EventAggregationState eventAggregationState) {
        // A null sysLogConfig or logformat throws NullPointerException here, before
        // LogTransformerFactory's own null check runs. ParserFactory switches on the same format,
        // so the parser always matches the listener type.
        switch (eventAggregationState.sysLogConfig.logformat) {
            case SYSLOG : {
                LogParser parser = ParserFactory.getParser(
                        eventAggregationWorker.getLogger(),
                        eventAggregationState);

                LogTransformer logTransformer = LogTransformerFactory
                        .getTransformer(eventAggregationState);

                // Building the committer calls createOrReplaceActiveContainer on the worker, so
                // creating a listener replaces the worker's active container.
                ParsedLogCommitter eventCommitter = new ParsedLogCommitter(
                        eventAggregationState, eventAggregationWorker);

                EventAggregatorSysLogTcpListener instance = new EventAggregatorSysLogTcpListener(
                        eventAggregationWorker, eventAggregationState, parser,
                        logTransformer, eventCommitter);
                eventAggregationWorker.getLogger().finer(
                        "Listener of type Syslog created");
                return instance;
            }
            case WEBSAFE : {
                LogParser websafeParser = ParserFactory.getParser(
                        eventAggregationWorker.getLogger(),
                        eventAggregationState);
                LogTransformer websafeTransformer = LogTransformerFactory
                        .getTransformer(eventAggregationState);
                ParsedLogCommitter websafeEventCommitter = new ParsedLogCommitter(
                        eventAggregationState, eventAggregationWorker);
                EventAggregatorWebSafeListener websafeInstance = new EventAggregatorWebSafeListener(
                        eventAggregationWorker, eventAggregationState,
                        websafeParser, websafeTransformer, websafeEventCommitter);
                eventAggregationWorker.getLogger().finer(
                        "Listener of type WebSafe created");
                return websafeInstance;
            }
            // Any format other than SYSLOG or WEBSAFE is rejected.
            default : {
                throw new IllegalArgumentException(
                        "LogFormat not supported");
            }
        }
    }
}
