// Stand-in for a module's transform worker, which converts a resource between the device's REST
// form and the module's working-config form (a POST of TransformState). The resources of this host
// have one form only, so the conversion keeps the resource's fields: sourceJson is answered without
// the bookkeeping fields of the store it was read from (the target keeps its own), and a
// sourceReference is read and its body answered.
package com.f5.mgmt.transform;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.transform.TransformState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class IdentityTransformWorker extends RestWorker {
    public static final String WORKER_URI_PATH = "shared/identity-transform";

    @Override
    protected void onPost(final RestOperation request) {
        TransformState transform = request.getTypedBody(TransformState.class);
        if (transform == null || (transform.sourceJson == null && transform.sourceReference == null)) {
            request.fail(new IllegalArgumentException("sourceJson or sourceReference is required"));
            return;
        }
        if (transform.sourceJson != null) {
            JsonObject resource = JsonParser.parseString(transform.sourceJson).getAsJsonObject();
            resource.remove(RestWorkerState.FIELD_NAME_GENERATION);
            resource.remove(RestWorkerState.FIELD_NAME_LAST_UPDATE_MICROS);
            resource.remove(RestWorkerState.FIELD_NAME_SELF_LINK);
            resource.remove(RestWorkerState.FIELD_NAME_KIND);
            request.setBody(resource.toString());
            request.complete();
            return;
        }
        sendGet(RestOperation.create()
                .setUri(RestHelper.makeLocalUri(transform.sourceReference.link, getServer().getPort(), true))
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation op) {
                        request.setBody(op.getBodyAsString());
                        request.complete();
                    }

                    @Override
                    public void failed(Exception ex, RestOperation op) {
                        request.fail(ex);
                    }
                }));
    }
}
