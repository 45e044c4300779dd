package com.f5.rest.workers;

/**
 * CORS whitelist collection state
 */
public class CorsWhitelistCollectionState extends CollectionState<CorsWhitelistWorkerState> {
}
