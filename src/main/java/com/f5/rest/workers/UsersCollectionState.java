/*
 * Collection body type for UsersWorker, holding UsersWorkerState items.
 */
package com.f5.rest.workers;

public class UsersCollectionState extends CollectionState<UsersWorkerState> {
}
