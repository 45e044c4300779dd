/*
 * Turns a snapshot's per-collection results into storage items for the preserve and unpreserve
 * commands. Each result element gives one item, whose selfLink is the path of the element's link
 * rebuilt on the local server. The path drops the generation query, so the generation travels in
 * its own field.
 */
package com.f5.rest.workers.snapshot;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestServer;
import com.f5.rest.workers.storage.StorageItemState;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for snapshot workers.
 */

public class SnapshotHelper {

    public static List<StorageItemState> buildPreserveItemList(SnapshotItemState snapshot, RestServer server) {
        List<StorageItemState> itemList = new ArrayList<>();

        for (URI kind : snapshot.resultPerKind.keySet()) {

            SnapshotItemState.SnapshotResultPerKind resultItem = snapshot.resultPerKind.get(kind);
            // A link whose GET result never arrived still holds the null value set when the
            // snapshot was created, and it adds no items.
            if (resultItem == null) {
                continue;
            }

            for (SnapshotItemState.SnapshotResultElement element : resultItem.resultElementList) {
                StorageItemState item = new StorageItemState();
                item.selfLink = RestHelper.buildLocalUriSafe(server,element.generationReference.link.getPath());
                item.generation = element.generation;
                itemList.add(item);
            }
        }

        return itemList;
    }
}
