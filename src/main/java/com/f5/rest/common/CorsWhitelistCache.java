/*
 * Answers whether an origin is on the CORS whitelist, using a process-wide set held in an enum
 * singleton. When the next-update time has passed, checkCache first sends a GET to the whitelist
 * worker on localhost port 8100. The reply arrives through a completion, so that same call still
 * answers from the existing set. On success the set is replaced wholesale with the returned
 * domains and the next update moves CACHE_MAX_TIME ahead. Instances hold no state, so getCache
 * returns a fresh wrapper each time.
 */
package com.f5.rest.common;

import com.f5.rest.workers.CorsWhitelistCollectionState;
import com.f5.rest.workers.CorsWhitelistWorker;
import com.f5.rest.workers.CorsWhitelistWorkerState;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Handles retrieving the CORS whitelist to check for valid origin headers.
 * Contains a static field CACHE_MAX_TIME for the maximum amount of time that
 * the cache can go before doing an update. Defaults to 5 minutes.
 */
public class CorsWhitelistCache {

  /**
   * Contains the cache itself.
   */
  enum CacheContainer {
    INSTANCE;
    /**
     * Starts at 0, so the first check always sends a fetch.
     */
    protected long nextCacheUpdate = 0l;
    private Set<String> domainSet = new HashSet<>();
    /**
     * Five minutes converts to 300000 ms.
     */
    public static long CACHE_MAX_TIME = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    private boolean contains(String key) {
      return domainSet.contains(key);
    }

    private void update(Set<String> newCache) {
      // The reference is swapped rather than the old set cleared, so domains added through inject
      // disappear at the next refresh.
      this.domainSet = newCache;
    }

    private void add(String testDomain) {
      this.domainSet.add(testDomain);
    }
  }

  /**
   * Inject's domain into the cache.
   *
   * @param domainToInject domain to insert.
   */
  public void inject(String domainToInject){
    CacheContainer.INSTANCE.add(domainToInject);
  }

  /**
   * Returns a cache to query from.
   * @return Cache to be queried
   */
  public static CorsWhitelistCache getCache() {
    return new CorsWhitelistCache();
  }

  /**
   * Checks if the contained URL is within the cache.
   * Updates the cache if the cache is out of date.
   *
   * @param origin
   * @return true if in the cache. False otherwise.
   */
  public boolean checkCache(String origin) {
    // nextCacheUpdate only moves when a reply succeeds, so every check made while the cache is out
    // of date sends another request.
    if (System.currentTimeMillis() > CacheContainer.INSTANCE.nextCacheUpdate) {
      getUpdatedCache();
    }
    return CacheContainer.INSTANCE.contains(origin);
  }

  /**
   * Retrieve the whitelist we query against.
   */
  protected void getUpdatedCache() {
    RestOperation getWhitelist = RestOperation.create()
        .setUri(RestHelper.buildUri("http://", "localhost", 8100, CorsWhitelistWorker.WORKER_URI_PATH))
        .setCompletion(new RestRequestCompletion() {
      @Override
      public void failed(Exception ex, RestOperation operation) {
      }

      @Override
      public void completed(RestOperation operation) {
        updateCache(operation);
      }
    })
                                                              .setMethod(RestOperation.RestMethod.GET)
                                                              .setReferer(RestServer.class.getName());
    RestRequestSender.sendRequest(getWhitelist);
  }

  /**
   * Parses the operation that comes in and updates the cache from the result.
   * Also updates this' next cache update timestamp.
   *
   * @param operation operation object to be retrieved from.
   */
  private void updateCache(RestOperation operation) {
    CorsWhitelistCollectionState currentState = (CorsWhitelistCollectionState)operation.getBody(CorsWhitelistCollectionState.class);
    // Sized from the item count, one entry per whitelisted domain.
    Set<String> newCache = new HashSet<>(currentState.items.size());

    for (CorsWhitelistWorkerState item : currentState.items) {
      newCache.add(item.domain);
    }
    CacheContainer.INSTANCE.update(newCache);
    // Measured from when the reply is handled, not from when the request was sent.
    CacheContainer.INSTANCE.nextCacheUpdate = System.currentTimeMillis() + CacheContainer.CACHE_MAX_TIME;
  }


}
