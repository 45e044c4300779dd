package com.f5.rest.workers.analytics.avr;

import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.workers.CollectionState;

import java.net.URI;
import java.net.URISyntaxException;

public class AvrReportResultCollectionWorker extends RestCollectionWorker<
        AvrReportResultItemState,
        AvrReportResultCollectionWorker.AvrReportResultCollectionState> {

    private String analyticsModule;
    private static final String WORKER_URI_SUFFIX = "report-results";

    /**
     * Report result collection state representation.
     */
    public static class AvrReportResultCollectionState extends CollectionState<AvrReportResultItemState> {
    }

    // Constructor which invokes base class constructor
    public AvrReportResultCollectionWorker(String category) {
        super(AvrReportResultItemState.class, AvrReportResultCollectionState.class);
        this.analyticsModule = category;
    }

    public String GetAnalyticsModule() {
        return analyticsModule;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // Results are kept local to this node and persisted
        super.setReplicated(false);
        super.setPersisted(true);
        super.onStart(server);
    }

    @Override
    public void onGet(RestOperation request) {
        if (request.getAuthUserReference() != null) {
            RestRequestCompletion originalCompletion = request.getCompletion();
            request.setCompletion(new AvrOnGetAuthzCompletion(getServer(), originalCompletion, request
                    .getAuthUserReference().link.toString(), false));
        }
        super.onGet(request);
    }

    /*
     * Disable POST and DELETE from off the box, and allow POST/DELETE from local
     * host.
     */
    @Override
    public void onPost(RestOperation request) {
        if (!validateNonLocalOperation(request)) {
            return;
        }

        super.onPost(request);
    }

    @Override
    public void onDelete(RestOperation request) {
        if (!validateNonLocalOperation(request)) {
            return;
        }

        super.onDelete(request);
    }

    /**
     * Fails the operation unless it was sent from within this process and its referer names the
     * local host.
     */
    private boolean validateNonLocalOperation(RestOperation op) {
        boolean valid = true;
        String referer = op.getReferer();
        if (referer == null || !op.isInProcess()) {
            valid = false;
        } else {
            try {
                String parsedHost = new URI(referer).getHost();
                valid = ((parsedHost != null) && RestHelper.isLocalHost(parsedHost));
            } catch (URISyntaxException uriSyntaxException) {
                // ignore leave state to invalid
                valid = false;
            }
        }
        if (!valid) {
            op.fail(new UnsupportedOperationException(op.getMethod().toString()
                    + " not allowed from non-local referer "
                    + (referer == null ? "" : referer)));
        }

        return valid;
    }

    // Builds the worker URI path for the given analytics category
    public static String buildUriPath(String avrCategory) {
        return RestHelper.buildUriPath("tm/", "analytics/", avrCategory, WORKER_URI_SUFFIX)
                .toString();
    }
}
