/*
 * Collection state holding config install task items, with no fields of its own.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.workers.CollectionState;

public class ConfigInstallTaskCollectionState extends CollectionState<ConfigInstallTaskItemState> {
}
