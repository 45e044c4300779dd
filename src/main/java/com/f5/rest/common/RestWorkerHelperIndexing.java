/*
 * Indexes a parent worker's state into the server's config index and answers index-backed queries
 * for it. It also provides static OData-style $select and $expand helpers that rewrite JSON
 * response bodies in place. Reindexing starts at checkIndexGeneration, which waits for the index
 * to be available and then queries it for the parent's selfLink at the given generation. Only when
 * nothing matches does it run a rebuild through the server's index rebuild coordinator; a
 * collection parent has its items posted first and then its own state. indexStatus and
 * reindexCount are shared by these asynchronous callbacks and reported by GET. The expand helpers
 * group reference objects by local link URI, post every URI to the inflate endpoint in one
 * request, and copy each inflated result's fields back into every matching reference.
 */
package com.f5.rest.common;

import com.f5.rest.workers.GenericCollectionWorker;
import com.f5.rest.workers.RestQueryResponse;
import com.f5.rest.workers.indexing.IndexSchema;
import com.f5.rest.workers.indexing.RestWorkerStateWithDescription;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A helper service that indexes the state of its parent worker.
 */
public class RestWorkerHelperIndexing extends RestWorker {

	/**
	 * Prefix of the message thrown when an inflated item comes back without a selfLink.
	 */
	public static final String FAILED_TO_EXPAND_LINK_ERR = "failed to expand link";

	/**
	 * Fixed at construction; its URI, example state and logger drive every indexing and query call
	 * made here.
	 */
	private final RestWorker parentWorker;
	/**
	 * Cached kind used by onQuery. It is resolved lazily by getKindFromExampleState, and while it
	 * stays null the lookup is tried again on every call.
	 */
	private String parentKind = null;
	/**
	 * Counts successful rebuild POSTs only; it is reported by onGet and pushed to the parent's
	 * stats after each rebuild.
	 */
	private long reindexCount;

	/**
	 * Shared by all instances and created on first use by getIndexSchema; getAllReferenceFields
	 * uses it to decide which field names hold references.
	 */
	private static IndexSchema indexSchema = null;

	/**
	 * Segment placed between the public parent collection URI and an item's primary key to form
	 * the index key of a forward reference.
	 */
	private static final String SUBCOLLECTION_PATH = "subcol";

	private static RestLogger LOGGER = new RestLogger(RestWorkerHelperIndexing.class, "");

	/**
	 * Both messages are recorded per item, keyed by the item's selfLink, and returned to the
	 * caller under itemErrors.
	 */
	public static final String EXPAND_ERROR_PATHS_NOT_SUPPORTED = "expand parameter does not support paths.";
	public static final String EXPAND_ERROR_FIELD_NOT_FOUND = "expand field could not be found in content.";

	/**
	 * Locks on the class so that concurrent first calls still create only one shared schema
	 * instance.
	 */
	private static IndexSchema getIndexSchema() {
		synchronized (RestWorkerHelperIndexing.class) {
			if (null == indexSchema) {
				indexSchema = new IndexSchema();
			}
			return indexSchema;
		}
	}

	/**
	 * Enum describing the state of this resource's indexing status.
	 */
	public enum IndexStatus {
		/**
		 * Indicates that the status is not yet checked.
		 */
		UNCHECKED,
		/**
		 * Indicates that the status is currently being checked.
		 */
		CHECKING,
		/**
		 * Indicates that the resource is currently being reindexed.
		 */
		REINDEXING,
		/**
		 * Indicates that the index holds the current generation of the resource.
		 */
		OK
	}

	/**
	 * Represents the current state of this indexing helper.
	 */
	public static class IndexState extends RestWorkerState {
		/**
		 * The state of the index.
		 */
		public IndexStatus indexStatus;
		/**
		 * The total number of times this resource has been indexed since the creation of this RestWorkerHelperIndexing.
		 */
		public long reindexCount;
	}

	/**
	 * Starts UNCHECKED. It is written by asynchronous completions and read by onGet, so a GET may
	 * see an intermediate value such as CHECKING.
	 */
	private IndexStatus indexStatus;

	/**
	 * Initialize a new indexing helper service.
	 * 
	 * @param parentWorker
	 *            The parent worker whose state should be indexed.
	 */
	public RestWorkerHelperIndexing(RestWorker parentWorker) {
		setHelper(true);
		this.indexStatus = IndexStatus.UNCHECKED;
		this.parentWorker = parentWorker;
		this.reindexCount = 0;
	}

	@Override
	public void onStart(RestServer server) throws Exception {
		super.onStart(server);
	}

	private void setIndexStatus(IndexStatus indexStatus) {
		this.indexStatus = indexStatus;
	}

	/**
	 * Prefers the kind of the first element of an items array in the example state, falling back
	 * to the example state's own kind; the result is cached in parentKind.
	 */
	private String getKindFromExampleState() {
		if (null == this.parentKind) {
			RestWorkerState exampleState = this.parentWorker.getExampleState();
			String parentKind = null;
			if (null != exampleState) {
				parentKind = exampleState.kind;
				// The example state is converted to JSON so that an items array can be inspected
				// without knowing its concrete type.
				JsonElement exampleStateJson = toJsonElement(exampleState);
				if (exampleStateJson.isJsonObject()) {
					JsonObject obj = exampleStateJson.getAsJsonObject();
					if (obj.has("items")) {
						JsonArray items = obj.getAsJsonArray("items");
						// The first item is taken as representative of the kind of every item in
						// the collection.
						JsonObject itemObj = items.get(0).getAsJsonObject();
						if (null != itemObj && (null != itemObj.get("kind"))) {
							String itemKind = itemObj.get("kind").getAsString();
							if (itemKind != null) {
								parentKind = itemKind;
							}
						}
					}
				}
				// Assigned only when an example state exists; a null result leaves the cache
				// empty, so the next call tries again.
				this.parentKind = parentKind;
			}

			// This warning repeats on every call for as long as no kind can be resolved.
			if (null == this.parentKind) {
				this.parentWorker.getLogger().warningFmt(
						"indexer unable to get parentKind for %s.  exampleState is %s.  exampleState.kind is %s.",
						this.parentWorker.getClass().getName(), exampleState != null ? "not null" : "null",
						((exampleState == null || exampleState.kind == null) ? "null" : exampleState.kind));
			}
		}

		return this.parentKind;
	}

