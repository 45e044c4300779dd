/*
 * Answers a GET on its path with the toc page fetched from this host's REST UI over http on port
 * 80, passing along that page's content type and body. The outer request completes only from the
 * inner GET's completion, and a failed fetch fails it with the same exception.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

import java.net.URI;

/**
 * This worker serves requests made to /toc with the content of the REST UI default toc page.
 */
public class TableOfContentsRedirector extends RestWorker {

    public static final String WORKER_URI_PATH = "toc";

    @Override
    public void onStart(RestServer server) throws Exception {
        super.setPublic(true);
        super.onStart(getServer());
    }

    /*
     * Fetches the toc page from the local REST UI and returns its content.
     */
    @Override
    public void onGet(RestOperation request) {
        // Host, port and page path are fixed here, so every GET fetches the same page whatever the
        // incoming request holds.
        URI tocUri = RestHelper.buildUri("http", "localhost", 80, "restui", "default", "toc.html");        

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation response) {
                request.setContentType(response.getContentType());
                request.setBody(response.getBodyAsString());
                request.complete();
            }

            @Override
            public void failed(Exception ex, RestOperation req) {
                request.fail(ex);
            }
        };

        RestOperation downloadRequest = RestOperation.create().setUri(tocUri).setCompletion(completion);
        sendGet(downloadRequest);    	
    }
}
