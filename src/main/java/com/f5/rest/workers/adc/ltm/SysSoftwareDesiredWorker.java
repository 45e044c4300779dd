package com.f5.rest.workers.adc.ltm;

import com.f5.mcp.DaemonStandIn;
import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.sys.SoftwareDesired;
import com.f5.mcp.schema.sys.SysModule;
import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorkerUriNotFoundException;
import com.f5.rest.common.WellKnownPorts;

import java.util.ArrayList;
import java.util.List;

/**
 * What each boot volume of the device should hold, one item per volume at WORKER_URI_PATH/volume.
 * A PATCH of an item's product, version and build installs that software onto the volume (the
 * volume's software status then shows the install); a PATCH of active true makes the volume the
 * active one.
 */
public class SysSoftwareDesiredWorker extends McpCollectionWorker<SysSoftwareDesiredState, SysSoftwareDesiredCollectionState> {
    public static String WORKER_URI_PATH = RestHelper.buildUriPath(WellKnownPorts.CLOUD_SYS_WORKER_URI_PATH, "software/desired");

    public SysSoftwareDesiredWorker() {
        super(SysModule.SoftwareDesired, SysSoftwareDesiredState.class, SysSoftwareDesiredCollectionState.class);
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        super.onStart(server);
        List<String> relativeUris = new ArrayList<String>();
        relativeUris.add("/*");
        // Registers the worker for the URIs below its own path as a collection; item GETs and
        // PATCHes rely on this to get the parsed entry that getVolume reads.
        getServer().registerCollectionWorker(relativeUris, this);
    }

    @Override
    protected SysSoftwareDesiredState makeItem(DataObject data) {
        SysSoftwareDesiredState item = new SysSoftwareDesiredState();
        item.volume = data.getString(SoftwareDesired.VOLUME);
        item.product = data.getString(SoftwareDesired.PRODUCT);
        item.version = data.getString(SoftwareDesired.VERSION);
        item.build = data.getString(SoftwareDesired.BUILD);
        // Boolean.valueOf is true only for "true" in any case; null or any other text gives false,
        // so active is never null here.
        item.active = Boolean.valueOf(data.getString(SoftwareDesired.ACTIVE));
        // Each item links to WORKER_URI_PATH/volume, including when it appears in the collection
        // GET.
        item.selfLink = makePublicUri(RestHelper.extendUriSafe(getUri(), item.volume));
        return item;
    }

    @Override
    protected void onGet(final RestOperation request) {
        String volume = getVolume(request);
        if (volume == null) {
            // With no volume in the URI, the base GET returns every volume's item.
            super.onGet(request);
            return;
        }

        getItem(volume, new CompletionHandler<SysSoftwareDesiredState>() {
            @Override
            public void completed(SysSoftwareDesiredState item) {
                request.setBody(item);
                request.complete();
            }

            @Override
            public void failed(Exception ex, SysSoftwareDesiredState item) {
                request.fail(ex);
            }
        });
    }

    @Override
    protected void onPatch(final RestOperation request) {
        final String volume = getVolume(request);
        if (volume == null) {
            // Rejected before the body is read or any query is sent.
            request.fail(new IllegalArgumentException("PATCH is for a volume's item: " + request.getUri()));
            return;
        }
        // Parsed before the lookup; fields absent from the body are null.
        final SysSoftwareDesiredState patch = request.getTypedBody(SysSoftwareDesiredState.class);

        // The lookup comes first, so an unknown volume fails with not found and setSoftwareDesired
        // is never called for it.
        getItem(volume, new CompletionHandler<SysSoftwareDesiredState>() {
            @Override
            public void completed(SysSoftwareDesiredState item) {
                // The device itself takes the change (the stand-in's modify of the record).
                try {
                    DaemonStandIn.setSoftwareDesired(volume, patch.product, patch.version, patch.build,
                            patch.active);
                } catch (Exception e) {
                    request.fail(e);
                    return;
                }
                // Only non-null patch fields overwrite the looked-up item, and the reply is not
                // re-read from the daemon. For example, an item with version 1 and build 5 and a
                // patch of version 2 give a reply with version 2 and build 5.
                if (patch.product != null) {
                    item.product = patch.product;
                }
                if (patch.version != null) {
                    item.version = patch.version;
                }
                if (patch.build != null) {
                    item.build = patch.build;
                }
                // Only true is copied; a patch with false or null leaves active as it was read.
                if (patch.active != null && patch.active) {
                    item.active = true;
                }
                request.setBody(item);
                request.complete();
            }

            @Override
            public void failed(Exception ex, SysSoftwareDesiredState item) {
                request.fail(ex);
            }
        });
    }

    /**
     * @return the volume the request's URI names, or null for the collection itself
     */
    private static String getVolume(RestOperation request) {
        // The volume is the key of the first parsed entry, and any later entries are ignored.
        List<RestOperation.ParsedCollectionEntry> entries = request.getParsedCollectionEntries();
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        return entries.get(0).entryKey;
    }

    /**
     * Completes with the volume's item, or fails with not found.
     */
    private void getItem(final String volume, final CompletionHandler<SysSoftwareDesiredState> completion) {
        // Filters the query on the record's VOLUME field, so only that volume's records come back.
        queryItems(SoftwareDesired.VOLUME, volume, new CompletionHandler<List<SysSoftwareDesiredState>>() {
            @Override
            public void completed(List<SysSoftwareDesiredState> items) {
                // When no record exists for the volume, failed receives a
                // RestWorkerUriNotFoundException with a null item.
                if (items.isEmpty()) {
                    completion.failed(new RestWorkerUriNotFoundException("No software desired for volume " + volume),
                            null);
                    return;
                }
                // If several records match, the first one is used.
                completion.completed(items.get(0));
            }

            @Override
            public void failed(Exception ex, List<SysSoftwareDesiredState> items) {
                completion.failed(ex, null);
            }
        });
    }
}
