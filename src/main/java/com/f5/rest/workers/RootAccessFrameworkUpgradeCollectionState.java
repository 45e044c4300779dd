package com.f5.rest.workers;

/**
 * Collection of root access framework upgrade states
 */
public class RootAccessFrameworkUpgradeCollectionState extends CollectionState
        <RootAccessFrameworkUpgradeState> {
}
