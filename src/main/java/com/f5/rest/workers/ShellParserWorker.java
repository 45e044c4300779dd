/*
 * Translates a one-line shell-style command into the REST request it stands for, without sending
 * it. The command is split at the marker json-body. The first word picks the HTTP method through
 * TmshUtil, the remaining words become path segments of a local URI, and text after the marker is
 * parsed as the JSON body. The filled-in state is the reply, or the POST fails with the parsing
 * error.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.TmshUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShellParserWorker extends RestWorker {

    public static final String WORKER_URI_PATH = "shared/tmsh-parser";

    @Override
    public void onStart(RestServer server) throws Exception {
        super.setPublic(true);
        super.onStart(server);
    }

    @Override
    protected void onPost(RestOperation request) {
        // Any throw from validation or parsing fails the request before selfLink and kind are set.
        ShellParserState state = request.getTypedBody(ShellParserState.class);
        try {
            validateState(state);
            parseCommand(state);
        } catch (Throwable e) {
            request.fail(e);
            return;    
        }
        state.selfLink = getSelfLink();
        state.kind = makeKind(getUri().getPath(), state);
        
        request.setBody(state);
        request.complete();
    }
    
    private void validateState(ShellParserState state) {
        if (state == null) {
            throw new IllegalArgumentException(
                String.format("JSON posted couldn't be de-serialized to %s",  ShellParserState.class));
        }
        if ((state.command == null) || state.command.isEmpty()) {
            throw new IllegalArgumentException("Command cannot be null or empty");
        }
    }

    private void parseCommand(ShellParserState state) throws Exception {
        String commandPart = null;
        String bodyPart = null;
        // Everything after the first json-body is taken as JSON. For example, 'create ltm pool
        // json-body {"a":1}' gives the command part 'create ltm pool ' and the body ' {"a":1}'.
        int jsonBody = state.command.indexOf("json-body");
        if (jsonBody != -1) {
            commandPart = state.command.substring(0, jsonBody);
            bodyPart = state.command.substring(jsonBody + "json-body".length());
        } else {
            commandPart = state.command;
        }
        
        commandPart = commandPart.trim();
        String[] tokens = commandPart.split("\\s+");
        String action = tokens[0];
        state.method = TmshUtil.getMethod(action);
        if (state.method == null) {
            throw new IllegalArgumentException(
                String.format("Unsupported action %s in the command", action));
        }
        if (bodyPart != null) {
            // A body is refused for commands that map to GET.
            if (state.method == RestOperation.RestMethod.GET) {
                throw new IllegalArgumentException(
                    "Body is supported only in create/modify/delete commands");
            }
            state.body = RestOperation.fromJson(bodyPart, JsonObject.class);
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size and the action token must
        // be removed.
        List<String> pathSegments = new ArrayList<>(Arrays.asList(tokens));
        pathSegments.remove(0);
        // show is the one action that gets an extra /stats segment. For example, 'show ltm pool'
        // gives the segments ltm, pool and /stats.
        if (action.equals("show")) {
            pathSegments.add("/stats");
        }
        // The segments are resolved against this server, so the resulting URI names a local
        // worker.
        state.uri = RestHelper.buildLocalUri(getServer(), 
            pathSegments.toArray(new String[pathSegments.size()]));
    }
}
