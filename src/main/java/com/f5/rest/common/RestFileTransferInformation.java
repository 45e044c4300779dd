/*
 * Progress record for one file transfer, passed between RestFileSender and RestFileHelper; the
 * transient file handle and timestamp are left out of Java serialization.
 */
package com.f5.rest.common;

import java.io.RandomAccessFile;
import java.util.Map;

public class RestFileTransferInformation extends RestWorkerState {

    public String localFilePath;
    public String temporaryFilePath;
    public long remainingByteCount;
    public long totalByteCount;
    public Throwable error;
    public Map<Long, Long> usedChunks;
    public RestReference targetReference;

    public transient RandomAccessFile localFile;
    public transient long lastModified;
}
