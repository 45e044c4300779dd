package com.f5.rest.workers.analytics;

/**
 * Implemented per log format; ParserFactory chooses SysLogParser or WebSafeParser.
 */
public interface LogParser {
    /**
     * This method is used for parsing the entries that builds up the syslog
     * 
     * @param data
     */
    EventItemContainer parseLogEnteries(String data);

    String getCompletedLinesAndClearBuffer(
            EventAggregatorParsingContext context, boolean allComplete);
}
