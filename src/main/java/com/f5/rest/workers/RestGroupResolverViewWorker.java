package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Class provides a filter of the current running process of the Group Resolver
 *
 * It filters by uri path allowing us to only get information from a certain context
 */
public class RestGroupResolverViewWorker extends RestWorker {

    @Override
    public void onStart(RestServer server) throws Exception {

        super.setSynchronized(true);
        super.setHelper(true);

        // The group resolver URI is passed to completeStart; if it is unavailable,
        // onStartCompleted only logs a warning and start continues.
        URI groupsResolverUri = RestHelper.buildLocalUriSafe(this.getServer(), RestGroupResolverWorker.WORKER_URI_PATH);
        completeStart(null, groupsResolverUri);
    }

    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        // The logger is created first because the warning below needs it.
        createLogger();

        if (null != availabilityEx) {
            getLogger().warning(RestHelper.throwableStackToString(availabilityEx));
        }

        // Public URI registration happens after the base start, even when the resolver was
        // unavailable.
        super.onStart(this.getServer());

        boolean isExplicit = true;
        RestHelper.registerPublicUri(this.getUri(), this.getUri().getPath(), isExplicit, null);
    }

    @Override
    protected void onGet(RestOperation get) {
        // The requested URI becomes the filter, so each view filters by the path it was called on.
        final URI filterUri = get.getUri();

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation response) {
                get.setBody(filterAndBuildResponse(response, filterUri));
                get.complete();
            }

            @Override
            public void failed(Exception ex, RestOperation response) {
                getLogger().severeFmt("failed to get group resolver contents: %s", ex);
                get.fail(ex);
            }
        };

        // Every GET fetches the full resolver state afresh; nothing is cached here.
        RestOperation groupResolverRequest = RestOperation.create()
                .setUri(RestHelper.buildLocalUriSafe(this.getServer(), RestGroupResolverWorker.WORKER_URI_PATH))
                .setCompletion(completion);
        sendGet(groupResolverRequest);
    }

    /**
     * process the GET to the group resolver
     *
     * This filters our response based on the uri path extracted from the base
     * uri of this worker
     */
    private RestGroupResolverViewState filterAndBuildResponse(RestOperation response, URI filterUri) {
        RestGroupResolverViewState state = new RestGroupResolverViewState();
        state.selfLink = RestHelper.makePublicUri(filterUri);
        state.kind = makeKind(filterUri.getPath(), state);
        state.lastUpdateMicros = RestHelper.getNowMicrosUtc();
        state.items = new ArrayList<RestReference>();

        RestGroupResolverState resolverState = response.getTypedBody(RestGroupResolverState.class);
        // An empty reply yields a view with no items rather than a failure.
        if (resolverState == null) {
            return state;
        }

        // Just get the path portion of the self link, we only care about the uri path
        String path = RestHelper.normalizeUriPath(state.selfLink.getPath());
        List<RestResolverGroupEntry> groupList = resolverState.items;
        for (RestResolverGroupEntry groupEntry : groupList) {
            if (groupEntry.references == null) {
                continue;
            }

            for (RestReference ref : groupEntry.references) {
                // Prefix match on the path; a reference listed by two groups appears twice.
                if (!ref.link.getPath().startsWith(path)) {
                    continue;
                }
                state.items.add(ref);
            }
        }
        return state;
    }
}
