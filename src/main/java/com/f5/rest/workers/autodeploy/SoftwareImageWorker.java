/*
 * Keeps a collection describing the software image files on this device and refreshes it from disk
 * and from the system image and hotfix workers. Each refresh runs as a chain: updateState lists
 * the image directory, fetchImages and fetchHotfixes GET the system lists (or use empty lists off
 * the TMOS platform), and saveCollection merges everything through combineImages and PUTs the
 * result to this worker's own URI. The caller's completion fires only at the end of that chain. A
 * task scheduled after a successful start runs the chain in the background, and a forceRefresh
 * query runs it before answering. Deletes remove the file from disk before removing the entry.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.adc.ltm.SysSoftwareHotfixCollectionState;
import com.f5.rest.workers.adc.ltm.SysSoftwareHotfixState;
import com.f5.rest.workers.adc.ltm.SysSoftwareHotfixWorker;
import com.f5.rest.workers.adc.ltm.SysSoftwareImageCollectionState;
import com.f5.rest.workers.adc.ltm.SysSoftwareImageState;
import com.f5.rest.workers.adc.ltm.SysSoftwareImageWorker;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

/**
 * Worker that maintains collection of available software images on this device.
 *
 * <p/>Image files (even unrecognized ones) can be deleted by deleting them
 * from this worker.
 */
