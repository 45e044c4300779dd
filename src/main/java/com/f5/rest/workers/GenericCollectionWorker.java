package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.IndexWorkerRequest;
import com.f5.rest.common.ReflectionHelper;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.WellKnownPorts;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A child resource worker that maintains its own state and backing store, supports PUT, POST, GET, DELETE operations
 * for its own state as well as all of its children and participates in indexing and availability.
 */
public abstract class GenericCollectionWorker<T extends RestWorkerState, V extends CollectionState<T>> extends RestWorker {
	protected static final String EXAMPLE_ITEM_KEY = "item";
	
	protected Class<T> itemClass;		//e.g. Class<Token>
	protected Class<V> collectionClass; //e.g. Class<CollectionState<Token>>

	protected String itemKind;
	protected String collectionKind;

	protected V state;
	
	/**
	 * completeStart reads this flag, so it must be set before the worker starts to have any
	 * effect.
	 */
	private boolean isFullStateRequiredOnStart;
	private boolean completeStartCalled;
	private URI parentCollection;
	private  Field primaryKeyField;
	private GenericCollectionExampleState<T> stateExample;
	private final ReentrantReadWriteLock stateExampleCacheLockRW = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock stateExampleCacheLockR = stateExampleCacheLockRW.readLock();
	private final ReentrantReadWriteLock.WriteLock stateExampleCacheLockW = stateExampleCacheLockRW.writeLock();
	private static String SUBCOLLECTION_PATH = "subcol";

	static class ForwardReferenceIndexItem {
		/**
	    * it represents public link of Parent from array that contains children primary key.
	   */
		public URI selfLink;
		/**
		 * it represents a link to array that contains children primary key.
		 */
		public RestReference forwardReference;
	}
	
	public GenericCollectionWorker(Class<T> itemClass, Class<V> collectionClass) {
		this(itemClass, collectionClass, null, null);
	}
	
	/**
	 * @param itemClass			This class type is the actual type of the item in the collection,
	 * 							which is typically the base class, not a derived one. Necessary for deserialization.
	 * @param collectionClass	This class type is the actual type of the collection in terms of state.
	 * @param itemKind			Optional self-defined item kind. For index purpose...			
	 * @param collectionKind	Optional self-defined collection kind
	 */
	public GenericCollectionWorker(Class<T> itemClass, Class<V> collectionClass, String itemKind, String collectionKind) {
		this.itemClass = itemClass;
		this.collectionClass = collectionClass;
		
		this.itemKind = itemKind;
		this.collectionKind = collectionKind;
		
		// Collection workers are always indexed, synchronized, fine-grained and replicated per
		// collection.
		super.setIndexed(true);
		super.setSynchronized(true);
		super.setFineGrainedCollection(true);
		super.setReplicationMethod(ReplicationMethod.COLLECTION);
	}
	
	@Override
	protected RestWorkerState getExampleState() {
		if (this.collectionClass == null) {
			this.getLogger().warning("providing null example because collectionClass is unknown");
			return null;
		}
		
		//Two step approach like this to do lazy initialization but don't synchronize all callers completely
		//Remember makeExampleState can be overridden to create state other than the T state
		this.stateExampleCacheLockR.lock();
		try {
			if (null != this.stateExample) {
				return this.stateExample;
			}
		}
		finally {
			this.stateExampleCacheLockR.unlock();
		}
		
		GenericCollectionExampleState<T> example = this.makeExampleState();
		
		this.stateExampleCacheLockR.lock();
		try {
			//since we may have raced on threads to make the state example, check again
			if (null != this.stateExample) {
				return this.stateExample;
			}
		}
		finally {
			this.stateExampleCacheLockR.unlock();
		}
		
		// This assignment is unconditional. Two threads that both pass the second check each store
		// and return their own example, and later callers see whichever was written last.
		this.stateExampleCacheLockW.lock();
		try {
			this.stateExample = example;
			return this.stateExample;
		}
		finally {
			this.stateExampleCacheLockW.unlock();
		}
	}
	
