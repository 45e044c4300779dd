/*
 * Task state for one AVR proxy task. It adds the request type, the endpoint and forwarder links
 * used when forwarding, and the thrift request and response carried as Base64 text.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;

/**
 * Defines the state contained in a proxy task.
 */
public class AvrProxyTaskItemState extends TaskItemState {

    /**
     * The request type.
     */
    public enum ThriftRequestType {
        /**
         * The task worker runs only REDUCE_CALL_RUN_REPORT and REDUCE_CALL_AGGR_LEVEL locally. Any
         * other value marks the task FAILED.
         */
        REDUCE_CALL_RUN_REPORT, REDUCE_CALL_PURGE_STATS, REDUCE_CALL_PURGE_CAPTURED_TRAFFIC, REDUCE_CALL_AGGR_LEVEL, REDUCE_CALL_PURGE_SINGLE_TABLE_STAT
    }

    /**
     * The thrift proxy endpoint
     */
    public URI endpoint;

    /**
     * The URI of the forwarder to send status back
     */
    public URI forwarder;

    /**
     * The thrift request type
     */
    public ThriftRequestType thriftRequestType;

    /**
     * The Base64 encoded thrift request
     */
    public String thriftRequest;

    /**
     * The Base64 encoded thrift response
     */
    public String thriftResponse;

}
