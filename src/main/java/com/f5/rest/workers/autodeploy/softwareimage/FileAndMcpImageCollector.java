package com.f5.rest.workers.autodeploy.softwareimage;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.workers.adc.ltm.SysSoftwareHotfixWorker;
import com.f5.rest.workers.adc.ltm.SysSoftwareImageWorker;
import com.f5.rest.workers.autodeploy.SoftwareImageState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Image collector that depends on the software image and hotfix workers.
 * It currently reports an empty image list.
 *
 */
final class FileAndMcpImageCollector implements SoftwareImageCollector {
    @Override
    public void collectImages(
            CompletionHandler<List<SoftwareImageState>> completion) {
        // Completes synchronously with an empty list, so each saved entry holds no images.
        completion.completed(Collections.emptyList());
    }

    @Override
    public List<String> getDependencyPaths() {
        // Start waits for both the hotfix worker and the image worker to become available.
        return Arrays.asList(SysSoftwareHotfixWorker.WORKER_URI_PATH,
                SysSoftwareImageWorker.WORKER_URI_PATH);
    }
}
