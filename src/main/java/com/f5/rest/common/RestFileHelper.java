/*
 * Carries out the file side of chunked REST transfers over a RandomAccessFile held in a shared
 * RestFileTransferInformation. Receivers must call initializeFileReceiverState before
 * writeFileChunk, which they then call once per incoming chunk, and finish with
 * moveTemporaryFileToFinalPath and cleanUpFileTransferState. Senders call
 * initializeFileSenderState, then readFileChunk, which fills the reply's Content-Range, content
 * type and body. Both directions record handled offsets in usedChunks and count remainingByteCount
 * down from totalByteCount to detect completion. Smaller helpers read classpath text resources,
 * map file extensions to media types and set POSIX permissions.
 */
package com.f5.rest.common;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * RestFileHelper is a utility class for reading and writing file data in chunks when
 * transferring files.
 */
public class RestFileHelper {

    /**
     * Each pattern is used with matches(), so the whole path must fit and the extension must come
     * last; case is ignored, so app.JS matches but app.json does not.
     */
    public static final Pattern jsFileNamePattern = Pattern
            .compile(".*\\.js", Pattern.CASE_INSENSITIVE);

    /**
     * Covers both .htm and .html.
     */
    public static final Pattern htmlFileNamePattern = Pattern
            .compile(".*\\.html?", Pattern.CASE_INSENSITIVE);

    public static final Pattern cssFileNamePattern = Pattern
            .compile(".*\\.css", Pattern.CASE_INSENSITIVE);

    public static final Pattern bmpFileNamePattern = Pattern
            .compile(".*\\.bmp", Pattern.CASE_INSENSITIVE);

    public static final Pattern gifFilePattern = Pattern
            .compile(".*\\.gif", Pattern.CASE_INSENSITIVE);

    /**
     * The optional e and g make this accept names ending in .jp, .jpe, .jpg or .jpeg.
     */
    public static final Pattern jpegFileNamePattern = Pattern
            .compile(".*\\.jpe?g?", Pattern.CASE_INSENSITIVE);

    public static final Pattern pngFileNamePattern = Pattern
            .compile(".*\\.png", Pattern.CASE_INSENSITIVE);

    public static final Pattern svgFileNamePattern = Pattern
            .compile(".*\\.svg", Pattern.CASE_INSENSITIVE);

    /**
     * Accepts both .tif and .tiff.
     */
    public static final Pattern tiffFileNamePattern = Pattern
            .compile(".*\\.tiff?", Pattern.CASE_INSENSITIVE);

    /**
     * The first argument is the requested size and the second the limit; readFileChunk passes the
     * chunk size and 1048576.
     */
    public static final String ERROR_INVALID_REQUEST_SIZE_FMT = "Requested file size %s greater "
            + "than maximum chunk size %s allowed";

