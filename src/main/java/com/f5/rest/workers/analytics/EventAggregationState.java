/*
 * Configuration and in-memory working state of one event aggregation task, extending the generic
 * task item state. The nested syslog settings say where to listen for records and how to parse
 * them. The top-level fields name the event store, the event source, polling and commit limits,
 * and expiration. Fields marked transient hold live objects, such as the current batch of events
 * and the running analysis tasks, and are left out when the state is serialized by Java or by
 * Gson's default rules.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerStats;
import com.f5.rest.common.Stat;
import com.f5.rest.workers.task.TaskItemState;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EventAggregationState extends TaskItemState {

    public static class SysLogListenerConfiguration {
        public enum LogFormat {
            SYSLOG, WEBSAFE
        }

        public LogFormat logformat = LogFormat.SYSLOG;
        public URI tcpListenEndpoint;
        public String startPrefix;
        public boolean isRfc5424;
        public Map<String,String> rfc5424MsgParserConfig;
        public List<String> multiValueFieldNames;
        public RestReference transformWorkerReference;
        /**
         * Package-private and transient, so the live listener stays in memory and is not
         * serialized with these settings.
         */
        transient LogListener tcpListener;
    }

    public static class Event {
        /**
         * Copies every entry of the stats map into a JSON object keyed by stat name and returns
         * its JSON text. The declared return type is Object, but the value returned is a String.
         */
        public Object createJson(RestWorkerStats stats) {
            JsonObject statHolder = new JsonObject();
            for (Map.Entry<String, Stat> entry : stats.entries.entrySet()) {
                statHolder.addProperty(entry.getKey(), entry.getValue().value);
            }
            return statHolder.toString();
        }
    }

    public static final long DEFAULT_EVENT_ITEM_COUNT_COMMIT_THRESHOLD = 1000l;
    public static final String FIELD_NAME_EVENT_CONVERSION_DATE_TIME = "eventConversionDateTime";
    public static final String FIELD_NAME_RFC5424_SEVERITY = "rfc5424Severity";
    public static final String FIELD_NAME_DATE_TIME = "dateTime";
    public static final String FIELD_NAME_RFC5424_HOSTNAME = "rfc5424HostName";
    public static final String FIELD_NAME_RFC5424_MSG_ID = "rfc5424MsgId";
    public static final String FIELD_NAME_RFC5424_MSG = "rfc5424Msg";
    public static final String FIELD_NAME_RFC5424_APP_NAME = "rfc5424AppName";

    public transient EventItemContainer activeContainer = new EventItemContainer();
    /**
     * Keyed by task UUID. A ConcurrentHashMap accepts no null key or value.
     */
    public transient Map<UUID, EventAnalysisTaskState> activeAnalysisTasks = new ConcurrentHashMap<>();
    public RestReference eventItemStoreReference;
    public SysLogListenerConfiguration sysLogConfig;
    public RestReference eventSourceReference;
    public long eventSourcePollingIntervalMillis;
    public long itemCountCommitThreshold = DEFAULT_EVENT_ITEM_COUNT_COMMIT_THRESHOLD;
    public boolean isIndexingRequired;
    /**
     * A boxed Long, so unlike the primitive fields it can be left null.
     */
    public Long eventExpirationMicros;
}
