/*
 * Serves file transfers over REST in one of two modes fixed by the constructor. An upload worker
 * accepts chunked POSTs, and each receiver is created with a temporary path and a final
 * destination path. A download worker sends files from one directory on GET. Each file name maps
 * to at most one in-progress RestFileReceiver or RestFileSender, held in concurrent maps; requests
 * for the same name reuse that object until its completion handler removes it. On start, an upload
 * worker first empties its temporary directory, then registers itself, and may schedule a periodic
 * task that deletes aged files from the destination. On shutdown it cancels that task and any
 * unfinished uploads, and deletes their files.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestFileReceiver;
import com.f5.rest.common.RestFileSender;
import com.f5.rest.common.RestFileTransferInformation;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A worker which supports GET/POST/DELETE operations for transferring files
 *
 * POST operation will store files in the configured directory, either newly created or overwritten
 * DELETE operation will cancel an active upload of the named file if found
 * GET operation will download the named file from the configured directory
 */
public class FileTransferWorker extends RestWorker {
    /**
     * Default grooming interval and file age limit: 2 hours, which is 7,200,000 ms.
     */
    private static final long FILE_GROOMING_THRESHOLD_MILLISECONDS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.HOURS);
    /**
     * In-progress uploads keyed by the file name from the URI. The grooming passes call isEmpty()
     * without taking the worker lock, and any entry postpones them.
     */
    private final Map<String, RestFileReceiver> activeUploads = new ConcurrentHashMap<>();
    /**
     * In-progress downloads keyed by file name, so concurrent GETs of one name share a single
     * sender until its completion handler removes it.
     */
    private final Map<String, RestFileSender> activeDownloads = new ConcurrentHashMap<>();
    /**
     * Source directory, set only by the download constructor; it stays null in an upload worker.
     */
    private File getDirectoryFile;
    /**
     * Holds partial uploads; set once by prepareFileSystem and emptied on start and by grooming.
     */
    private File tmpPostDirectoryFile;
    /**
     * Destination for finished uploads; prepareFileSystem keeps whatever non-null value is already
     * here, including one given to setLocalUploadDirectory.
     */
    private File postDirectoryFile;
    /**
     * Null unless onStart scheduled grooming; cancelled in cleanUpFileTransferUpload.
     */
    private TimerTask groomingTask;
    /**
     * Used both as the schedule period and as the age limit: a file whose last modification is
     * older than this is deleted.
     */
    private long groomingIntervalMillis = FILE_GROOMING_THRESHOLD_MILLISECONDS;
    /**
     * Read only in onStart, so changing it afterwards has no effect on scheduling.
     */
    private boolean isPostFileGroomingEnabled;
    /**
     * Chooses which verbs are served: GET and QUERY when true, POST and DELETE when false.
     */
    private final boolean isDownload;

    /**
     * Allows running REST operations that upload files.
     *
     * @param postDirectory Directory to store uploaded files in
     * @param tmpDirectory Directory for files still being uploaded
     * @throws Exception Thrown if any problem
     */
    public FileTransferWorker(String postDirectory, String tmpDirectory) throws Exception {
        prepareFileSystem(postDirectory, tmpDirectory);
        this.isDownload = false;
        isPostFileGroomingEnabled = true;

    }

    /**
     * Assigns each directory field only while it is still null, then creates either directory if
     * it is missing. When getOrCreateFileReceiver calls this with nulls, both fields are already
     * set, so the arguments are ignored and only directories removed since start are re-created.
     */
    private void prepareFileSystem(String postDirectory, String tmpDirectory) throws IOException {
        if(tmpPostDirectoryFile == null) {
            tmpPostDirectoryFile = new File(tmpDirectory);
        }
        if(postDirectoryFile == null) {
            postDirectoryFile = new File(postDirectory);
        }
        if(!postDirectoryFile.exists()) {
            postDirectoryFile.mkdir();
        }
        if(!tmpPostDirectoryFile.exists()) {
            tmpPostDirectoryFile.mkdir();
        }
    }

    /**
     * Allows running REST operations that fetch files
     *
     * @param getDirectory Directory to load from
     * @throws Exception Thrown if any problem
     */
    public FileTransferWorker(String getDirectory) throws Exception {
        // Only the source directory is set up here, so the upload-side directory fields stay null
        // unless a setter assigns one.
        getDirectoryFile = new File(getDirectory);
        if(!getDirectoryFile.exists()) {
            getDirectoryFile.mkdir();
        }
        this.isDownload = true;
        isPostFileGroomingEnabled = false;
    }

    /**
     * Set time in milliseconds of file grooming interval.
     *
     * Set to 0 to disable grooming.
     *
     * @param millis Time in milliseconds
     */
    public void setGroomingIntervalMillis(long millis) {
        // onStart reads this once to decide whether to schedule grooming (0 or less disables it)
        // and to set the period. groomDownloadFiles reads it on every run as the age limit, so a
        // later change alters the limit but not an already scheduled task.
        this.groomingIntervalMillis = millis;
    }

    /**
     * Allows setting the local upload directory for POST operations, and
     * enabling global local storage cleanup tasks
     *
     * @param uploadDirectoryFile local upload directory
     */
    public void setLocalUploadDirectory(File uploadDirectoryFile) {
        // Besides changing the upload destination, a non-null value here lets onStart schedule
        // grooming in a download worker, provided setPostFileGrooming(true) is also called before
        // start.
        postDirectoryFile = uploadDirectoryFile;
    }

    /**
     * Allows to disable grooming of uploaded files.
     *
     * @param isPostFileGroomingEnabled if POST manages local files
     */
    public void setPostFileGrooming(boolean isPostFileGroomingEnabled) {
        this.isPostFileGroomingEnabled = isPostFileGroomingEnabled;
    }


    @Override
    public void onStart(RestServer server) throws Exception {
        // The logger must exist before the scheduled tasks below, which log.
        createLogger();

        // Registration runs as a task. An upload worker removes leftover temporary files first,
        // before it can receive requests, so activeUploads is still empty and the pass is not cut
        // short.
        scheduleTask(new Runnable() {
            @Override
            public void run() {
                if (!isDownload) {
                    groomTemporaryFiles();
                    startWorker();
                } else {
                    startWorker();
                }
            }
        }, 0, 1);

        // Grooming needs a destination directory, the flag and a positive interval; with default
        // settings only an upload worker qualifies. The interval is cast to int for the scheduler.
        if (postDirectoryFile != null && isPostFileGroomingEnabled) {
            if (groomingIntervalMillis > 0) {

                this.groomingTask = scheduleTask(new Runnable() {
                    @Override
                    public void run() {
                        groomDownloadFiles();
                    }
                }, true, (int)groomingIntervalMillis, (int)groomingIntervalMillis, -1);
            }
        }
    }

    /**
     * Look up files older than groomingIntervalMillis and remove them
     */
    protected void groomDownloadFiles() {

        // Deletes regular files in the destination that are older than the interval, then empties
        // the temporary directory. For example, with a 2 hour interval, a file modified 3 hours
        // ago has an age of 10,800,000 ms, which exceeds 7,200,000, so it is deleted; a file
        // modified 1 hour ago is kept.
        try {
            File[] files = postDirectoryFile.listFiles();
            // listFiles gives null when the path is not a readable directory; the temporary
            // directory is still groomed in that case.
            if (files == null) {
                groomTemporaryFiles();
                return;
            }
            for (File f : files) {
                if (f == null || f.isDirectory()) {
                    continue;
                }
                // This is tested before each file, so one active upload abandons the whole pass,
                // including the temporary-directory step; the next scheduled run tries again.
                if (!activeUploads.isEmpty()) {
                    getLogger().info("Postponing grooming task, active uploads");
                    return;
                }
                if (RestHelper.getCurrentTimeInMillis() -
                        f.lastModified() > groomingIntervalMillis) {
                    f.delete();
                }
            }

            groomTemporaryFiles();
        } catch(Exception e) {
            // Failures are only logged, so the periodic task keeps running.
            getLogger().info(e.getMessage());
        }
    }

    protected void startWorker() {

        try {
            super.onStart(getServer());
            List<String> uriPaths = new ArrayList<>();
            uriPaths.add("/*");
            getServer().registerCollectionWorker(uriPaths, this);
            registerPublicUri(getUri().getPath(), null);
        } catch (Exception e) {
            getLogger().severe(RestHelper.throwableStackToString(e));
        }
    }

    /**
     * Deletes every entry in the temporary directory regardless of age, because partial files have
     * no use once no upload is active. File.delete does not remove a non-empty subdirectory.
     */
    private void groomTemporaryFiles() {
        try {
            File[] files = tmpPostDirectoryFile.listFiles();
            if(files == null){
                return;
            }
            for (File f : files) {
                if (f == null) {
                    continue;
                }
                // Checked before each deletion, so an upload that starts mid-loop stops further
                // deletions and keeps its partial file.
                if (!activeUploads.isEmpty()) {
                    getLogger().info("Postponing grooming task, active uploads");
                    break;
                }
                f.delete();
            }
        } catch(Exception e) {
            getLogger().info((e.getMessage()));
        }
    }

    @Override
    public void onShutdown() {
        // Only an upload worker owns receivers and a grooming task.
        if (!isDownload) {
            cleanUpFileTransferUpload();
        }
        super.onShutdown();
    }

    /**
     * Holds the worker lock, as getOrCreateFileReceiver and the completion handlers do, so no
     * receiver is added or removed through them during this loop.
     */
    private synchronized void cleanUpFileTransferUpload() {
        if (groomingTask != null) {
            groomingTask.cancel();
        }

        for (RestFileReceiver r : activeUploads.values()) {
            if (r == null) {
                continue;
            }

            try {
                // Only transfers with bytes still outstanding are cancelled, but both recorded
                // paths are deleted either way. Errors are swallowed per receiver so the remaining
                // entries are still cleaned up.
                if (r.getTransferStatus().remainingByteCount != 0) {
                    r.cancel();
                }
                new File(r.getTransferStatus().localFilePath).delete();
                if (r.getTransferStatus().temporaryFilePath != null) {
                    new File(r.getTransferStatus().temporaryFilePath).delete();
                }
            } catch (Throwable ex) {
                //.. ignore
            }
        }
    }


    @Override
    protected void onDelete(RestOperation delete) {

        if (isDownload) {
            delete.fail(new IllegalStateException("DELETE is not supported in file transfer downloads worker"));
            return;
        }

        List<RestOperation.ParsedCollectionEntry> uriEntries = delete.getParsedCollectionEntries();
        if (uriEntries == null || uriEntries.size() == 0) {
            delete.fail(new IllegalArgumentException(
                    "DELETE to root URI is not supported. A filename uri path " +
                            "segment (suffix) must be supplied"));
            return;
        }

        // Only the first path segment after the worker URI is used as the file name.
        String fileName = uriEntries.get(0).entryKey;
        // Removing the entry first means a later POST for this name builds a fresh receiver. The
        // completion handler set in getOrCreateFileReceiver is cleared before cancel.
        RestFileReceiver receiver = activeUploads.remove(fileName);
        if (receiver != null) {
            getLogger().warningFmt("Cancelling active download for file %s", fileName);
            receiver.setFinalCompletion(null);
            receiver.cancel();
        }
        // The DELETE completes even when no upload of that name was active.
        delete.complete();
    }

    @Override
    protected void onPost(RestOperation post) {

        if (isDownload) {
            post.fail(new IllegalStateException("POST is not supported in file transfer downloads worker"));
            return;
        }

        List<RestOperation.ParsedCollectionEntry> uriEntries = post.getParsedCollectionEntries();
        if (uriEntries == null || uriEntries.size() == 0) {
            post.fail(new IllegalArgumentException(
                    "POST to root URI is not supported. A filename uri path " +
                            "segment (suffix) must be supplied"));
            return;
        }

        String fileName = uriEntries.get(0).entryKey;
        String contentRange = post.getContentRange();

        // Every chunk must carry a Content-Range with a known total size. These two checks throw
        // out of onPost instead of calling post.fail.
        if (contentRange == null) {
            throw new IllegalArgumentException("Content-Range");
        }
        else if (RestHelper.isContentRangeHeaderWithUnknownSize(contentRange)) {
            throw new IllegalArgumentException("Content-Range with unknown size is not supported");
        }

        try {
            // The first chunk creates the receiver; later chunks with the same name get the same
            // one, and startOrContinue carries the transfer on.
            RestFileReceiver r = getOrCreateFileReceiver(post, fileName);
            r.startOrContinue(post);
        } catch (IOException e) {
            getLogger().severe(RestHelper.throwableStackToString(e));
            post.fail(e);
        } catch (IllegalArgumentException e) {
            post.fail(e);
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." and symbolic links, and requires the
     * file to lie strictly inside the directory. The added separator keeps "/up" from matching
     * "/upload/x". For example, directory /a/b with name "../c" gives /a/c, which does not start
     * with "/a/b/", so the result is false; the name "." resolves to the directory itself and is
     * rejected the same way. An IOException also gives false.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronized so two first chunks for one name cannot both miss the lookup and create two
     * receivers.
     */
    protected synchronized RestFileReceiver getOrCreateFileReceiver(RestOperation post, String fileName) throws IOException {
        RestFileReceiver r;
        r = activeUploads.get(fileName);
        if (r != null) {
            return r;
        }

        prepareFileSystem(null, null);

        // Both the temporary and the final path must resolve inside their directories, or the name
        // is refused.
        File f = new File(tmpPostDirectoryFile, fileName);
        final File finalDestinationFile = new File(postDirectoryFile, fileName);
        if (!isWithinDirectory(tmpPostDirectoryFile, f)
                || !isWithinDirectory(postDirectoryFile, finalDestinationFile)) {
            throw new IllegalArgumentException("Invalid file name:" + fileName);
        }
        // A stale temporary file from an earlier transfer is removed so the new one starts empty.
        // An existing destination file is deleted so the POST overwrites it, and if that deletion
        // fails, the IllegalStateException is not caught by onPost.
        if (f.exists()) {
            f.delete();
        }
        if (finalDestinationFile.exists() && !finalDestinationFile.delete()) {
            throw new IllegalStateException("Failed to delete existing file:" + fileName);
        }

        r = RestFileReceiver.create(
                f.getAbsolutePath(), finalDestinationFile.getAbsolutePath()).setFinalCompletion(
                new CompletionHandler<RestFileTransferInformation>() {
            @Override
            public void completed(RestFileTransferInformation transferResult) {
                // Both outcomes remove the map entry, so the next POST with this name starts a new
                // transfer.
                cleanupInProgressUpload(fileName);
            }

            @Override
            public void failed(Exception ex, RestFileTransferInformation transferResult) {
                cleanupInProgressUpload(fileName);
                getLogger().severeFmt("Transfer failed for %s with %s",
                        transferResult.localFilePath, RestHelper.throwableStackToString(ex));
            }

            private void cleanupInProgressUpload(String fileName) {
                // Takes the same lock as getOrCreateFileReceiver, so a removal cannot interleave
                // with its lookup and put for the same name.
                synchronized (FileTransferWorker.this) {
                    activeUploads.remove(fileName);
                }
            }
        });

        activeUploads.put(fileName, r);
        return r;
    }

    @Override
    protected void onGet(RestOperation get) {

        if (!isDownload) {
            get.fail(new IllegalStateException("GET is not supported in file transfer uploads worker"));
            return;
        }

        List<RestOperation.ParsedCollectionEntry> uriEntries = get.getParsedCollectionEntries();
        if (uriEntries == null || uriEntries.size() == 0) {
            get.fail(new IllegalArgumentException(
                    "GET to root URI is not supported. A filename uri path " +
                            "segment (suffix) must be supplied"));
            return;
        }

        // Only the first path segment is used as the file name.
        String fileName = uriEntries.get(0).entryKey;
        RestFileSender s;
        try {
            s = getOrCreateFileSender(get, fileName);
        } catch (IllegalArgumentException e) {
            get.fail(e);
            return;
        }
        s.startOrContinue(get);
    }

    /**
     * Synchronized for the same reason as getOrCreateFileReceiver: one sender per name, reused by
     * every GET that arrives while it is active.
     */
    protected synchronized RestFileSender getOrCreateFileSender(RestOperation get, String fileName) {
        RestFileSender s = activeDownloads.get(fileName);
        if (s != null) {
            return s;
        }

        if (!isWithinDirectory(getDirectoryFile, new File(getDirectoryFile, fileName))) {
            throw new IllegalArgumentException("Invalid file name:" + fileName);
        }

        // The name was already checked with isWithinDirectory; the path is joined with "/" rather
        // than File.separator.
        String fileFullPath = getDirectoryFile.getAbsolutePath()  + "/" + fileName;

        s = RestFileSender.create(fileFullPath).setFinalCompletion(
                new CompletionHandler<RestFileTransferInformation>() {
            @Override
            public void completed(RestFileTransferInformation transferResult) {
                cleanupInProgressDownload(fileName);
            }

            @Override
            public void failed(Exception ex, RestFileTransferInformation transferResult) {
                cleanupInProgressDownload(fileName);
                getLogger().severeFmt("Transfer failed for %s with %s",
                        transferResult.localFilePath, RestHelper.throwableStackToString(ex));
            }

            // Locks the worker so a removal cannot interleave with the synchronized lookup and
            // put.
            private void cleanupInProgressDownload(String fileName) {
                synchronized (FileTransferWorker.this) {
                    activeDownloads.remove(fileName);
                }
            }
        });

        activeDownloads.put(fileName, s);
        return s;
    }

    @Override
    protected void onQuery(RestOperation request) {
        if (!isDownload) {
            request.fail(new IllegalStateException("Query not supported in file transfer uploads worker"));
            return;
        }
        // A download worker treats a query exactly like a GET.
        onGet(request);
    }

}