    /**
     * Helper to read Text resource file from JAR
     * @return StringBuilder contents of resource file
     */
    public static StringBuilder getResourceFromClassPath(Class<?> cl, String resource) {

        InputStream is = null;
        StringBuilder sb = null;
        is = cl.getResourceAsStream(resource);
        // A resource that cannot be found yields null rather than an empty builder.
        if (is == null) {
            return null;
        }

        BufferedReader br = null;
        String line = null;
        sb = new StringBuilder();
        try {
            // The reader uses the platform default charset, and readLine drops each terminator, so
            // \r\n and \n both come back as one \n, and a last line without a terminator still
            // gets one.
            br = new BufferedReader(new InputStreamReader(is));
            while (null != (line = br.readLine())) {
                sb.append(line);
                sb.append('\n');
            }
        } catch (IOException e) {
            // A read error discards the partial content, so callers see null just as for a missing
            // resource.
            sb = null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                // A failure while closing also turns the result into null, even after a complete
                // read.
                sb = null;
            }
        }
        return sb;
    }

    /**
     * Initializes file resources for receiving a file. Opens the temporary file, if specified,
     * otherwise the local file for writing.
     *
     * @param state
     *            Supplies the file transfer information structure. The file name, and
     *            temporary file name (if specified) members must be current
     * @param rangeHint
     *            Supplies an optional range information, from a REST request
     * @return True if initialization was performed, false if the file appears to be
     *         initialized already
     * @throws Exception
     */
    public static boolean initializeFileReceiverState(RestFileTransferInformation state,
                                                      String rangeHint) throws Exception {
        boolean initialized = false;
        // A non-null localFile marks the state as already open, so repeat calls for later chunks
        // do nothing and return false.
        if (state.localFile == null) {
            String pathToUse = state.temporaryFilePath != null ? state.temporaryFilePath
                    : state.localFilePath;
            // Mode rwd creates the file if absent and writes every change to its content to the
            // storage device synchronously.
            state.localFile = new RandomAccessFile(pathToUse, "rwd");
            state.usedChunks = new ConcurrentHashMap<>();
            if (rangeHint != null) {
                // An unknown-size range sets both counts to Long.MAX_VALUE so the transfer cannot
                // look complete; writeFileChunk later lowers them to the real total taken from a
                // chunk's header.
                long total = RestHelper.isContentRangeHeaderWithUnknownSize(rangeHint)
                        ? Long.MAX_VALUE : RestHelper.parseContentRangeHeaderTotalValue(rangeHint);
                state.totalByteCount = total;
                state.remainingByteCount = total;
            }
            initialized = true;
        }
        return initialized;
    }

    public static boolean initializeFileSenderState(RestFileTransferInformation state)
            throws Exception {
        boolean initialized = false;
        File f;
        if (state.localFile == null) {
            f = new File(state.localFilePath);
            // Missing paths and directories are rejected before anything is opened.
            if (!f.exists() || !f.isFile()) {
                throw new FileNotFoundException("File does not exist or file path is not a file: "
                        + state.localFilePath);
            }

            // The modification time is kept so that a later call can detect a replaced file and
            // restart with fresh counts.
            state.lastModified = f.lastModified();
            state.localFile = new RandomAccessFile(state.localFilePath, "r");
            state.usedChunks = new ConcurrentHashMap<>();
            // The whole file length serves as both total and remaining; readFileChunk counts
            // remaining down once per new offset.
            state.remainingByteCount = state.totalByteCount = state.localFile.length();
            initialized = true;
        } else {
            f = new File(state.localFilePath);
            if (!f.exists() || !f.isFile()) {
                // The handle is closed and cleared before throwing, so a later call opens afresh
                // if the file reappears.
                state.localFile.close();
                state.localFile = null;
                throw new FileNotFoundException("File does not exist or file path is not a file: "
                        + state.localFilePath);
            }

            // A changed modification time reopens the file and resets offsets and counts; an
            // unchanged one keeps the current handle and returns false.
            if (f.lastModified() != state.lastModified) {
                state.lastModified = f.lastModified();
                state.localFile.close();
                state.localFile = new RandomAccessFile(state.localFilePath, "r");
                state.usedChunks = new ConcurrentHashMap<>();
                state.remainingByteCount = state.totalByteCount = state.localFile.length();
                initialized = true;
            }
        }
        return initialized;
    }

    public static void buildContentRangeHeaderForNextChunk(RestFileTransferInformation state,
                                                           RestOperation op,
                                                           String rangeValue) {
        long chunkByteCount = RestHelper.parseContentRangeHeaderChunkByteCount(rangeValue);
        // Size is the requested chunk length clipped to what is left, and pos is the count already
        // received: with total 1000000, remaining 737856 and chunk 262144, pos is 262144 and size
        // 262144; with remaining 100 the size drops to 100.
        int size = (int) Math.min(chunkByteCount, state.remainingByteCount);
        long pos = state.totalByteCount - state.remainingByteCount;
        // The unknown-size form is kept while the given range still uses it; otherwise the known
        // total is repeated.
        rangeValue = RestHelper.isContentRangeHeaderWithUnknownSize(rangeValue)
                ? RestHelper.buildContentRangeHeaderValueWithUnknownSize(pos, size)
                : RestHelper.buildContentRangeHeaderValue(pos, size, state.totalByteCount);
        op.setContentRange(rangeValue);
    }

    public static boolean writeFileChunk(RestFileTransferInformation state, RestOperation op)
            throws Exception {
        boolean isComplete = false;
        // Start, total and length all come from the operation's own Content-Range, so that header
        // must be present and match the body.
        long pos = RestHelper.parseContentRangeHeaderStartValue(op.getContentRange());
        long total = RestHelper.parseContentRangeHeaderTotalValue(op.getContentRange());
        long chunkByteCount = RestHelper.parseContentRangeHeaderChunkByteCount(op.getContentRange());

        byte[] buffer;
        // The body is taken either as raw bytes or as the UTF-8 bytes of the string body, matching
        // the two forms setContentTypeAndBody produces.
        if (RestHelper.contentTypeUsesBinaryBody(op.getContentType())) {
            buffer = op.getBinaryBody();
        } else {
            try {
                buffer = op.getBodyAsString().getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                buffer = op.getBodyAsString().getBytes();
            }
        }
        // A header announcing 262144 bytes with a 100000-byte body throws here, before anything is
        // written.
        if (chunkByteCount != buffer.length) {
            throw new IllegalStateException(
                    String.format(
                            "Chunk byte count %d in Content-Range header different from received buffer length %d",
                            chunkByteCount, buffer.length));
        }

        // The chunk must lie within the total: with total 1000 and a 200-byte chunk, pos may be 0
        // to 800, and 801 throws.
        if (pos < 0 || pos > total - buffer.length) {
            throw new IllegalStateException(
                    String.format(
                            "Chunk at offset %d with length %d in Content-Range header exceeds total size %d",
                            pos, buffer.length, total));
        }

        // The header's total replaces the stored one and remaining is clipped to it, which turns
        // the Long.MAX_VALUE placeholder from an unknown-size start into real figures.
        state.totalByteCount = total;
        if (state.remainingByteCount > state.totalByteCount) {
            state.remainingByteCount = state.totalByteCount;
        }

        // usedChunks maps a start offset to the length written there, so a resent chunk is
        // recognised.
        Long rangeForChunkOffset = state.usedChunks.get(pos);

        // The same offset with a different length is rejected; the same offset with the same
        // length skips the write and returns false without touching the counts.
        if (rangeForChunkOffset != null && rangeForChunkOffset != buffer.length) {
            throw new IllegalStateException(
                    String.format(
                            "Received chunk for previously used offset %d but for different size %d",
                            rangeForChunkOffset, buffer.length));
        }

        if (rangeForChunkOffset == null) {
            state.usedChunks.put(pos, (long) buffer.length);
            state.localFile.seek(pos);
            state.localFile.write(buffer);
            // Math.min keeps remaining from going below zero, and completion is reported once it
            // reaches zero.
            state.remainingByteCount -= Math.min(buffer.length, state.remainingByteCount);
            isComplete = state.remainingByteCount <= 0;
        }

        return isComplete;
    }

    public static boolean readFileChunk(RestFileTransferInformation state, RestOperation op)
            throws Exception {
        boolean isComplete = false;
        String rangeValue = op.getContentRange();
        int size;
        long pos;
        Long rangeForChunkOffset = null;

        // Without a range, the whole file is read in one reply from offset 0, and the transfer
        // counts as complete.
        if (rangeValue == null) {
            pos = 0;
            size = (int) (state.totalByteCount);
        } else {
            pos = RestHelper.parseContentRangeHeaderStartValue(rangeValue);
            long chunkByteCount = RestHelper.parseContentRangeHeaderChunkByteCount(rangeValue);
            // A repeat request for an offset already served gets the same length as before, so a
            // retry returns an identical chunk.
            rangeForChunkOffset = state.usedChunks.get(pos);

            if (rangeForChunkOffset == null) {
                // Size is clipped to the total, so a request for 262144 bytes from a 1000-byte
                // file reads 1000 bytes.
                size = (int) Math.min(chunkByteCount, state.totalByteCount);
            } else {
                size = rangeForChunkOffset.intValue();
            }
        }

        // chunks are limited to 1 MiB
        if (size > 1048576) {
            // The limit also applies when no range was given, so a file larger than 1048576 bytes
            // can only be read in ranged chunks.
            String message = String.format(ERROR_INVALID_REQUEST_SIZE_FMT, size, 1048576);
            throw new IllegalArgumentException(message);
        }
        byte[] buffer = new byte[size];
        state.localFile.seek(pos);
        // RandomAccessFile.read may return fewer bytes than asked, so the loop keeps filling the
        // rest of the buffer; -1 before it is full means the file is shorter than the requested
        // range.
        for (int bytesRead = 0, readCount = 0; bytesRead < size; bytesRead += readCount) {
            readCount = state.localFile.read(buffer, bytesRead, size - bytesRead);
            if (readCount == -1) {
                throw new EOFException("Attempt to read past end of file:" + state.localFilePath);
            }
        }

        // Only first-time offsets reduce remaining, and completion needs remaining to reach
        // exactly zero.
        if (rangeValue == null) {
            isComplete = true;
        } else if (rangeForChunkOffset == null) {
            state.usedChunks.put(pos, (long) size);
            state.remainingByteCount -= size;
            isComplete = state.remainingByteCount == 0;
        }

        // The reply carries the known total even when the request used the unknown-size form.
        op.setContentRange(RestHelper.buildContentRangeHeaderValue(pos, size, state.totalByteCount));
        setContentTypeAndBody(state, op, buffer);
        return isComplete;
    }

    private static void setContentTypeAndBody(RestFileTransferInformation state,
                                              RestOperation op,
                                              byte[] buffer) {
        // Patterns are tried in order and the first match wins; any other extension falls back to
        // application/octet-stream.
        if (jsFileNamePattern.matcher(state.localFilePath).matches()) {
            op.setContentType("application/javascript");
        } else if (htmlFileNamePattern.matcher(state.localFilePath).matches()) {
            op.setContentType("text/html");
        } else if (cssFileNamePattern.matcher(state.localFilePath).matches()) {
            op.setContentType("text/css");
        } else if (bmpFileNamePattern.matcher(state.localFilePath).matches()) {
            op.setContentType("image/bmp");
        } else if (gifFilePattern.matcher(state.localFilePath).matches()) {
            op.setContentType("image/gif");
        } else if (jpegFileNamePattern.matcher(state.localFilePath).matches()) {
            op.setContentType("image/jpeg");
        } else if (pngFileNamePattern.matcher(state.localFilePath).matches()) {
            op.setContentType("image/png");
        } else if (svgFileNamePattern.matcher(state.localFilePath).matches()) {
            op.setContentType("image/svg+xml");
        } else if (tiffFileNamePattern.matcher(state.localFilePath).matches()) {
            op.setContentType("image/tiff");
        } else {
            op.setContentType("application/octet-stream");
            // the rest of the logic relies on the content type being set for binary
            // buffers...
        }

        // RestHelper.contentTypeUsesBinaryBody, applied to the type just set, decides whether the
        // buffer goes out as bytes or as a UTF-8 string.
        if (RestHelper.contentTypeUsesBinaryBody(op.getContentType())) {
            op.setBinaryBody(buffer);
        } else {
            try {
                op.setBody(new String(buffer, "UTF8"));
            } catch (UnsupportedEncodingException e) {
                op.setBody(new String(buffer));
            }
        }

    }

    /**
     * Closes file resources and, on failure, deletes the transferred files
     *
     * @param state
     *            Supplies the file download or upload transfer information structure
     */
    public static void cleanUpFileTransferState(RestFileTransferInformation state, boolean isFailure) {
        try {
            // Closing and clearing localFile lets the initialize methods open the file again on a
            // later call.
            if (state.localFile != null) {
                state.localFile.close();
                state.localFile = null;
            }

            // On failure the temporary file is deleted when one was used, otherwise the final
            // path.
            if (isFailure) {
                if (state.temporaryFilePath != null) {
                    // The result of delete is not checked, so a file that cannot be removed stays
                    // without notice.
                    new File(state.temporaryFilePath).delete();
                } else if (state.localFilePath != null) {
                    new File(state.localFilePath).delete();
                }

            }
        } catch (Throwable e) {
            // Any Throwable, including one from close, ends cleanup quietly, so a throw from close
            // skips the deletion.
            return;
        }
    }

    public static void moveTemporaryFileToFinalPath(RestFileTransferInformation state)
            throws Exception {
        // Without a temporary path the data was written in place, and nothing moves.
        if (state.temporaryFilePath != null) {
            File tempFile = new File(state.temporaryFilePath);
            File finalDestinationFile = new File(state.localFilePath);
            // renameTo reports failure by returning false rather than throwing, so the failure is
            // turned into an exception here.
            if (!tempFile.renameTo(finalDestinationFile)) {
                throw new FileNotFoundException("Failed to move file:" + tempFile.toString());
            }
        }
    }

    public static void setPermissions(String directory, PosixFilePermission... permissions)
            throws IOException {
        // A missing path is ignored rather than reported.
        if (!(new File(directory).exists())) {
            return;
        }
        // The set replaces all existing permissions: repeated values collapse, and passing none
        // leaves the path with no permissions.
        Set<PosixFilePermission> perms = new HashSet<>();
        for (PosixFilePermission permission : permissions) {
            perms.add(permission);
        }
        // Files.setPosixFilePermissions throws UnsupportedOperationException on file systems
        // without POSIX attributes.
        Files.setPosixFilePermissions(Paths.get(directory), perms);
    }
}
