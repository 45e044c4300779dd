/*
 * Suggests completions for a partial shell-style command by matching it against the public worker
 * paths the group resolver knows. A POST runs through a fixed chain of steps sharing one
 * ProcessingState. The command becomes a URI path, the resolver's groups give every public path,
 * and paths below the command's path yield modules and components. If the path is itself a worker,
 * its state is fetched to add configuration items or properties. Each step sets the next step and
 * calls processNextStep, and the two remote GETs continue the chain from their completions, so
 * steps never overlap. The reply is the posted state with the found sets filled in.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.TmshUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TabCompletionWorker extends RestWorker {

    public static final String WORKER_URI_PATH = "shared/tmsh-tabc";
    /**
     * Field names that getPrimaryKey looks for in each collection item.
     */
    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_NAME = "name";
    /**
     * Path endings that mark a path as a namespace rather than a worker in
     * generateModulesAndComponents.
     */
    public static final String SHARED_PATH_SEGMENT = "shared";
    public static final String TM_PATH_SEGMENT = "tm";
    public static final String CM_PATH_SEGMENT = "cm";
    
    @Override
    public void onStart(RestServer server) throws Exception {
        super.setPublic(true);
        // Start-up is completed with no state and the group resolver's URI, the same service each
        // request reads public paths from.
        URI groupsResolverUri = RestHelper.buildLocalUriSafe(getServer(), 
            "shared/resolver/groups");
        completeStart(null, groupsResolverUri);
    }
    
    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
    }

    @Override
    protected void onPost(RestOperation request) {
        TabCompletionState state = request.getTypedBody(TabCompletionState.class);
        try {
            validateState(state);
        } catch (Throwable e) {
            request.fail(e);
            return;    
        }
        state.selfLink = getSelfLink();
        state.kind = makeKind(getUri().getPath(), state);
        
        // All per-request data lives in a fresh ProcessingState, so concurrent POSTs share nothing
        // through this worker.
        ProcessingState processingState = new ProcessingState();
        processingState.state = state;
        processingState.request = request;
        processNextStep(processingState);
    }

    private void validateState(TabCompletionState state) {
        if (state == null) {
            throw new IllegalArgumentException(
                String.format("JSON posted couldn't be de-serialized to %s",  TabCompletionState.class));
        }
        if ((state.command == null) || state.command.isEmpty()) {
            throw new IllegalArgumentException("Command cannot be null or empty");
        }
    }
    
    /**
     * The order of the chain. GET_WORKER_STATE and GENERATE_CFG_ITEMS_PROPERTIES are skipped when
     * the command's path is not itself a worker.
     */
    public enum PROCESSING_STEPS {
        GENERATE_PATH,
        GET_GROUP_RESOLVER_STATE,
        GENERATE_MODULES_AND_COMPONENTS,
        GET_WORKER_STATE,
        GENERATE_CFG_ITEMS_PROPERTIES,
        REPLY_DATA_SET;
    }
    
    /**
     * Per-request context handed from step to step. step names the method processNextStep runs
     * next, and path holds the command's path once GENERATE_PATH has run.
     */
    private class ProcessingState {
        PROCESSING_STEPS step = PROCESSING_STEPS.GENERATE_PATH;
        List<String> publicWorkerPaths;
        TabCompletionState state;
        RestOperation request;
        JsonObject workerState;
        String path;
    }

    /**
     * Dispatches on step. A throw from the chosen step is logged and fails the request. The
     * synchronous steps call back into this method, so they run as nested calls and a later step's
     * throw is still caught here.
     */
    private void processNextStep(final ProcessingState processingState) {
        try {
            switch (processingState.step) {
                case GENERATE_PATH:
                    generatePath(processingState);
                    break;
                case GET_GROUP_RESOLVER_STATE:
                    getGroupResolverState(processingState);
                    break;
                case GENERATE_MODULES_AND_COMPONENTS:
                    generateModulesAndComponents(processingState);
                    break;
                case GET_WORKER_STATE:
                    getWorkerState(processingState);
                    break;
                case GENERATE_CFG_ITEMS_PROPERTIES:
                    generateCfgItemsAndProperties(processingState);
                    break;
                case REPLY_DATA_SET:
                    replyWithDataSet(processingState);
                    break;
                default:
                    throw new IllegalStateException(String.format("Invalid state in the chain of requests - %s.", 
                                                      processingState.step.toString()));
            }
        } catch (Throwable t) {
            getLogger().severeFmt("Error processing tab completion request: threw:%s",
                RestHelper.throwableStackToString(t));
            processingState.request.fail(t);
        }
    }
    
    /**
     * Drops the action word and passes the remaining words to buildUriPath. An unsupported action
     * fails the request and ends the chain without a throw.
     */
    private void generatePath(ProcessingState processingState) {
        String command = processingState.state.command.trim();
        String[] tokens = command.split("\\s+");
        String action = tokens[0];
        if (!TmshUtil.isSupportedAction(action)) {
            processingState.request.fail(new IllegalArgumentException(
                String.format("Unsupported action %s in the command", action)));
            return;
        }
        tokens = Arrays.copyOfRange(tokens, 1, tokens.length);
        processingState.path = RestHelper.buildUriPath(tokens);
        processingState.step = PROCESSING_STEPS.GET_GROUP_RESOLVER_STATE;
        processNextStep(processingState);
    }
    
    /**
     * Reads every resolver group from this server. Success moves on to
     * GENERATE_MODULES_AND_COMPONENTS, and failure fails the request.
     */
    private void getGroupResolverState(final ProcessingState processingState) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation response) {
                populatePublicUriPaths(processingState, response);
                processingState.step = PROCESSING_STEPS.GENERATE_MODULES_AND_COMPONENTS;
                processNextStep(processingState);
            }
            
            @Override
            public void failed(Exception ex, RestOperation response) {
                getLogger().severeFmt("failed to get group resolver contents: %s", ex);
                processingState.request.fail(ex);
            }
        };
        
        RestOperation groupResolverRequest = RestOperation.create()
            .setUri(RestHelper.buildLocalUriSafe(getServer(),
                "shared/resolver/groups"))
            .setCompletion(completion);
        super.sendGet(groupResolverRequest);
    }

    /**
     * Collects the path of every reference in every group. The set drops duplicates, and groups
     * with no references are skipped.
     */
    private void populatePublicUriPaths(ProcessingState processingState, RestOperation response) {
        RestGroupResolverState state = response.getTypedBody(RestGroupResolverState.class);
        List<RestResolverGroupEntry> groupList = state.items;
        Set<String> paths = new HashSet<>();
        for (RestResolverGroupEntry groupEntry : groupList) {
            if (groupEntry.references == null) {
                continue;
            }
            for (RestReference ref : groupEntry.references) {
                paths.add(ref.link.getPath());
            }
        }
        processingState.publicWorkerPaths = new ArrayList<>(paths);
        // sort the paths in reverse order
        Collections.sort(processingState.publicWorkerPaths, Collections.reverseOrder());
    }
    
    /**
     * Classifies each public path that starts with the command's path P. P itself only decides
     * whether P is a worker, P/x adds component x, and P/x/y adds module x. For example, with
     * P/pool, P/pool/members and P/node/stats, pool is a component and node is a module. pool is
     * then taken out of modules because a component wins over a module of the same name. A path
     * that merely shares the prefix, such as Pextra, fails the slash check and is skipped.
     */
    private void generateModulesAndComponents(ProcessingState processingState) {
        boolean pathIsWorker = false;
        Set<String> modules = new HashSet<>();
        Set<String> components = new HashSet<>();
        for (String path : processingState.publicWorkerPaths) {
            if (!path.startsWith(processingState.path)) {
                continue;
            }
            if (path.equals(processingState.path)) {
                // paths ending in tm, cm or shared are not treated as workers
                pathIsWorker = !path.endsWith(TM_PATH_SEGMENT) &&
                               !path.endsWith(CM_PATH_SEGMENT) && 
                               !path.endsWith(SHARED_PATH_SEGMENT);
                continue;
            }
            String suffix = path.substring(processingState.path.length());
            if (!suffix.startsWith("/")) {
                continue;
            }
            suffix = suffix.substring(1);
            String[] segments = suffix.split("/");
            if (segments.length == 1) {
                components.add(segments[0]);
            } else if (segments.length > 1) {
                modules.add(segments[0]);
            }
        }
        for (String component : components) {
            if (modules.contains(component)) {
                modules.remove(component);
            }
        }
        
        // Empty sets leave the fields null instead of setting them.
        if (!modules.isEmpty()) {
            processingState.state.modules = modules;
        }
        if (!components.isEmpty()) {
            processingState.state.components = components;
        }
        
        // Only a path that is itself a worker is queried for its state. Otherwise the reply
        // carries modules and components alone.
        processingState.step = pathIsWorker ? 
            PROCESSING_STEPS.GET_WORKER_STATE : PROCESSING_STEPS.REPLY_DATA_SET;
        processNextStep(processingState);
    }

    /**
     * GETs the worker at P, passing the calling user's name with an empty password as basic
     * authorization.
     */
    private void getWorkerState(final ProcessingState processingState) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation response) {
                // Parsed as a generic JsonObject because each worker has its own state shape.
                processingState.workerState = RestOperation.fromJson(
                    response.getBodyAsString(), JsonObject.class);
                processingState.step = PROCESSING_STEPS.GENERATE_CFG_ITEMS_PROPERTIES;
                processNextStep(processingState);
            }
            
            @Override
            public void failed(Exception ex, RestOperation response) {
                getLogger().severeFmt("failed to get worker state: %s", ex);
                processingState.request.fail(ex);
            }
        };
        
        RestOperation workerRequest = RestOperation.create()
            .setUri(RestHelper.buildLocalUriSafe(getServer(), processingState.path))
            .setBasicAuthorization(processingState.request.getAuthUser(), "")
            .setCompletion(completion);
        super.sendGet(workerRequest);
    }
    
    /**
     * A reply with an items array yields one configuration item per item, named by getPrimaryKey.
     * Any other reply is treated as one object whose top-level field names become properties. For
     * example, {"items":[{"name":"p1"},{"id":"7","name":"p2"}]} gives the items p1 and 7.
     */
    private void generateCfgItemsAndProperties(ProcessingState processingState) {
        JsonObject json = processingState.workerState;
        Set<String> cfgItems = new HashSet<>();
        Set<String> properties = new HashSet<>();
        
        JsonArray items = json.getAsJsonArray("items");
        if (items != null) {
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                if (item == null) {
                    continue;
                }
                String primaryKey = getPrimaryKey(item);
                if (primaryKey != null) {
                    cfgItems.add(primaryKey);
                }
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                properties.add(entry.getKey());
            }
        }
        
        // A name that is both a component and a configuration item is reported only as an item.
        // components becomes null when nothing is left in it.
        Set<String> components = processingState.state.components;
        if (components != null) {
            for (String cfgItem : cfgItems) {
                if (components.contains(cfgItem)) {
                    components.remove(cfgItem);
                }
            }
            
            processingState.state.components = components.isEmpty() ? null : components;
        }
        
        if (!cfgItems.isEmpty()) {
            processingState.state.configurationItems = cfgItems;
        }
        if (!properties.isEmpty()) {
            processingState.state.properties = properties;
        }

        processingState.step = PROCESSING_STEPS.REPLY_DATA_SET;
        processNextStep(processingState);
    }

    /**
     * Prefers a field named exactly id, then one named exactly name, then the last field in the
     * object whose name contains name, such as hostname. Only primitive values count, so objects
     * and arrays are skipped. Returns null when nothing matches, and the item is then left out.
     */
    private String getPrimaryKey(JsonObject json) {
        String key = null;
        String name = null;
        String id = null;
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String fieldName = entry.getKey();
            JsonElement fieldValue = entry.getValue();
            if (!fieldValue.isJsonPrimitive()) {
                continue;
            }
            if (fieldName.equals(FIELD_NAME_ID)) {
                id = entry.getValue().getAsString();
            } else if (fieldName.equals(FIELD_NAME_NAME)) {
                name = entry.getValue().getAsString();
            } else if (fieldName.contains(FIELD_NAME_NAME)) {
                key = entry.getValue().getAsString();
            }
        }
        if (id != null) {
            return id;
        }
        if (name != null) {
            return name;
        }
        return key;
    }
    
    /**
     * Ends the chain by replying with the posted state, now holding whatever sets were found.
     */
    private void replyWithDataSet(final ProcessingState processingState) {
        processingState.request.setBody(processingState.state);
        processingState.request.complete();
    }
}
