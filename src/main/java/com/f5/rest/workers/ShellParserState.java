/*
 * Request and reply body for the command parser: the client sends command, and the worker fills in
 * method, uri and body.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestWorkerState;
import com.google.gson.JsonObject;

import java.net.URI;

public class ShellParserState extends RestWorkerState {

    public String                   command;
    public RestOperation.RestMethod method;
    public URI                      uri;
    public JsonObject               body;
}
