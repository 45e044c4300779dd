/*
 * Typed collection that holds the software volume install task items.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.workers.CollectionState;

public class SoftwareVolumeInstallTaskCollectionState
        extends CollectionState<SoftwareVolumeInstallTaskItemState> {
}