	/**
	 * Checks to see if the generation of the parent worker currently matches what has been stored in the index for the parent URI. If not, the
	 * parent resource is reindexed with the specified state object.
	 * 
	 * @param stateGeneration
	 *            The generation of the resource to make sure is indexed.
	 * @param stateObj
	 *            The object to index if the generation is not already in the index.
	 * @throws Exception
	 *             Thrown in the case of errors during the reindexing process.
	 */
	public void checkIndexGeneration(final long stateGeneration, final JsonObject stateObj) throws Exception {
		// A generation of 0 marks the status OK without contacting the index at all.
		if (stateGeneration == 0) {
			// resource was just created, do not check for the index.
			setIndexStatus(IndexStatus.OK);
			return;
		}
		URI configIndexUri = getServer().getConfigIndexUri();
		// With no config index the call returns early, leaving indexStatus at whatever value it
		// already had.
		if (configIndexUri == null) {
			this.parentWorker.getLogger().warning("Config index URI is null, not re indexing");
			return;
		}
		// The availability monitor waits for the config index before the generation query runs; if
		// the index is unavailable, the failure is only logged and the status is unchanged.
		this.createAvailabilityMonitor().addResource(configIndexUri).setAllAvailableCompletion(new CompletionHandler<Void>() {
			@Override
			public void completed(Void operation) {
				rebuildIndexIfNecessary(stateGeneration, stateObj);
			}

			@Override
			public void failed(Exception ex, Void operation) {
				// if the index is unavailable, skip the reindex check without reporting a failure
				RestWorkerHelperIndexing.this.parentWorker.getLogger().warning("Config index URI is not avaliable, not re indexing");
			}
		}).start();
	}

	/**
	 * Asks the index for an entry matching both the parent's public selfLink and the exact
	 * generation; an empty result starts a coordinated rebuild, otherwise the status becomes OK.
	 */
	private void rebuildIndexIfNecessary(final long stateGeneration, final JsonObject stateObj) {
		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation request) {
				RestQueryResponse rsp = request.getTypedBody(RestQueryResponse.class);
				if (rsp.items.size() == 0) {
					// The state of the resource was not found at the index with the
					// given generation, so re-index the resource.
					setIndexStatus(IndexStatus.REINDEXING);
					coordinateRebuildIndex(stateObj);
				} else {
					// Index already contains the correct generation
					// for the resource; we can presume that we are done
					setIndexStatus(IndexStatus.OK);
				}

			}

