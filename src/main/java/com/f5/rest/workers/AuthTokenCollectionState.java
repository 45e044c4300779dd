package com.f5.rest.workers;

/**
 * Auth token collection state
 */
public class AuthTokenCollectionState extends CollectionState<AuthTokenItemState> {
}
