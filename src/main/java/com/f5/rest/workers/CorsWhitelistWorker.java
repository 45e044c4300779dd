/*
 * Manages a public, persisted and replicated collection of allowed cross-origin domains. A POST
 * must carry a non-empty domain, which is stored in lower case, while PUT and PATCH are always
 * rejected, so an entry's domain can never change after it is created.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;

public class CorsWhitelistWorker extends
		RestCollectionWorker<CorsWhitelistWorkerState, CorsWhitelistCollectionState> {

	public static final String WORKER_URI_PATH =  RestHelper.buildUriPath("shared/", "cors", "whitelist");

	public CorsWhitelistWorker() {
		super(CorsWhitelistWorkerState.class, CorsWhitelistCollectionState.class,
		      RestHelper.makeKind(WORKER_URI_PATH, CorsWhitelistWorkerState.class), 
		      RestHelper.makeKind(WORKER_URI_PATH, CorsWhitelistCollectionState.class));
		super.setPublic(true);
		super.setPersisted(true);
		super.setReplicated(true);
	}

	@Override
	public void onPost(RestOperation request) {

		CorsWhitelistWorkerState state = getStateFromRequest(request);
		// A null state means the body could not be read as a whitelist entry.
		if (state == null) {
			request.fail(new IllegalArgumentException("Unknown body sent"));
			return;
		}
		if (state.domain == null || state.domain.isEmpty()) {
			request.fail(new IllegalArgumentException("Domain may not be null or empty"));
			return;
		}

		// All domains are stored in lower case
		state.domain = state.domain.toLowerCase();
		// The normalized state replaces the body before completePost runs.
		request.setBody(state);

		completePost(request, false);
	}

	@Override
	protected void onPut(RestOperation request) {
		request.fail(new Exception("Domain is immutable"));
	}

	@Override
	protected void onPatch(RestOperation request) {
		request.fail(new Exception("Domain is immutable"));
	}
}