			// Query failures are ignored, so the status keeps its previous value and no rebuild is
			// attempted.
			@Override
			public void failed(Exception ex, RestOperation request) {
				// if the indexing service can't be contacted,
				// we just keep going.

			}
		};

		// Query the index by the public form of the parent worker URI.
		URI publicWorkerUri = RestHelper.makePublicUri(this.parentWorker.getUri());
		// Both conditions must hold, so an entry for the same selfLink at generation 4 does not
		// count as a match when stateGeneration is 5.
		String query = RestHelperOData.combineFilterExpressions("and",
				RestHelperOData.buildFilterExpression("selfLink", "eq", publicWorkerUri.toString()),
				RestHelperOData.buildFilterExpression("generation", "eq", stateGeneration));
		// The filter is sent as the $filter query parameter, together with inflate=false, on a GET
		// to the config index.
		URI queryUri = RestHelper.buildUriWithQuerySafe(getServer().getConfigIndexUri(), "$filter", query,
				"inflate", "false");
		RestOperation queryOp = RestOperation.create().setUri(queryUri).setCompletion(completion);
		sendGet(queryOp);
	}

	/**
	 * The rebuild runs under the server's index rebuild coordinator. Every path through
	 * rebuildIndex ends in one of its completion callbacks, and each callback calls runCompleted
	 * to hand control back to the coordinator.
	 */
	private void coordinateRebuildIndex(final JsonObject stateObj) {
		Runnable runnable = new Runnable() {
			public void run() {
				rebuildIndex(stateObj);
			}
		};
		getServer().getIndexRebuildCoordinator().run(runnable);
	}

	private void rebuildIndex(final JsonObject stateObj) {
		this.parentWorker.getLogger().infoFmt("Reindexing " + parentWorker.getUri());
		// One completion serves both the collection path and the single-resource path, so both
		// update the status, the count and the coordinator the same way.
		final RestRequestCompletion completion = new RestRequestCompletion() {

			@Override
			public void completed(RestOperation request) {
				setIndexStatus(IndexStatus.OK);
				reindexCount++;
				// The parent's stat receives the running total, not the increment.
				RestWorkerHelperIndexing.this.parentWorker.updateStat(STAT_NAME_REINDEX_COUNT, reindexCount);
				getServer().getIndexRebuildCoordinator().runCompleted();
			}

			@Override
			public void failed(Exception ex, RestOperation request) {
				RestWorkerHelperIndexing.this.parentWorker.getLogger().warningFmt("reindexing failed: %s",
						RestHelper.throwableStackToString(ex));
				// Resetting to UNCHECKED lets a later checkIndexGeneration call try the rebuild
				// again.
				setIndexStatus(IndexStatus.UNCHECKED);
				getServer().getIndexRebuildCoordinator().runCompleted();
			}
		};

		RestWorkerState exampleState = this.parentWorker.getExampleState();
		Class<?> itemType = null;
		try {
			// A non-null item type means the parent's example state is treated as a collection, so
			// its items are indexed before the parent itself.
			itemType = ReflectionHelper.getCollectionItemType(exampleState);

			if (itemType != null) {
				// The items are posted first; only after that batch succeeds is the parent's own
				// state indexed under its public URI.
				indexCollection(this.parentWorker.getUri(), new RestRequestCompletion() {
					@Override
					public void completed(RestOperation operation) {
						indexResource(makePublicUri(parentWorker.getUri()), stateObj, completion);
					}

					@Override
					public void failed(Exception ex, RestOperation operation) {
						completion.failed(ex, operation);
					}
				});
			} else {
				indexResource(this.parentWorker.getUri(), stateObj, completion);
			}

		} catch (Exception ex) {
			// Reflection or request-building errors go through the same failure path with a null
			// operation, which still releases the coordinator.
			completion.failed(ex, null);
		}
	}

	/**
	 * Sets CHECKING, GETs the whole collection, logs how long the load took, and passes its items
	 * array on to indexResources.
	 */
	private void indexCollection(final URI collectionUri, final RestRequestCompletion completion) throws Exception {
		setIndexStatus(IndexStatus.CHECKING);
		final long startTime = RestHelper.getCurrentTimeInMillis();
		RestRequestCompletion getCompletion = new RestRequestCompletion() {
			public void completed(RestOperation request) {

				long delta = RestHelper.getCurrentTimeInMillis() - startTime;
				LOGGER.infoFmt("time to load %s: %s millis", request.getUri(), delta);

				try {
					// The collection body must be an object with an items array; if it is not, the
					// exception is routed to completion.failed.
					Iterable<JsonElement> items = request.getParsedBody().getAsJsonObject().get("items").getAsJsonArray();
					request = null;
					indexResources(collectionUri, items, completion);
				} catch (Exception ex) {
					completion.failed(ex, null);
				}
			}

			@Override
			public void failed(Exception ex, RestOperation request) {
				LOGGER.warningFmt("Failed to load %s for reindexing: %s", request.getUri(), RestHelper.throwableStackToString(ex));
				completion.failed(ex, null);
			}

		};
		RestOperation getRequest = RestOperation.create().setUri(collectionUri).setCompletion(getCompletion);
		sendGet(getRequest);
	}

	/**
	 * Builds a single batch POST in which each item is stored under its selfLink. When the parent
	 * has both a parent collection URI and a primary-key field, each item also gets a
	 * forward-reference entry.
	 */
	private void indexResources(URI collectionUri, Iterable<JsonElement> items, final RestRequestCompletion completion) {

		final long startTime = RestHelper.getCurrentTimeInMillis();

		JsonObject indexRequestObject = new JsonObject();
		JsonArray jsonArray = new JsonArray();
		boolean createFwdRefs = false;
		URI parentCollectionUri = null;
		Field pkField = null;
		String pkFieldName = null;

		// Only these two worker types supply a parent collection and a primary key; any other
		// parent type produces no forward references.
		if (this.parentWorker instanceof RestCollectionWorker) {
			parentCollectionUri = ((RestCollectionWorker<?, ?>) this.parentWorker).getParentCollection();
			pkField = ((RestCollectionWorker<?, ?>) this.parentWorker).getPrimaryKeyField();
		} else if (this.parentWorker instanceof GenericCollectionWorker) {
			parentCollectionUri = ((GenericCollectionWorker) this.parentWorker).getParentCollection();
			pkField = ((GenericCollectionWorker) this.parentWorker).getPrimaryKeyField();
		}
		if (pkField != null) {
			pkFieldName = pkField.getName();
		}
		if (parentCollectionUri != null && pkFieldName != null) {
			createFwdRefs = true;
		}

		// Exceptions are caught per item, so one malformed item is logged and skipped while the
		// rest of the batch is still posted.
		for (JsonElement element : items) {
			try {
				JsonObject item = element.getAsJsonObject();

				JsonObject indexRequestItemObject = new JsonObject();
				// Every item must carry a selfLink that parses as a URI; the parsed URI's string
				// form becomes the index key.
				URI uri = new URI(item.get("selfLink").getAsString());
				indexRequestItemObject.addProperty("key", uri.toString());
				indexRequestItemObject.add("value", item);
				jsonArray.add(indexRequestItemObject);

				// The item entry is already added at this point, so an item whose primary-key
				// field is missing is still indexed, only without a forward reference.
				if (createFwdRefs) {
					// create a forward reference from the parent collection to the subcollection
					JsonObject forwardRefItem = new JsonObject();
					forwardRefItem.addProperty("selfLink", RestHelper.makePublicUri(parentCollectionUri).toString());
					// For a primary key of k1, the key is the public parent collection URI
					// extended with subcol and k1. Its value has selfLink set to the public parent
					// collection URI and forwardReference.link set to the public collection URI
					// extended with k1.
					String primaryKey = item.get(pkFieldName).getAsString();
					String key = RestHelper.extendUriSafe(RestHelper.makePublicUri(parentCollectionUri), SUBCOLLECTION_PATH, primaryKey)
							.toString();
					JsonObject reference = new JsonObject();
					String link = RestHelper.extendUriSafe(RestHelper.makePublicUri(collectionUri), primaryKey).toString();
					reference.addProperty("link", link);
					forwardRefItem.add("forwardReference", reference);

					JsonObject forwardItem = new JsonObject();
					forwardItem.addProperty("key", key);
					forwardItem.add("value", forwardRefItem);
					jsonArray.add(forwardItem);
				}

			} catch (Exception ex) {
				this.parentWorker.getLogger().warningFmt("unable to index %s", element.toString());
			}
		}

		// The batch is posted even when no items were added, in which case items is an empty
		// array.
		indexRequestObject.add("items", jsonArray);

		URI configIndexUri = getServer().getConfigIndexUri();

		// The parent's URI is sent as the Referer, and each completion reports a null operation
		// upward.
		RestOperation post = RestOperation.create().setUri(configIndexUri).setMethod(RestOperation.RestMethod.POST)
				.setBody(indexRequestObject.toString())
				.setReferer(this.parentWorker.getUri().toString()).setCompletion(new RestRequestCompletion() {
					@Override
					public void completed(RestOperation operation) {

						long delta = RestHelper.getCurrentTimeInMillis() - startTime;
						LOGGER.infoFmt("time to index %s: %s millis", collectionUri, delta);

						completion.completed(null);
					}

					@Override
					public void failed(Exception ex, RestOperation operation) {
						completion.failed(ex, null);
					}
				});

		RestRequestSender.sendRequest(post);
	}

	/**
	 * Wraps one resource in the same items/key/value batch shape that indexResources uses, and
	 * posts it to the config index.
	 */
	private void indexResource(URI resourceUri, JsonObject resourceValue, RestRequestCompletion completion) {
		JsonObject indexRequestItemObject = new JsonObject();
		indexRequestItemObject.addProperty("key", resourceUri.toString());
		indexRequestItemObject.add("value", resourceValue);
		JsonArray jsonArray = new JsonArray();
		jsonArray.add(indexRequestItemObject);
		JsonObject indexRequestObject = new JsonObject();
		indexRequestObject.add("items", jsonArray);
		URI configIndexUri = getServer().getConfigIndexUri();
		RestOperation post = RestOperation.create().setUri(configIndexUri).setBody(indexRequestObject.toString()).setCompletion(completion)
				.setReferer(this.parentWorker.getUri().toString());
		sendPost(post);
	}

	@Override
	protected void onGet(RestOperation request) {
		// Returns a snapshot of the current status and count; it does not start a check.
		IndexState body = new IndexState();
		body.indexStatus = this.indexStatus;
		body.reindexCount = this.reindexCount;

		request.setBody(body);
		request.complete();
	}

	@Override
	protected void onPost(RestOperation request) {
		// Passes the body on to the config index as a POST and completes or fails the original
		// request to match the result.
		final IndexWorkerRequest indexWorkerRequest = (IndexWorkerRequest) request.getBody(IndexWorkerRequest.class);
		URI configIndexUri = getServer().getConfigIndexUri();
		RestOperation op = RestOperation.create().setMethod(RestOperation.RestMethod.POST).setUri(configIndexUri).setBody(indexWorkerRequest)
				.setCompletion(new RestRequestCompletion() {

					@Override
					public void completed(RestOperation req) {
						request.complete();
					}

					@Override
					public void failed(Exception ex, RestOperation req) {
						request.fail(ex);
					}

				});
		RestRequestSender.sendRequest(op);
	}

	@Override
	protected void onDelete(RestOperation request) {
		// Same relay as onPost, sent with the DELETE method.
		final IndexWorkerRequest indexWorkerRequest = (IndexWorkerRequest) request.getBody(IndexWorkerRequest.class);
		URI configIndexUri = getServer().getConfigIndexUri();
		RestOperation op = RestOperation.create().setMethod(RestOperation.RestMethod.DELETE).setUri(configIndexUri).setBody(indexWorkerRequest)
				.setCompletion(new RestRequestCompletion() {

					@Override
					public void completed(RestOperation req) {
						request.complete();
					}

					@Override
					public void failed(Exception ex, RestOperation req) {
						request.fail(ex);
					}

				});
		RestRequestSender.sendRequest(op);
	}

	protected String getParentContext(RestOperation request) {
		try {
			// Only the path of the parent URI is kept and then converted to public form; on any
			// exception null is returned, and onQuery then leaves out parentContext.
			String parentPath = this.parentWorker.getUri().getPath();
			URI parentUri = RestHelper.makePublicUri(new URI(parentPath));
			return parentUri.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	protected void onQuery(RestOperation request) {
		// A clone of the incoming request is sent to the config index; the response body is parsed
		// as RestQueryResponse and set on the original request.
		URI configIndexUri = getServer().getConfigIndexUri();
		RestOperation indexingRequest = (RestOperation) request.clone();
		indexingRequest.setUri(configIndexUri).setCompletion(new RestRequestCompletion() {
			@Override
			public void completed(RestOperation req) {
				request.setBody(req.getTypedBody(RestQueryResponse.class));
				request.complete();
			}

			@Override
			public void failed(Exception ex, RestOperation req) {
				request.fail(ex);
			}
		});

		// Parameters are flattened into alternating name and value entries, the form
		// buildUriWithQuery takes.
		List<String> params = new ArrayList<String>();
		boolean isSearchKind = false;
		for (String param : request.getParameters().keySet()) {
			if (param.equals("searchKind")) {
				isSearchKind = true;
			}
			params.add(param);
			params.add(request.getParameter(param));
		}
		// Without searchKind the query is narrowed to the parent's kind and context; for example,
		// {$filter: x} becomes [$filter, x, kind, K, parentContext, P]. When no kind can be
		// resolved, neither kind nor parentContext is added.
		if (!isSearchKind) {
			String paramKind = getKindFromExampleState();
			if (null != paramKind) {
				params.add("kind");
				params.add(paramKind);
				String parentContext = getParentContext(request);
				if (null != parentContext) {
					params.add("parentContext");
					params.add(parentContext);
				}
			}
		}
		indexingRequest.setReferer(request.getUri().getPath());

		try {
			// The config index URI is rebuilt with only these parameters; build errors are
			// rethrown as unchecked IllegalArgumentException.
			indexingRequest.setUri(RestHelper.buildUriWithQuery(configIndexUri, params.toArray(new String[params.size()])));
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}

		RestRequestSender.sendGet(indexingRequest);
	}

	/**
	 * Perform OData-style selection on the request body
	 */
	public static void doSelect(RestOperation request) {
		// The body must be a JSON object. It is pruned in place against the clauses parsed from
		// $select and written back as a string.
		JsonElement parsedRequest = request.getParsedBody();
		Map<String, Object> selectClauses = parseSelectClauses(request);
		doSelectRecursive(parsedRequest, selectClauses);
		request.setBody(parsedRequest.getAsJsonObject().toString());
	}

	/**
	 * Perform OData style selection on the request body of a key-based GET
	 */
	public static void doKeysSelect(RestOperation request, RestCollectionWorker<?, ?> worker) {

		// Always keeps the primary key, the natural keys, selfLink and kind, then adds the $select
		// names and expandAllWithKeysPropertyNames. Every clause maps to null, so only top-level
		// fields are pruned.
		final String selfLinkElement = "selfLink";
		final String kindElement = "kind";
		JsonElement parsedRequest = request.getParsedBody();
		Map<String, Object> selectClauses = new HashMap<String, Object>();

		// First add primary key fields
		final String pkFieldName = worker.getPrimaryKeyField().getName();
		selectClauses.put(pkFieldName, null);

		// Next add natural key fields
		for (Field f : worker.getNaturalKeyFields()) {
			String nkFieldName = f.getName();
			if (!nkFieldName.equals(pkFieldName)) {
				// Add it in if it is not the pk
				selectClauses.put(nkFieldName, null);
			}
		}

		// Add selfLink field
		selectClauses.put(selfLinkElement, null);

		// Add kind field
		selectClauses.put(kindElement, null);

		// Next add params from $select clause
		String[] queryVars = request.getParameters().get("$select").split(",");
		// $select must be present. Each comma-separated entry is kept whole, so a path such as a/b
		// is not split here.
		for (int i = 0; i < queryVars.length; i++) {
			selectClauses.put(queryVars[i], null);
		}

		// Next add params from the expandAllWithKeysPropertyNames list
		RestWorkerState exampleState = worker.getExampleState();
		// The cast requires the worker's example state to be a RestWorkerStateWithDescription.
		RestWorkerState.RestWorkerStateDescription description = ((RestWorkerStateWithDescription) exampleState).description;
		for (String paramToAddFromExampleState : description.expandAllWithKeysPropertyNames) {
			selectClauses.put(paramToAddFromExampleState, null);
		}

		doSelectRecursive(parsedRequest, selectClauses);
		request.setBody(parsedRequest.getAsJsonObject().toString());
	}

	/**
	 * When the object has items, only each item is pruned and the container's own fields are left
	 * alone. For example, clauses {name:null, ref:{link:null}} turn
	 * {"name":1,"ref":{"link":2,"x":3},"y":4} into {"name":1,"ref":{"link":2}}.
	 */
	protected static void doSelectRecursive(JsonElement element, Map<String, Object> selectClauses) {

		JsonObject fullObject = element.getAsJsonObject();
		JsonArray items;
		if (fullObject.has("items")) {
			items = fullObject.get("items").getAsJsonArray();
		} else {
			items = new JsonArray();
			items.add(element);
		}

		for (JsonElement item : items) {
			// Fields are removed through the iterator so that entries can be dropped during
			// iteration.
			Iterator<Map.Entry<String, JsonElement>> fieldIterator = item.getAsJsonObject().entrySet().iterator();
			while (fieldIterator.hasNext()) {
				Map.Entry<String, JsonElement> field = fieldIterator.next();
				if (!selectClauses.containsKey(field.getKey())) {
					fieldIterator.remove();
				} else {
					Object subKeys = selectClauses.get(field.getKey());
					// A nested map means the field was selected with a sub-element, so the field's
					// value, which must be a JSON object, is pruned recursively.
					if (subKeys != null) {
						JsonElement subElement = item.getAsJsonObject().get(field.getKey());
						doSelectRecursive(subElement, (Map<String, Object>) subKeys);
					}
				}
			}
		}
	}

	/**
	 * Parse SQL-style select clause. We don't completely implement SQL select.
	 * 
	 * Clauses are separated with commas. You can select top-level properties and sub-elements of top-level properties, but not child elements
	 * of child elements or any further nesting. This keeps the complexity of parsing limited to this function, making the rest of the code
	 * easier to read.
	 * 
	 * @param request
	 *            request holding the $select and $expand parameters
	 * @return map of top-level fields to be selected to the nested elements of the top-level fields to be selected.
	 */
	protected static Map<String, Object> parseSelectClauses(RestOperation request) {
		Map<String, Object> selectClauses = new HashMap<String, Object>();

		List<String> expandFields = new ArrayList<String>();
		if (request.getParameters().containsKey("$expand")) {
			// The expand list is only read, so the fixed-size list from Arrays.asList is enough.
			expandFields = Arrays.asList(request.getParameter("$expand").split(","));
		}

		// $select must be present. Only the first two segments of each entry are used, so "a/b/c"
		// selects the same as "a/b".
		for (String param : request.getParameter("$select").split(",")) {
			String[] selectPathElements = param.split("/");

			String firstPathElement = selectPathElements[0];
			String secondPathElement = selectPathElements.length > 1 ? selectPathElements[1] : null;

			// The top-level entry is created only on the first occurrence of a name, so "a/b,a/c"
			// yields a mapped to {b:null, c:null}.
			if (!selectClauses.containsKey(firstPathElement)) {
				selectClauses.put(selectPathElements[0], (secondPathElement == null) ? null : new HashMap<String, Object>());
			}
			if (secondPathElement != null) {
				// Selecting ref/name requires ref to also appear in $expand; otherwise an
				// IllegalArgumentException is thrown.
				if (!expandFields.contains(firstPathElement)) {
					throw new IllegalArgumentException("cannot select a subelement of a field that has not been expanded: "
							+ firstPathElement);
				}
				((HashMap<String, Object>) selectClauses.get(firstPathElement)).put(secondPathElement, null);
			}
		}

		return selectClauses;
	}

	/**
	 * Expands all RestReferences (deeply) in the incoming request according to OData rules.
	 * 
	 * @param request
	 *            request from where the URI parameters are retrieved. The /shared/inflate endpoint is called with the request URI parameters for
	 *            every RestReference.
	 * @param completion
	 *            completion handler.
	 * 
	 * @param worker
	 *            the worker used for completion.
	 */
	public static void doExpand(RestOperation request, CompletionHandler<Void> completion, RestWorker worker) {
		// Uses the worker's own server, and passes the worker on for the expandAllWithKeys path.
		doExpand(request, completion, worker.getServer(), worker);
	}

	/**
	 * Expands all RestReferences (deeply) in the body of the incoming request according to OData rules.
	 * 
	 * @param request
	 *            request from where the URI parameters are retrieved. The /shared/inflate endpoint is called with the request URI parameters for
	 *            every RestReference.
	 * @param completion
	 *            completion handler.
	 * 
	 * @param server
	 *            current server.
	 * 
	 * @param worker
	 *            only needed for natural key calls for expandAllWithKeys.
	 */
	public static void doExpand(RestOperation request, CompletionHandler<Void> completion, RestServer server, RestWorker worker) {
		JsonElement requestElement = request.getParsedBody();
		JsonObject requestObject = requestElement.getAsJsonObject();

		// Pull aside all self-links that we are intending
		// to expand. We use the self-link as a hash to get
		// a list of all JsonObjects that have that selfLink
		// in their "link" element. These JsonObjects will
		// ultimately get modified with the expand operation.
		// There may be many reference objects with the same
		// URI, so we must collect them all in a list.
		Map<URI, List<JsonElement>> expandUris = new HashMap<URI, List<JsonElement>>();

		// Store any errors that may occur when
		// trying to expand nested references into
		// associated object given request parameters.
		final Map<String, List<String>> expandUrisErrors = new HashMap<String, List<String>>();

		// A body without items is treated as a one-item list, so single resources and collections
		// are handled alike.
		JsonArray items;
		if (requestObject.has("items")) {
			items = requestObject.get("items").getAsJsonArray();
		} else {
			items = new JsonArray();
			items.add(requestElement);
		}

		// With expandAllWithKeys, $expand is ignored and each whole item is searched for fields
		// that the schema marks as references.
		boolean isExpandKeysRequest = request.getParameters().containsKey("expandAllWithKeys");

		for (JsonElement item : items) {
			JsonObject currentItemObject = item.getAsJsonObject();

			try {
				if (isExpandKeysRequest) {
					getAllReferenceFields(expandUris, currentItemObject, server);
					continue;
				}
				// In explicit mode $expand must be present; it is read again for every item.
				String[] expandFields = request.getParameter("$expand").split(",");
				getExplicitExpandFields(expandFields, expandUris, expandUrisErrors, currentItemObject, server);
			} catch (Exception e) {
				completion.failed(e, null);
				return;
			}
		}

		final String expandUrisErrorsJson;

		// Errors are serialized once here, so both the early-return path and the inflate callback
		// attach the same itemErrors value.
		if (expandUrisErrors.size() > 0) {
			expandUrisErrorsJson = RestOperation.toJson(expandUrisErrors);
		} else {
			expandUrisErrorsJson = null;
		}

		// With nothing to inflate, the call completes immediately, and the body is rewritten only
		// when there are errors to attach.
		if (expandUris.size() == 0) {
			if (expandUrisErrorsJson != null) {
				requestObject.add("itemErrors", new JsonParser().parse(expandUrisErrorsJson));
				request.setBody(requestObject.toString());
			}
			completion.completed(null);
			return;
		}

		// The collected reference objects are live parts of requestObject, so merging the inflated
		// fields into them updates the body that is finally serialized.
		RestRequestCompletion inflateCompletion = new RestRequestCompletion() {

			@Override
			public void completed(RestOperation operation) {
				JsonObject inflateObj = jsonElementFromRequestBody(operation).getAsJsonObject();
				JsonArray itemArray = inflateObj.getAsJsonArray("items");
				for (JsonElement inflatedItem : itemArray) {
					if (inflatedItem.isJsonNull()) {
						continue;
					}

					if (null == inflatedItem.getAsJsonObject().get("selfLink")) {
						throw new IllegalArgumentException(FAILED_TO_EXPAND_LINK_ERR + ": object had no selfLink");
					}

					String selfLink = inflatedItem.getAsJsonObject().get("selfLink").getAsString();
					URI selfLinkUri = null;
					try {
						selfLinkUri = new URI(selfLink);
					} catch (Exception e) {
						throw new IllegalArgumentException("Cannot make URI: " + selfLink);
					}
					// Converted to a local URI on the server's port so that it matches the keys
					// that addRestReferencesToMap built.
					selfLinkUri = RestHelper.makeLocalUri(selfLinkUri, server.getPort());

					if (!expandUris.containsKey(selfLinkUri)) {
						throw new IllegalArgumentException("inflated a URI that cannot be found in original json");
					}

					for (JsonElement restReference : expandUris.get(selfLinkUri)) {
						for (Map.Entry<String, JsonElement> entry : inflatedItem.getAsJsonObject().entrySet()) {
							// JsonObject.add replaces existing keys, so inflated values overwrite
							// any field of the same name already in the reference, such as link.
							restReference.getAsJsonObject().add(entry.getKey(), entry.getValue());
						}
					}
				}
				if (expandUrisErrorsJson != null) {
					requestObject.add("itemErrors", new JsonParser().parse(expandUrisErrorsJson));
				}

				request.setBody(requestObject.toString());
				completion.completed(null);
			}

			@Override
			public void failed(Exception ex, RestOperation refRequest) {
				completion.failed(ex, null);
			}
		};

		URI inflateWorkerUri = RestHelper.buildLocalUriSafe(server, "shared/inflate");
		RestQueryResponse inflateRequestBody = new RestQueryResponse();
		StringBuilder queryBuilder = new StringBuilder();
		// The $select value always starts with rcwNaturalKeys; for property names [a, b] it
		// becomes "rcwNaturalKeys,a,b".
		queryBuilder.append("rcwNaturalKeys");

		if (isExpandKeysRequest && worker != null) {
			RestWorkerState exampleState = worker.getExampleState();
			if (exampleState instanceof RestWorkerStateWithDescription) {
				RestWorkerState.RestWorkerStateDescription description = ((RestWorkerStateWithDescription) exampleState).description;
				queryBuilder = buildSelectParametersList(description.expandAllWithKeysPropertyNames, queryBuilder);
			}
		}

		// One inflate request lists every distinct URI, and in keys mode each URI carries the
		// $select built above.
		for (URI inflateUri : expandUris.keySet()) {
			if (isExpandKeysRequest) {
				inflateUri = RestHelper.buildUriWithQuerySafe(inflateUri, "$select", queryBuilder.toString());
			}
			inflateRequestBody.items.add(inflateUri);
		}

		// The inflate call is built from a clone of the incoming request, pointed at
		// shared/inflate and given a body of URIs.
		RestOperation inflateOperation = ((RestOperation) request.clone()).setUri(inflateWorkerUri).setBody(inflateRequestBody)
				.setCompletion(inflateCompletion);
		if (null == request.getAuthUserReference()) {
			// no user on the request, so authorize as the admin user.
			inflateOperation.setBasicAuthorization("admin", "");
		}
		RestRequestSender.sendPost(inflateOperation);
	}

	static void getExplicitExpandFields(String[] expandFields, Map<URI, List<JsonElement>> expandUris,
			Map<String, List<String>> expandUrisErrors, JsonObject currentItemObject, RestWorker worker) {
		getExplicitExpandFields(expandFields, expandUris, expandUrisErrors, currentItemObject, worker.getServer());
	}

	/**
	 * For each requested field, a path or a field missing from the item adds an error under the
	 * item's selfLink and moves on. Otherwise the field's value is collected as a reference or an
	 * array of references. Recording an error requires the item to have a selfLink.
	 */
	static void getExplicitExpandFields(String[] expandFields, Map<URI, List<JsonElement>> expandUris,
			Map<String, List<String>> expandUrisErrors, JsonObject currentItemObject, RestServer server) {
		for (String expandField : expandFields) {
			if (expandField.contains("/")) {
				String currentItemSelfLink = currentItemObject.get("selfLink").getAsString();
				String errorText = expandField + ": " + EXPAND_ERROR_PATHS_NOT_SUPPORTED;
				addRestErrorToMap(currentItemSelfLink, errorText, expandUrisErrors);
				continue;
			} else if (!currentItemObject.has(expandField)) {
				String currentItemSelfLink = currentItemObject.get("selfLink").getAsString();
				String errorText = expandField + ": " + EXPAND_ERROR_FIELD_NOT_FOUND;
				addRestErrorToMap(currentItemSelfLink, errorText, expandUrisErrors);
				continue;
			}
			JsonElement el = currentItemObject.get(expandField);
			addRestReferencesToMap(el, server, expandUris);
		}
	}

	static void getAllReferenceFields(Map<URI, List<JsonElement>> expandUris, JsonElement element, RestWorker worker) {
		getAllReferenceFields(expandUris, element, worker.getServer());
	}

	/**
	 * Walks the element depth-first. A field whose name the schema marks as a reference is
	 * collected and not descended into, arrays are walked element by element, and nulls and
	 * primitives stop the walk.
	 */
	static void getAllReferenceFields(Map<URI, List<JsonElement>> expandUris, JsonElement element, RestServer server) {
		if (element.isJsonNull() || element.isJsonPrimitive()) {
			return;
		}

		if (element.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				JsonElement currentElement = entry.getValue();
				if (getIndexSchema().isType(entry.getKey(), IndexSchema.SchemaType.REFERENCE)) {
					addRestReferencesToMap(currentElement, server, expandUris);
				} else {
					getAllReferenceFields(expandUris, currentElement, server);
				}
			}
		} else if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			for (int i = 0; i < array.size(); i++) {
				getAllReferenceFields(expandUris, array.get(i), server);
			}
		} else {
			throw new IllegalStateException("Unexpected element type: " + element.getAsString());
		}
	}

	/**
	 * Errors accumulate per selfLink; two errors on the same item give one key with a two-element
	 * list.
	 */
	static void addRestErrorToMap(String selfLink, String error, Map<String, List<String>> expandUrisErrors) {
		List<String> errorsList;
		if (!expandUrisErrors.containsKey(selfLink)) {
			errorsList = new ArrayList<String>();
			expandUrisErrors.put(selfLink, errorsList);
		} else {
			errorsList = expandUrisErrors.get(selfLink);
		}
		errorsList.add(error);
	}

	/**
	 * Given a Json element (a reference or an array of references) as input, collects the local URIs of its links into the map, each with
	 * the reference objects pointing to it.
	 * 
	 * @param element
	 *            element to parse
	 * @param server
	 *            RestServer
	 * @param expandUris
	 *            collated list of URIs to move to.
	 * @throws IllegalArgumentException
	 *             thrown if parsing fails.
	 */
	public static void addRestReferencesToMap(JsonElement element, RestServer server, Map<URI, List<JsonElement>> expandUris)
			throws IllegalArgumentException {
		// Accepts a single reference or an array of them. If two items each hold a reference to
		// the same link, the map gets one key with both reference objects in its list.
		List<JsonElement> references = new ArrayList<JsonElement>();
		if (element.isJsonArray()) {
			JsonArray referenceArray = element.getAsJsonArray();
			for (int i = 0; i < referenceArray.size(); i++) {
				references.add(referenceArray.get(i));
			}
		} else {
			references.add(element);
		}

		for (JsonElement reference : references) {
			// Primitives and objects without a link, and links that are not primitives, are logged
			// and skipped rather than failing the whole expand.
			if (reference.isJsonPrimitive() || !(reference.getAsJsonObject().has("link"))) {
				LOGGER.warning(String.format("expand specified a field that is not a RestReference; ignoring: %s", reference.toString()));
				continue;
			}
			JsonElement link = reference.getAsJsonObject().get("link");
			if (!link.isJsonPrimitive()) {
				LOGGER.warning(String.format("expand specified a field that is not a RestReference; ignoring: %s", reference.toString()));
				continue;
			}
			URI linkUri;
			try {
				linkUri = new URI(link.getAsString());
				linkUri = RestHelper.makeLocalUri(linkUri, server.getPort());
			} catch (URISyntaxException e) {
				// An unparseable link throws, which makes doExpand fail its completion.
				throw new IllegalArgumentException("link could not be parsed into a URI; ignoring: " + reference.toString());
			}

			if (!expandUris.containsKey(linkUri)) {
				expandUris.put(linkUri, new ArrayList<JsonElement>());
			}
			expandUris.get(linkUri).add(reference);
		}
	}

	/**
	 * Transforms the request body to look like a collection state
	 */
	public static void mergeCollectionStateWithItems(RestOperation request, RestWorkerState containerState) {
		// Only a body with items is changed. The container's generation, kind, lastUpdateMicros
		// and selfLink are copied into it, and containerState.selfLink must be non-null.
		if (request.getParsedBody().getAsJsonObject().has("items")) {
			JsonObject itemsObject = request.getParsedBody().getAsJsonObject();
			itemsObject.addProperty("generation", containerState.generation);
			itemsObject.addProperty("kind", containerState.kind);
			itemsObject.addProperty("lastUpdateMicros", containerState.lastUpdateMicros);
			itemsObject.addProperty("selfLink", containerState.selfLink.toString());
			request.setBody(itemsObject.toString());
		}
	}

	public static JsonElement jsonElementFromRequestBody(RestOperation request) {
		return request.getParsedBody();
	}

	/**
	 * Parse an object into a JsonElement
	 * 
	 * @param obj
	 *            object to parse
	 * @return parsed JsonElement
	 */
	public static JsonElement toJsonElement(Object obj) {
		// Serializes the object by setting it as the body of a throwaway RestOperation and reading
		// that body back parsed.
		return RestOperation.create().setBody(obj).getParsedBody();
	}

	/**
	 * Load a JsonElement into a particular class
	 * 
	 * @param obj
	 *            JsonElement to parse
	 * @param classOfT
	 *            class object
	 * @return parsed object
	 * @throws Exception
	 *             parse exception
	 */
	public static <T> T fromJsonElement(Object obj, Class<T> classOfT) throws Exception {
		// Round-trips through JSON text; a null parse result passes null on to fromJson.
		JsonElement json = toJsonElement(obj);
		return RestOperation.fromJson(json == null ? null : json.toString(), classOfT);
	}

	/**
	 * Appends a list of parameters for a Select clause onto a string builder
	 * 
	 * @param parametersList
	 *            list of parameters to add to the Select query.
	 * @param toReturn
	 *            original string builder base to modify and return (can be null)
	 * @return the modified string builder with these parameters appended onto it
	 */
	private static StringBuilder buildSelectParametersList(List<String> parametersList, StringBuilder toReturn) {
		// Every parameter is preceded by a comma so that the names can follow a base name;
		// starting from null, the list [a] yields ",a".
		if (toReturn == null) {
			toReturn = new StringBuilder();
		}
		for (String param : parametersList) {
			toReturn.append(",");
			toReturn.append(param);
		}
		return toReturn;
	}
}
