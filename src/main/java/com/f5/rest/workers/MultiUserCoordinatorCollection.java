/*
 * Collection state type whose items are MultiUserCoordinatorState records.
 */
package com.f5.rest.workers;

public class MultiUserCoordinatorCollection extends CollectionState<MultiUserCoordinatorState> {
}
