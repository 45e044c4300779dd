/*
 * Plain record of one REST call: user, method, target URI, status code and origin.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;

import java.net.URI;

/**
 * The REST operation audit record
 */
class RestOperationAuditRecord {
    public String user;
    public RestOperation.RestMethod method;
    public URI uri;
    public int status;
    public String from;
}