	/**
	 * Makes the example state by creating child state using the T's makeExampleState function
	 * @return The example state
	 */
	protected GenericCollectionExampleState<T> makeExampleState() {
		GenericCollectionExampleState<T> exampleState = new GenericCollectionExampleState<T>();
		exampleState.kind = this.collectionKind;
		// The example lives at the worker link plus "/example", and its single item at that link
		// plus EXAMPLE_ITEM_KEY.
		exampleState.selfLink = RestHelper.extendUriSafe(this.getSelfLink(), "/example");
		exampleState.items = new ArrayList<T>();
		
		try {
			URI itemUri = RestHelper.extendUriSafe(exampleState.selfLink, EXAMPLE_ITEM_KEY);
			// Any failure while building the item example is rethrown as IllegalArgumentException
			// from getExampleState.
			T item = (T) makeExampleState(this.itemClass, this.itemKind, itemUri);
			exampleState.items.add(item);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
		
		return exampleState;
	}
	
	public void setParentCollection(URI parentCollection) {
		this.parentCollection = parentCollection;
		// The primary key field is resolved only here. Forward-reference indexing uses it whenever
		// parentCollection is non-null, so this setter must be called before items are posted.
		this.primaryKeyField = ReflectionHelper.getPrimaryAndNaturalKeyFields(this.itemClass,  new ArrayList<Field>());
	}

	public URI getParentCollection() {
		return this.parentCollection;
	}
	
	@Override
	public void onStart(RestServer server) throws Exception {
		this.completeStart(this.collectionClass);
	}
	
	@Override
	public synchronized void completeStart(Type stateType, URI... uris) {
		// The synchronized method and this flag together make start run at most once. A repeated
		// call only logs a warning.
		if (this.completeStartCalled) {
			this.getLogger().warning("completeStartCalled called twice");
			return;
		}
		
		this.completeStartCalled = true;
		this.createLogger();

		this.setStateClass(this.collectionClass);

		if (this.itemKind == null) {
			this.itemKind = this.makeItemKind();
		}
		if (this.collectionKind == null) {
			this.collectionKind = this.makeCollectionKind();
		}
			
		//New state and assign path info
		try {
			// If instantiation fails the worker unregisters itself and returns before any
			// completion is built, so onStartCompleted never runs.
			this.state = this.collectionClass.newInstance();
		} catch (Exception e) {
			this.getLogger().severe(RestHelper.throwableStackToString(e));
			this.getServer().unRegisterWorker(this);
			return;
		}
		
		this.state.kind = this.collectionKind;
		this.state.selfLink = this.makePublicUri(this.getUri());

		int count = 1;
		
		if (this.isFullStateRequiredOnStart) {
			count += 1;
		}

		//If we specified dependencies, wait for all of them
		if (uris != null && uris.length > 0) {
			count += 1;
			this.setDependencies(uris);
		}
		
		// One slot per pending start task: the storage load always, plus the full child load when
		// required, plus a single slot for all dependencies together. With full state required and
		// two dependency URIs, count is 3, not 4. completedAll runs only after every slot has
		// completed or failed.
		RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(count) {
			@Override
			protected void completedAll() {
				try {
					if (this.getFailureCount() == 0) {
						GenericCollectionWorker.this.onStartCompleted(GenericCollectionWorker.this.state, null, null);
					}
					else {
						Exception storageException = null;
						Exception availabilityException = null;
						
						// Failures are sorted by type: a TimeoutException is treated as an
						// availability failure and anything else as a storage failure. If several
						// failures share a kind, the last one seen is the one passed on.
						for (Exception e : this.getFailures()) {
							//TODO: un-hack this
							if (e instanceof TimeoutException) {
								availabilityException = e;
							} else {
								storageException = e;
							}
						}
						GenericCollectionWorker.this.onStartCompleted(GenericCollectionWorker.this.state, storageException, availabilityException);
					}
				} catch (Exception e) {
					GenericCollectionWorker.this.getLogger().severe(RestHelper.throwableStackToString(e));
					GenericCollectionWorker.this.getServer().unRegisterWorker(GenericCollectionWorker.this);
				}
			}
		};
		
		this.loadState(new RestRequestCompletion() {

			@Override
			public void completed(RestOperation operation) {
				// Only generation and lastUpdateMicros are taken from the stored collection. The
				// kind and selfLink set above are kept, and items come only from loadChildValues.
				V loadedState = (V)(operation.getBody(GenericCollectionWorker.this.collectionClass));
				GenericCollectionWorker.this.state.generation = loadedState.generation;
				GenericCollectionWorker.this.state.lastUpdateMicros = loadedState.lastUpdateMicros;
				multiCompletion.completed(operation);
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				multiCompletion.failed(ex, operation);
			}
		});
		
		//if we specified dependencies, wait for them to be available
		if (uris != null && uris.length > 0) {
			//Since we specified dependencies, wait until all of the resources are available
			RestAvailabilityMonitor m = this.createAvailabilityMonitor();
			for (URI u : uris) {
				m.addResource(u);
			}

			m.setAllAvailableCompletion(new CompletionHandler<Void>() {

				@Override
				public void completed(Void request) {
					multiCompletion.completed(RestOperation.create());
				}

				@Override
				public void failed(Exception ex, Void request) {
					multiCompletion.failed(ex, RestOperation.create());
				}
			});
			
			m.start();
		}
		
		if (this.isFullStateRequiredOnStart) {
			this.loadChildValues(new RestRequestCompletion() {
				@Override
				public void completed(RestOperation operation) {
					V loadedState = (V)(operation.getBody(GenericCollectionWorker.this.collectionClass));
					// A stored collection without items becomes an empty list, so state.items is
					// never null after a full load.
					if (loadedState.items == null) {
						GenericCollectionWorker.this.state.items = new ArrayList<T>();
					}
					else {
						GenericCollectionWorker.this.state.items = loadedState.items;
					}
					multiCompletion.completed(operation);
				}

				@Override
				public void failed(Exception ex, RestOperation operation) {
					multiCompletion.failed(ex, operation);
				}
			});
		}
	}
		
	/**
	 * This is the final thing to call once the worker has completed the start-state phase.
	 * It registers the public URI if necessary
	 */
	@Override
	protected void onStartCompleted(Object state_, Exception stateLoadEx, Exception availabilityEx) throws Exception {
		// super.onStart is held back until the start loads have finished, and route registration
		// follows it.
		super.onStart(this.getServer());
		
		//Register the desired worker with the desired URI
		this.getServer().registerCollectionWorker(this.getUriTemplates(), this);

		//Register public URIs
		if (this.isPublic()) {
			String publicUriPath = this.getPublicUriPath();
			
			if (publicUriPath != null) {
				this.registerPublicUri(publicUriPath, null);
			}
		}
		
		// Replicated collections add their public URI to the replicated-collection resolver group.
		if (this.isReplicated()) {
			URI publicUri = RestHelper.makePublicUri(this.getUri());
			
			RestResolverGroupEntry entry = new RestResolverGroupEntry();
			entry.groupName = "/mgmt/shared/collection-replicated";
			entry.references = new HashSet<RestReference>();
			entry.references.add(new RestReference(publicUri));
			RestOperation postToResolver = RestOperation.create().setUri(WellKnownPorts.getGroupResolverWorkerUri()).setBody(entry);
			this.sendPost(postToResolver);
		}
	}

	//Generic POST method
	@Override
	public void onPost(RestOperation request) {
		this.onPost(request, null);
	}
	
	//This will save the value if persisted then index it
	public void onPost(RestOperation request, RestRequestCompletion onStorageCompletion) {
		// POST is accepted only on the collection itself. A request that names an item is failed.
		if (!this.validateNoItemId(request, "POST for a resource is not supported"))
			return;
		
		T postedState = this.getStateFromRequest(request);
		// Generation 0 is treated as unset, so new items start at 1. A non-zero client generation
		// is kept as sent.
		if (postedState.generation == 0) {
			postedState.generation = 1;	//new objects start at 1
		}
		try {
			// The item link is the request URI extended by the subclass storage key; posting to
			// .../items with key "abc" gives the public form of .../items/abc.
			postedState.selfLink = this.makePublicUri(RestHelper.extendUri(request.getUri(), this.getStorageKey(postedState)));
		} catch (URISyntaxException ex) {
			request.fail(ex);
			return;
		}
		postedState.kind = this.itemKind;
		postedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();
		
		if (this.isPersisted()) {	
			this.handlePostEvent(request, ModifyEvent.save, onStorageCompletion);
		}
		else {
			//if not persisted, then we don't need to save. Just index.
			this.handlePostEvent(request, ModifyEvent.index, onStorageCompletion);
		}
	}

	private String getReferenceLinkIndexItemKey(String pk)
	{
		// Key layout: parent public URI, then SUBCOLLECTION_PATH, then pk; a parent at /a/b with
		// pk "7" gives the public form of /a/b/subcol/7.
		return RestHelper.extendUriSafe(RestHelper.makePublicUri(this.parentCollection), SUBCOLLECTION_PATH, pk).toString();
	}

	@SuppressWarnings("serial")
	private IndexWorkerRequest.Item makeForwardReferenceLinkIndexItem(String pk)
	{
		URI itemUri = RestHelper.extendUriSafe(this.getUri(), pk);
		ForwardReferenceIndexItem forwardRef = new ForwardReferenceIndexItem();
		forwardRef.selfLink = RestHelper.makePublicUri(this.parentCollection);
		forwardRef.forwardReference = new RestReference();
		forwardRef.forwardReference.link = RestHelper.makePublicUri(itemUri);
		return new IndexWorkerRequest.Item(getReferenceLinkIndexItemKey(pk), forwardRef);
	}

	private Object getPrimaryKeySafe(T item) {
		Object pkValue = null;
		try{
			// Reads the field resolved in setParentCollection. On an access failure this only logs
			// a warning and returns null.
			pkValue = this.primaryKeyField.get(item);

		}
		catch (IllegalAccessException e) {
			this.getLogger().warningFmt("can't get field %s: %s", this.primaryKeyField.getName(), e);
		}
		return pkValue;
	}

	public Field getPrimaryKeyField(){
		return primaryKeyField;
	}

	/**
	 * Both stages read the item back from the request body, so each stage sees whatever body the
	 * request holds at that moment.
	 */
	private void handlePostEvent(final RestOperation request, ModifyEvent event, RestRequestCompletion onStorageCompletion) {		
		final T postedState = this.getStateFromRequest(request);
		
		switch (event) {
		case save:
			//Store with storage manager
			RestRequestCompletion gcwCompletion = new RestRequestCompletion() {
				@Override
				public void completed(RestOperation storageRequest) {
					//update index
					GenericCollectionWorker.this.handlePostEvent(request, ModifyEvent.index, null);
				}

				@Override
				public void failed(Exception ex, RestOperation storageRequest) {
					request.fail(ex);
				}
			};
			
			//User might provide an override
			if (onStorageCompletion == null) {
				onStorageCompletion = gcwCompletion;
			}
			else {
				//we nest the onStorageCompletion so that the GCW's completion will occur
				//after the onStorageCompletion has occurred.
				request.nestCompletion(gcwCompletion);
			}
			this.saveState(postedState, onStorageCompletion);
			break;
		case index:
			this.completeOperation(request, postedState, this.state, true, false, false);			
			IndexWorkerRequest indexRequest = new IndexWorkerRequest();
			// Each index write carries both the item and the collection state, so both entries are
			// refreshed together.
			indexRequest.items.add(new IndexWorkerRequest.Item(postedState.selfLink.toString(), postedState));
			indexRequest.items.add(new IndexWorkerRequest.Item(this.state.selfLink.toString(), this.state));

			//if parent collection is defined, add ForwardReferenceIndexItem in index
			if(this.parentCollection != null)
			{
				Object pkValue = getPrimaryKeySafe(postedState);
				//Add link and reference in index so that BackLinkResolver can identify relation between Parent state and children's primary key.
				//Mapping: pkValue<->children.primaryKeyValue
				IndexWorkerRequest.Item forwardLinkItem = this.makeForwardReferenceLinkIndexItem(pkValue.toString());
				indexRequest.items.add(forwardLinkItem);
			}

			this.indexCreateOrReplaceItem(indexRequest, new RestRequestCompletion() {
			
				@Override
				public void completed(RestOperation operation) {
					request.complete();
				}
				
				@Override
				public void failed(Exception ex, RestOperation operation) {
					request.fail(ex);
				}
			});

			break;
		default:
			//Nothing
		}
	}
	
	@Override
	public void onGet(RestOperation request) {
		String itemId = this.getItemIdFromRequest(request);
		
		if (itemId == null) {
			//We are loading all of the children's state
			this.loadChildValues(new GenericCollectionItemsLoadedCompletion(request, itemId, this));
		}
		else {
			this.loadChildResourceState(itemId, new GenericCollectionItemsLoadedCompletion(request, itemId, 404, this));
		}
	}
	
	@Override
	public void onQuery(RestOperation request) {
		String itemId = this.getItemIdFromRequest(request);
		// Query routing order: a generation query, which needs an item id, then an indexing query,
		// which must have none, and otherwise a plain GET.
		boolean isGenerationQuery = request.getParameters().containsKey("generation");
		
		if (isGenerationQuery && itemId == null) {
			request.fail(new UnsupportedOperationException("Generation query not supported on entire collection"));
			return;
		}
		
		if (isGenerationQuery) {

			//Retrieve a specific generation
			long generation = 0;
			
			String generationParameter = request.getParameter("generation");
			try {
				generation = Long.parseLong(generationParameter);
			} catch (NumberFormatException ex) {
				// A malformed generation value is thrown to the caller rather than failing the
				// request.
				throw new IllegalArgumentException("can't parse " + generationParameter + ": " + ex);
			}
			
			GenericCollectionItemsLoadedCompletion itemsLoadedCompletion = new GenericCollectionItemsLoadedCompletion(request, itemId, 404, this);
			itemsLoadedCompletion.setIsSpecificGenerationQuery(true);
			this.loadItemWithGeneration(itemId, generation, itemsLoadedCompletion);
			return;
		}

		boolean isIndexingQuery = this.isIndexingRequest(request);
		
		if (isIndexingQuery && itemId != null) {
			request.fail(new UnsupportedOperationException("Indexing query not supported a resource"));
			return;
		}

		//TODO: streaming for indexing?
		//This is a query, then just forward to index manager
		if (isIndexingQuery) {
			String indexingPath = this.makeChildPath("/indexing");
			
			//TODO: This line (and a few above it) is ugly. Think of cleaner way to distinguish operation on CWs and IWs (indexing)
			URI indexingUri = RestHelper.buildLocalUriSafe(this.getServer(), indexingPath);
			
			if (indexingUri == null) {
				request.fail(new URISyntaxException(indexingPath, "Could not build a URI from the child path."));
				return;
			}
			
			// The clone goes to the indexing worker, and its completion routes the result back
			// through the original request.
			RestOperation indexingRequest = (RestOperation)request.clone();
			
			//we pass the indexing get through this worker
			indexingRequest.setCompletion(new GenericCollectionItemsLoadedCompletion(request, itemId, this));
			
			//set indexing-pathed URI with same exact query parameters in the URI as in the original request
			List<String> params = new ArrayList<String>();
			// Query parameters are flattened into alternating name and value entries, one value
			// per name, for buildUriWithQuery.
			for (String param : request.getParameters().keySet()) {
				params.add(param);
				params.add(request.getParameter(param));
			}
			
			try {
				indexingRequest.setUri(RestHelper.buildUriWithQuery(indexingUri, params.toArray(new String[params.size()])));
			} catch (Exception ex) {
				throw new IllegalArgumentException(ex);
			}
			
			RestRequestSender.sendGet(indexingRequest);
			return;
		}
		
		this.onGet(request);
	}
	
	/**
	 * User can override this method to change the body of the generic collection worker get request
	 * The implementation of this method should take care of any application specific state validation and cleanup
	 * @param getRequest The request to save the collection data
	 * @param loadRequest The request that contains the collection item data 
	 */
	public void setGetCollectionBody(RestOperation getRequest, RestOperation loadRequest) {
		// The loaded body is copied as a raw string, so overrides can validate or strip it before
		// it reaches the client.
		getRequest.setBody(loadRequest.getBodyAsString());
	}
	
	@Override
	public void onDelete(RestOperation request) {
		this.onDelete(request, null);
	}
	
	public void onDelete(RestOperation request, RestRequestCompletion onStorageCompletion) {
		String itemId = this.getAndValidateItemId(request, "DELETE for an entire collection is not supported");
		
		if (itemId == null) {
			return;
		}
		
		//skip all stages if we are not persisted
		if (!this.isPersisted()) {
			this.handleDeleteEvent(request, ModifyEvent.index, null);
			return;
		}

		//Load the item state before deleting it
		this.handleDeleteEvent(request, ModifyEvent.load, onStorageCompletion);
	}
	
	/**
	 * Persisted delete order: load the item, delete it from storage, then remove it from the
	 * index. Non-persisted workers go straight to the index stage.
	 */
	private void handleDeleteEvent(final RestOperation request, ModifyEvent event, RestRequestCompletion onStorageCompletion) {
		final String itemId = this.getItemIdFromRequest(request);
		
		switch (event) {
		case save:
			RestRequestCompletion gcwCompletion = new RestRequestCompletion() {
				@Override
				public void completed(RestOperation storageRequest) {					
					//update index
					GenericCollectionWorker.this.handleDeleteEvent(request, ModifyEvent.index, null);
				}

				@Override
				public void failed(Exception ex, RestOperation storageRequest) {
					// Any storage delete failure is reported as 404 "item not found", whatever its
					// cause.
					request.setStatusCode(404);
					request.fail(new IllegalArgumentException("item not found"));
				}
			};
			if (onStorageCompletion == null) {
				onStorageCompletion = gcwCompletion;
			}
			else {
				request.nestCompletion(gcwCompletion);
			}
			//DELETE the storage for the specific item
			this.deleteItemFromStorage(itemId, onStorageCompletion);		
			break;
		case index:
			final URI deleteUri = this.makePublicUri(request.getUri());
			
			IndexWorkerRequest indexRequest = new IndexWorkerRequest();
			// An index item with only a key marks that entry for removal, while the collection
			// entry alongside it is rewritten.
			indexRequest.items.add(new IndexWorkerRequest.Item(deleteUri.toString()));
			indexRequest.items.add(new IndexWorkerRequest.Item(this.state.selfLink.toString(), this.state));
			//delete forward link and reference item if child is deleted.
			if(parentCollection != null)
			{
				// Uses the raw item id from the URI as the primary key part of the forward-link
				// key.
				String refItemKey = getReferenceLinkIndexItemKey(itemId);
				indexRequest.items.add(new IndexWorkerRequest.Item(refItemKey));
			}
			
			//DELETE from the index
			this.indexDeleteItem(indexRequest, new RestRequestCompletion() {
				@Override
				public void completed(RestOperation operation) {
					// On the persisted path the response body is the stored item loaded before
					// deletion. On the non-persisted path it is whatever the client sent.
					GenericCollectionWorker.this.completeOperation(request, request.getBodyAsString(), GenericCollectionWorker.this.state, GenericCollectionWorker.this.isPersisted(), false);
				}

				@Override
				public void failed(Exception ex, RestOperation operation) {
					request.fail(ex);
				}
			});
				
			break;
		case load:
			//Load the state to remove
			final RestRequestCompletion derivedWorkerCompletion = onStorageCompletion;
			
			this.loadChildResourceState(itemId, new RestRequestCompletion() {
				@Override
				public void completed(RestOperation loadRequest) {
					//set the body of the store state to the original
					request.setBody(loadRequest.getBodyAsString());

					//delete from storage first.
					GenericCollectionWorker.this.handleDeleteEvent(request, ModifyEvent.save, derivedWorkerCompletion);
				}

				@Override
				public void failed(Exception ex, RestOperation loadRequest) {
					request.fail(ex);
				}
			});
			break;
		default:
			//Nothing
		}
	}
		@Override
		protected void onPut(RestOperation request) {
			this.onPut(request,null);
		}
		public void onPut(RestOperation request, RestRequestCompletion onStorageCompletion) {
		//PUT is only supported for a single item, not the entire collection
		String itemId = this.getAndValidateItemId(request, "PUT for an entire collection is not supported");
		
		if (itemId == null) {
			return;
		}

		T puttedState = this.getStateFromRequest(request);
		puttedState.kind = this.itemKind;
		try {
			puttedState.selfLink = this.makePublicUri(new URI(request.getUri().toString()));
		} catch (URISyntaxException ex) {
			request.fail(ex);
			return;
		}
		
		puttedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();
		// The adjusted state is written back to the request because every later stage deserializes
		// the body again.
		request.setBody(puttedState);
		
		if (this.isPersisted()) {	
			this.handlePutEvent(request, ModifyEvent.save, onStorageCompletion);
		}
		else {
			//if not persisted, then we don't need to save. Just index.
			this.handlePutEvent(request, ModifyEvent.index, onStorageCompletion);
		}
	}
	
	private void handlePutEvent(final RestOperation request, ModifyEvent event, RestRequestCompletion onStorageCompletion) {
		T putState = null;
		
		switch (event) {
		case save:	
			putState = this.getStateFromRequest(request);
			RestRequestCompletion gcwCompletion = new RestRequestCompletion() {
				@Override
				public void completed(RestOperation storageRequest) {
					//update index
					GenericCollectionWorker.this.handlePutEvent(request, ModifyEvent.index, null);
				}

				@Override
				public void failed(Exception ex, RestOperation storageRequest) {
					// Any storage failure on PUT is reported as an invalid generation.
					request.fail(new IllegalArgumentException("invalid generation"));
				}
			};

			if (onStorageCompletion == null) {
				onStorageCompletion = gcwCompletion;
			}
			else {
				request.nestCompletion(gcwCompletion);
			}
			//Store with storage manager
			this.saveState(putState, onStorageCompletion);
			break;
		case index:
			putState = this.getStateFromRequest(request);
			
			// Without a selfLink the item has no index key, so the request is failed instead of
			// indexed.
			if (putState.selfLink == null) {
				request.fail(new IllegalArgumentException("null selfLink, not indexed"));
				return;
			}
			
			IndexWorkerRequest indexRequest = new IndexWorkerRequest();
			indexRequest.items.add(new IndexWorkerRequest.Item(putState.selfLink.toString(), putState));
			indexRequest.items.add(new IndexWorkerRequest.Item(this.state.selfLink.toString(), this.state));
			
			this.indexCreateOrReplaceItem(indexRequest, new RestRequestCompletion() {
				@Override
				public void completed(RestOperation operation) {
					GenericCollectionWorker.this.completeOperation(request, request.getBodyAsString(), GenericCollectionWorker.this.state, true, false);
				}
				
				@Override
				public void failed(Exception ex, RestOperation operation) {
					request.fail(ex);
				}
			});
			
			break;
		default:
			//Nothing
		}
	}
	
	/**
	 * Gets the item storage key for this instance. The storage key is generated from logic that
	 * is specific to the child.
	 * @return The storage key for this instance.
	 */
	protected abstract String getStorageKey(T state);
	
	/**
	 * Gets the list of URIs that this child worker registers for
	 * 
	 * This is used if this child registers with a different handler than the prefix
	 */
	protected List<String> getUriTemplates() {
		//We just want to register for whatever prefix there is
		ArrayList<String> collectionNames  = new ArrayList<String>();
		collectionNames.add("/*");
		return collectionNames;
	}
	
	@SuppressWarnings("incomplete-switch")
	@Override
	public boolean isPublic() {
		return true;
	}
	
	/**
	 * Gets the URI path suffix for extracting this worker's public address. By default,
	 * it will try to grab the public field WORKER_URI_PATH from the final deriving class.
	 * If you override onStart, complete start and therefore and onStartCompleted consider
	 * overriding this.
	 * 
	 * NOTE: You can return the virtual path back if you don't have a path
	 * 
	 * @return null if this worker should not be registered
	 */
	protected String getPublicUriPath() {
		//This reflection magic allows us to use just a child class implementation instead of having to provide the overridden
		//getPublicUriPath each time
		String val = null;
		Field f;

		try {
			// getField only finds public fields, inherited ones included. f.get(null) also
			// requires the field to be static and its value non-null.
			f = this.getClass().getField("WORKER_URI_PATH");
		} catch (NoSuchFieldException e) {
			this.getLogger().warning("WORKER_URI_PATH not defined");
			return null;
		}

		try {
			val = f.get(null).toString();
		} catch (IllegalAccessException e) {
			this.getLogger().warning("could not get value of WORKER_URI_PATH");
			return null;
		}
		
		return val;
	}
	
	protected void setFullStateRequiredOnStart(boolean isFullStateRequiredOnStart) {
		this.isFullStateRequiredOnStart = isFullStateRequiredOnStart;
	}
	
	protected boolean getIsFullStateRequiredOnStart() {
		return this.isFullStateRequiredOnStart;
	}
	
	protected String getItemIdFromRequest(RestOperation request) {
		List<RestOperation.ParsedCollectionEntry> entries = request.getParsedCollectionEntries();
		
		if (entries != null && entries.size() > 0) {
			// Only the first parsed collection entry is used as the item id.
			return entries.get(0).entryKey;
		}
		
		return null;
	}
	
	/**
	 * Creates a state object from deserializing the input request body
	 * @param request
	 * @return A state object representing the request body
	 */
	protected T getStateFromRequest(RestOperation request) {
		T deserializedState;
		try {
			deserializedState = (T)(request.getBody(this.itemClass));
		} catch (Exception e) {
			// Any deserialization error is replaced by this message, and the original cause is not
			// attached.
			throw new IllegalArgumentException("Invalid JSON posted - could not deserialize to " + this.itemClass.toString());
		}
		
		if (null == deserializedState) {
			throw new IllegalArgumentException("JSON posted couldn't be deserialized to " + this.itemClass.toString());
		}
		
		return deserializedState;
	}
	
	/**
	 * Validates the generation of a RestOperation body and the body passed in and updates the body to incremented generation value
	 * @param clientRequest PUT request from client
	 * @param storageRequest Storage manager request on the disk
	 * @return True if the generations are equal (for a rollback, if the client generation is lower), false otherwise
	 */
	protected boolean checkAndIncrementGenerationForPut(RestOperation clientRequest, RestOperation storageRequest) {
		
		T clientRequestState = this.getStateFromRequest(clientRequest);
		T storageRequestState = this.getStateFromRequest(storageRequest);

		// A normal PUT must carry the stored generation exactly; a rollback must carry a lower
		// one. With stored 5, client 5 is accepted and becomes 6; a rollback with client 3 becomes
		// 4.
		boolean isGenerationValid = clientRequest.isRollbackRequest() ? clientRequestState.generation < storageRequestState.generation : clientRequestState.generation == storageRequestState.generation;
		
		if (!isGenerationValid) {
			clientRequest.fail(new IllegalArgumentException(
					String.format(
							"Invalid generation. Need %s, received %s",
							Long.valueOf(storageRequestState.generation),
							Long.valueOf(clientRequestState.generation))));
			return false;
		}

		clientRequestState.generation += 1;
		clientRequest.setBody(clientRequestState);
		return true;
	}
	
	protected T getAndValidateStateForPut(RestOperation request) {
		T putState = this.getStateFromRequest(request);
		
		//Generation must be non-zero
		if (putState.generation == 0) {
			// The request is already failed when null is returned, so callers must stop on null.
			request.fail(new IllegalArgumentException("Invalid generation: 0/empty"));
			return null;
		}
		
		return putState;
	}
	
	protected String getAndValidateItemId(RestOperation request, String errorMessage) {
		String itemId = this.getItemIdFromRequest(request);
		
		if (itemId == null) {
			request.fail(new UnsupportedOperationException(errorMessage));
			return null;
		}
	
		return itemId;
	}
	
	protected boolean validateNoItemId(RestOperation request, String errorMessage) {
		String itemId = this.getItemIdFromRequest(request);
		
		if (itemId != null) {
			request.fail(new UnsupportedOperationException(errorMessage));
			return false;
		}
	
		return true;
	}
	
	protected String makeItemKind() {
		return RestHelper.makeKind(this.makeKindPath(), this.itemClass);
	}
	
	protected String makeCollectionKind() {
		return RestHelper.makeKind(this.makeKindPath(), this.collectionClass);
	}

	protected String makeKindPath() {
		return this.getUri().getPath();
	}
	
	public static enum ModifyEvent {
		save,
		index,
		load
	}
	
	private String getChildKey(String itemId) {
		// Child storage keys nest under the collection key; collection key "c" and item "x" give
		// "c/x".
		return this.getStorageKey() + "/" + itemId;
	}
	
	protected void loadItemWithGeneration(String itemId, long generation, RestRequestCompletion completion) {
		// Reads the stored record of one child at the requested generation.
		URI storageUri = WellKnownPorts.getStorageQueryUri(getChildKey(itemId), false, generation, this.getServer().getStorageUri());
		RestOperation get = RestOperation.create().setUri(storageUri).setCompletion(completion);
		this.sendGet(get);
	}
	
	protected void loadChildValues(RestRequestCompletion completion) {
		// Queries the collection's own storage key rather than a child key, and reads every child
		// below it.
		URI storageUri = WellKnownPorts.getStorageQueryUri(this.getStorageKey(), true, null, this.getServer().getStorageUri());
		RestOperation get = RestOperation.create().setUri(storageUri).setCompletion(completion);
		this.sendGet(get);
	}
	
	protected void deleteItemFromStorage(String itemId, RestRequestCompletion deleteCompletion) {
		URI storageUri = WellKnownPorts.getStorageQueryUri(getChildKey(itemId), false, null, this.getServer().getStorageUri());
		RestOperation delete = RestOperation.create().setUri(storageUri).setCompletion(deleteCompletion);
		this.sendDelete(delete);
	}
}
