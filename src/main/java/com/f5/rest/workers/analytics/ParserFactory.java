/*
 * Builds a new LogParser that matches the log format in an aggregation state's syslog
 * configuration.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestLogger;
import com.f5.rest.workers.analytics.websafe.WebSafeParser;

public class ParserFactory {
    /**
     * This method creates the respective parser based on the rest worker
     * LogFormat
     * 
     * @param logger
     * @param eventAggregationState
     */

    public static LogParser getParser(RestLogger logger,
            EventAggregationState eventAggregationState)
            throws IllegalArgumentException {
        LogParser logParser = null;
        // The state and its sysLogConfig are read without a check, so a null for either throws
        // NullPointerException, not the declared IllegalArgumentException.
        switch (eventAggregationState.sysLogConfig.logformat) {
            case SYSLOG : {
                // SYSLOG and WEBSAFE each get their own parser class, both given the state and the
                // logger.
                logParser = new SysLogParser(eventAggregationState, logger);
                break;
            }
            case WEBSAFE : {
                logParser = new WebSafeParser(eventAggregationState, logger);
                break;
            }
            default : {
                // Any other format value fails, and the exception message carries the name of that
                // format.
                throw new IllegalArgumentException(
                        "Parser not supported for unknown type"
                                + eventAggregationState.sysLogConfig.logformat
                                        .toString());
            }
        }
        return logParser;
    }
}
