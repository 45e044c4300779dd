/*
 * Serves GET and query requests under this worker's URI by passing the rest of the request path to
 * the file-transfer downloads worker on localhost and copying that worker's reply back. onStart
 * registers the worker for wildcard child paths and as a public URI. onGet strips the worker path
 * and rejects any '..' segment. getFromFileTransferDownloadsWorker then sends a cloned GET, and
 * its completion finishes the original operation.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PresentationPassThroughWorker extends RestWorker {
    public static final String WORKER_URI_PATH = WellKnownPorts.PRESENTATION_PASSTHROUGH_WORKER_URI_PATH;

    @Override
    public void onStart(RestServer server) throws Exception {
        super.onStart(getServer());

        // Match child paths up to four segments deep
        List<String> uriPaths = new ArrayList<>();
        uriPaths.add(RestHelper.buildUriPath("*"));
        uriPaths.add(RestHelper.buildUriPath("*", "*"));
        uriPaths.add(RestHelper.buildUriPath("*", "*", "*"));
        uriPaths.add(RestHelper.buildUriPath("*", "*", "*", "*"));
        this.getServer().registerCollectionWorker(uriPaths, this);

        this.registerPublicUri(this.getUri().getPath(), null);
    }

    @Override
    protected void onGet(RestOperation get) {
        // Every occurrence of the worker path is removed, not only a leading one; e.g. the worker
        // path followed by /logs/a.txt leaves /logs/a.txt.
        String filePath = get.getUri().getPath().replace(this.getUri().getPath(), "");
        // A '..' segment fails the request before anything is forwarded.
        if (containsParentSegment(filePath)) {
            get.fail(new IllegalArgumentException("path"));
            return;
        }
        this.getFromFileTransferDownloadsWorker(get, filePath);
    }

    private static boolean containsParentSegment(String path) {
        // Splits on both forward slash and backslash, so /a/../b yields a '..' segment and is
        // rejected while /a..b is not; an empty path yields one empty segment and passes.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    private void getFromFileTransferDownloadsWorker(RestOperation get, String filePath) {
        // The target is https on localhost: mgmt, then the downloads worker path, then the
        // stripped file path.
        URI uri = RestHelper.buildUri("https", "localhost",
                new String[] { "mgmt",
                        WellKnownPorts.FILE_TRANSFER_DOWNLOADS_WORKER_URI_PATH, filePath });

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation req) {
                // The string body is copied when present; otherwise the binary body is copied.
                get.setContentType(req.getContentType());
                String body = req.getBodyAsString();
                if (body != null) {
                    get.setBody(body);
                } else {
                    get.setBinaryBody(req.getBinaryBody());
                }
                get.complete();
            }

            @Override
            public void failed(Exception ex, RestOperation req) {
                // A download failure fails the original GET with the same exception.
                get.fail(ex);
            }
        };

        // The clone is sent, not the original, so the original stays open until the completion
        // finishes it.
        RestOperation downloadRequest = ((RestOperation) get.clone()).setUri(uri).setCompletion(completion);
        this.sendGet(downloadRequest);
    }

    @Override
    protected void onQuery(RestOperation request) {
        // Handled exactly like a GET, since onGet reads only the URI path and ignores query
        // parameters.
        onGet(request);
    }
}
