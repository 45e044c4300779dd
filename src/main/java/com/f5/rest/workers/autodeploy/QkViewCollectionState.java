package com.f5.rest.workers.autodeploy;

import com.f5.rest.workers.CollectionState;

/**
 * The state for a collection of qkviews.
 *
 */
public class QkViewCollectionState extends CollectionState<QkViewItemState> {

}
