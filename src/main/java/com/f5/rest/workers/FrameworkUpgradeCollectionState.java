/*
 * Collection state whose items are FrameworkUpgradeState requests; it adds no fields.
 */
package com.f5.rest.workers;

public class FrameworkUpgradeCollectionState extends CollectionState<FrameworkUpgradeState> {
}
