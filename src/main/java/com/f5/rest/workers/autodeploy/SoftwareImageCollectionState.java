/*
 * A collection wrapper whose items are SoftwareImageState records.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.workers.CollectionState;

public final class SoftwareImageCollectionState extends CollectionState<SoftwareImageState> {}
