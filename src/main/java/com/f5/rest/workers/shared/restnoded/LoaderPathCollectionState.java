/*
 * Typed collection holding the stored loader-path records.
 */
package com.f5.rest.workers.shared.restnoded;

import com.f5.rest.workers.CollectionState;

public class LoaderPathCollectionState extends CollectionState<LoaderPathState> {

}