public final class SoftwareImageWorker
        extends RestCollectionWorker<SoftwareImageState, SoftwareImageCollectionState> {
    public static final String WORKER_URI_PATH =
            RestHelper.buildUriPath(WellKnownPorts.AUTODEPLOY_PATH_PREFIX, "software-images");
    /**
     * Only the presence of this query parameter is checked, so forceRefresh=false still triggers a
     * refresh.
     */
    public static final String FORCE_REFRESH_PARAM = "forceRefresh";

    // Files smaller than this are not listed as images.
    private static final long MIN_IMAGE_SIZE = 1000000;

    /**
     * Delay in milliseconds (one minute) handed to scheduleTask for the background refresh.
     */
    private static final int UPDATE_MILLIS = 60000;
    private static final String IMAGE_WORKER_URI_PATH = SysSoftwareImageWorker.WORKER_URI_PATH;
    private static final String HOTFIX_WORKER_URI_PATH = SysSoftwareHotfixWorker.WORKER_URI_PATH;

    /**
     * Null until onStartCompleted schedules the refresh, and it stays null when the dependent
     * workers were unavailable, which is why onShutdown checks it before cancelling.
     */
    private TimerTask updateTask = null;

    /**
     * Replication is turned off because the collection mirrors files in this device's own image
     * directory.
     */
    public SoftwareImageWorker() {
        super(SoftwareImageState.class, SoftwareImageCollectionState.class);
        setReplicated(false);
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // The system image and hotfix worker URIs are handed to completeStart because every
        // refresh GETs both; a problem reaching them is reported to onStartCompleted as
        // availabilityEx.
        completeStart(null,
                RestHelper.buildLocalUri(getServer(), IMAGE_WORKER_URI_PATH),
                RestHelper.buildLocalUri(getServer(), HOTFIX_WORKER_URI_PATH));
    }

    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx,
            Exception availabilityEx) throws Exception {
        createLogger();
        // When the dependent workers are unavailable, startup stops here: the base completion is
        // skipped and no refresh is scheduled.
        if (availabilityEx != null) {
            getLogger().severe("Exception waiting or workers to become available: " +
                    RestHelper.throwableStackToString(availabilityEx));
            return;
        }
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
        // Background refreshes have no caller to answer, so success is ignored and failures are
        // only logged as warnings.
        CompletionHandler<Void> taskCompletion = new CompletionHandler<Void>() {
            public void completed(Void value) {
                // Ignored.
            }

            public void failed(Exception ex, Void value) {
                getLogger().warningFmt("Failure updating software image list: %s",
                        RestHelper.throwableStackToString(ex));
            }
        };
        // The handle is kept so onShutdown can cancel it, and each scheduled run starts the same
        // refresh chain as a forced query.
        updateTask = scheduleTask(new Runnable() {
            public void run() {
                updateState(taskCompletion);
            }
        }, UPDATE_MILLIS, -1);
    }

    @Override
    public void onShutdown() {
        if (updateTask != null) {
            cancelTask(updateTask);
        }
        super.onShutdown();
    }

    @Override
    public void onQuery(final RestOperation request) {
        if (request.getParameter(FORCE_REFRESH_PARAM) == null) {
            super.onQuery(request);
            return;
        }

        // With forceRefresh, the collection is rebuilt and PUT first, so the base query reads the
        // just-saved list; any failure in the chain fails the query instead.
        CompletionHandler<Void> completion = new CompletionHandler<Void>() {
            public void completed(Void value) {
                SoftwareImageWorker.super.onQuery(request);
            }

            public void failed(Exception ex, Void value) {
                request.fail(ex);
            }
        };
        updateState(completion);
    }

    @Override
    public void onDelete(RestOperation request) {
        // The entry being deleted must carry its filename, which is then resolved against the
        // image directory.
        SoftwareImageState imageState = getStateFromRequest(request);
        if (imageState.filename == null) {
            request.fail(new IllegalArgumentException(
                    "A filename is required to delete an image"));
            return;
        }
        Path imagePath = Paths.get(WellKnownPorts.SOFTWARE_IMAGE_DIR.toString(),
                imageState.filename);
        // Only files directly inside the image directory may be deleted.
        Path imageDir = Paths.get(WellKnownPorts.SOFTWARE_IMAGE_DIR.toString()).normalize();
        // Normalizing catches names that leave the directory or go deeper. For example, '../x.iso'
        // normalizes to a path whose parent lies above the image directory, and 'sub/x.iso' has
        // the parent dir/sub, so both are rejected; a bare name like 'x.iso' passes.
        if (!imageDir.equals(imagePath.normalize().getParent())) {
            request.fail(new IllegalArgumentException(
                    "A filename is required to delete an image"));
            return;
        }
        // A file that is already gone from disk still has its entry removed from the collection.
        if (!Files.exists(imagePath)) {
            super.onDelete(request);
            return;
        }
        // The file is deleted before the entry; if the deletion throws, the request fails and the
        // entry stays listed.
        try {
            Files.delete(imagePath);
        } catch (IOException ex) {
            request.fail(ex);
            return;
        }
        super.onDelete(request);
    }

    /**
     * Exceptions thrown synchronously at the start of the chain go to the same completion as the
     * asynchronous GET and PUT failures, so callers see one failure path.
     */
    private void updateState(CompletionHandler<Void> completion) {
        try {
            fetchFilesFromDisk(completion);
        } catch (Exception ex) {
            completion.failed(ex, null);
        }
    }

    /**
     * Picks candidate image files out of the image directory listing.
     */
    private static class ImageFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // NOFOLLOW_LINKS makes a symbolic link fail the regular-file test even when it points
            // at a regular file.
            if (!Files.isRegularFile(pathname.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                // Ignore directories and links.
                return false;
            }
            // For example, a 999,999-byte file is skipped, while a 1,000,000-byte file is listed.
            if (pathname.length() < MIN_IMAGE_SIZE) {
                // Ignore tiny, random files.
                return false;
            }
            return true;
        }
    }

    private void fetchFilesFromDisk(final CompletionHandler<Void> completion) {
        // File.listFiles returns null when the directory is missing or cannot be read, and that
        // case is treated as no files.
        File[] imageFiles = WellKnownPorts.SOFTWARE_IMAGE_DIR.listFiles(
                new ImageFileFilter());
        final List<File> diskFiles;
        if (imageFiles == null) {
            diskFiles = Collections.emptyList();
        } else {
            // The listing is wrapped read-only before it is passed along the chain.
            diskFiles = Collections.unmodifiableList(Arrays.asList(imageFiles));
        }
        fetchImages(diskFiles, completion);
    }

    private void fetchImages(final List<File> diskFiles,
            final CompletionHandler<Void> completion) {
        // Off the TMOS platform there is no system image list to request, so the chain continues
        // with an empty image list.
        if (!WellKnownPorts.isTmosPlatform()) {
            List<SysSoftwareImageState> empty = Collections.emptyList();
            fetchHotfixes(diskFiles, empty, completion);
            return;
        }

        // On success, the GET's items are handed to the hotfix step; on failure, the chain ends by
        // failing the caller's completion.
        RestRequestCompletion getCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation response) {
                SysSoftwareImageCollectionState images =
                        response.getTypedBody(SysSoftwareImageCollectionState.class);
                fetchHotfixes(diskFiles, images.items, completion);
            }
            @Override
            public void failed(Exception ex, RestOperation response) {
                completion.failed(ex, null);
            }
        };

        URI uri = RestHelper.buildLocalUriSafe(getServer(), IMAGE_WORKER_URI_PATH);
        RestOperation getImages = RestOperation.create()
                .setUri(uri)
                .setCompletion(getCompletion);
        RestRequestSender.sendGet(getImages);
    }

    private void fetchHotfixes(final List<File> diskFiles,
            final List<SysSoftwareImageState> images,
            final CompletionHandler<Void> completion) {
        // Uses the same platform check as fetchImages: off TMOS the hotfix list is empty, so the
        // saved entries come from the disk listing and the empty image list.
        if (!WellKnownPorts.isTmosPlatform()) {
            List<SysSoftwareHotfixState> empty = Collections.emptyList();
            saveCollection(diskFiles, images, empty, completion);
            return;
        }

        // The image list from the previous step is captured here and passed on together with the
        // hotfix items.
        RestRequestCompletion getCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation response) {
                SysSoftwareHotfixCollectionState hotfixes =
                        response.getTypedBody(SysSoftwareHotfixCollectionState.class);
                saveCollection(diskFiles, images, hotfixes.items, completion);
            }
            @Override
            public void failed(Exception ex, RestOperation response) {
                completion.failed(ex, null);
            }
        };

        URI uri = RestHelper.buildLocalUriSafe(getServer(), HOTFIX_WORKER_URI_PATH);
        RestOperation getHotfixes = RestOperation.create()
                .setUri(uri)
                .setCompletion(getCompletion);
        RestRequestSender.sendGet(getHotfixes);
    }

    /**
     * Ends the chain: the combined list replaces this worker's collection through a PUT to its own
     * URI, and the caller's completion runs only after the PUT answers.
     */
    private void saveCollection(final List<File> diskFiles,
            final List<SysSoftwareImageState> images,
            final List<SysSoftwareHotfixState> hotfixes,
            final CompletionHandler<Void> completion) {
        SoftwareImageCollectionState collection = new SoftwareImageCollectionState();
        collection.items = combineImages(diskFiles, images, hotfixes);

        RestRequestCompletion putCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation response) {
                completion.completed(null);
            }
            @Override
            public void failed(Exception ex, RestOperation response) {
                completion.failed(ex, null);
            }
        };

        RestOperation putOp = RestOperation.create()
                .setUri(getUri())
                .setBody(collection)
                .setCompletion(putCompletion);
        RestRequestSender.sendPut(putOp);
    }

    /**
     * Used alone for files that no system list reports, so every field but the filename is left
     * unset.
     */
    private SoftwareImageState makeImage(String filename) {
        SoftwareImageState result = new SoftwareImageState();
        result.filename = filename;
        return result;
    }

    /**
     * Maps the system worker's verified flag to a verification state: true gives VERIFY_SUCCEEDED
     * and false gives VERIFY_FAILED.
     */
    private SoftwareImageState makeImage(String filename, String product,
            String version, String build, String checksum, boolean verified) {
        SoftwareImageState result = makeImage (filename);
        result.product = product;
        result.version = version;
        result.build = build;
        result.checksum = checksum;
        if (verified) {
            result.verificationState = SoftwareImageState.VerificationState.VERIFY_SUCCEEDED;
        } else {
            result.verificationState = SoftwareImageState.VerificationState.VERIFY_FAILED;
        }
        return result;
    }

    /**
     * Builds the list in three passes: system images, then hotfixes, then disk files that neither
     * list named, marked NOT_VERIFIED. For example, disk files a.iso, b.iso and c.bin with image
     * a.iso and hotfix b.iso give an entry for a.iso, an entry with a hotfixId for b.iso and a
     * NOT_VERIFIED entry for c.bin. Entries from the system lists are kept even when their file is
     * absent from the disk listing.
     */
    private List<SoftwareImageState> combineImages(List<File> diskFiles,
            List<SysSoftwareImageState> images, List<SysSoftwareHotfixState> hotfixes) {
        // Holds the names of disk files not matched yet; matching is by bare file name.
        Set<String> unprocessedFiles = new HashSet<String>();
        for (File diskFile : diskFiles) {
            unprocessedFiles.add(diskFile.getName());
        }

        List<SoftwareImageState> combinedImages = new ArrayList<SoftwareImageState>();
        // A filename reported by both an image and a hotfix yields two entries.
        for (SysSoftwareImageState mcpImage : images) {
            SoftwareImageState image = makeImage(mcpImage.filename,
                    mcpImage.product, mcpImage.version, mcpImage.build, mcpImage.chksum,
                    mcpImage.verified);
            combinedImages.add(image);
            unprocessedFiles.remove(image.filename);
        }
        for (SysSoftwareHotfixState mcpHotfix : hotfixes) {
            SoftwareImageState hotfix = makeImage(mcpHotfix.filename,
                    mcpHotfix.product, mcpHotfix.version, mcpHotfix.build,
                    mcpHotfix.chksum, mcpHotfix.verified);
            hotfix.hotfixId = mcpHotfix.hotfixId;
            combinedImages.add(hotfix);
            unprocessedFiles.remove(hotfix.filename);
        }
        // Leftover names come out in HashSet order, so their position in the list is not fixed.
        for (String filename : unprocessedFiles) {
            SoftwareImageState image = makeImage(filename);
            image.verificationState = SoftwareImageState.VerificationState.NOT_VERIFIED;
            combinedImages.add(image);
        }
        return combinedImages;
    }
}
