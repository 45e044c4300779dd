/*
 * Treats the whole log content as a single event: parseLogEnteries puts the unsplit string into a
 * one-item container, and getCompletedLinesAndClearBuffer returns the context's buffered content
 * as one string. Neither method reads params or logger.
 */
package com.f5.rest.workers.analytics.websafe;

import com.f5.rest.common.RestLogger;
import com.f5.rest.workers.analytics.EventAggregationState;
import com.f5.rest.workers.analytics.EventAggregatorParsingContext;
import com.f5.rest.workers.analytics.EventItemContainer;
import com.f5.rest.workers.analytics.LogParser;

/**
 * Log parser for web-safe logs; passes the content through as a single item.
 */
public final class WebSafeParser implements LogParser{
    private final EventAggregationState params;
    private final RestLogger logger;

    public WebSafeParser(EventAggregationState params, RestLogger logger) {
        this.params = params;
        this.logger = logger;
    }

    @Override
    public EventItemContainer parseLogEnteries(String content) {
        EventItemContainer container = new EventItemContainer();
        container.items.add(content);
        return container;
    }

    @Override
    public String getCompletedLinesAndClearBuffer(EventAggregatorParsingContext msg, boolean fixTruncatedRecord) {
        // fixTruncatedRecord is ignored, and this method does not split the content into lines or
        // clear any buffer.
        return msg.content.toString();
    }
}
