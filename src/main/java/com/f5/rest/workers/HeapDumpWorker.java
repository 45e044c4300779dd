/*
 * Accepts a POST naming a file path and writes a JVM heap dump there on a background thread.
 * onPost checks the path, queues the dump on the blocking thread pool and answers at once with the
 * request body. The response therefore does not show whether the dump succeeded. The nested
 * HeapDump class reaches the HotSpot diagnostic bean through reflection and a platform MXBean
 * proxy. Failures, including an existing file, appear only in the log.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestThreadManager;
import com.f5.rest.common.RestWorker;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import javax.management.MBeanServer;

/**
 * Heap dump worker - Generates a heap dump to the path specifed in the body of the request.
 */
public class HeapDumpWorker extends RestWorker {
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/diagnostics", "heap-dump");

    /**
     * Request body: fullPath is required, and liveObjectsOnly is passed as the live flag of the
     * dump.
     */
    public static class HeapDumpState {
        public String fullPath;
        boolean liveObjectsOnly;
    }

    @Override
    public void onStart(RestServer mcm) throws Exception {
        // Flags are set before super.onStart so they are in force when the base start runs; this
        // worker's state is not persisted.
        super.setSynchronized(true);
        super.setPersisted(false);
        super.setPublic(true);
        super.onStart(mcm);
    }

    @Override
    protected void onPost(final RestOperation request) {
        final HeapDumpState state = request.getTypedBody(HeapDumpState.class);
        // A null or empty path fails the request right away, before any thread is used.
        if (state.fullPath == null || state.fullPath.isEmpty()) {
            request.fail(new IllegalArgumentException("fullPath may not be null or empty"));
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // if the file already exists, log an error and abort
                    if (new File(state.fullPath).exists()) {
                        HeapDumpWorker.this.getLogger().severeFmt("HeapDump Id:%d File:%s LiveObjOnly:%s File already exists, aborting heap creation.",
                                request.getId(), state.fullPath, Boolean.toString(state.liveObjectsOnly));
                        return;
                    }
                    HeapDumpWorker.this.getLogger().infoFmt("HeapDump Id:%d File:%s LiveObjOnly:%s",
                            request.getId(), state.fullPath, Boolean.toString(state.liveObjectsOnly));
                    HeapDump hd = new HeapDump();
                    hd.dumpHeap(state.fullPath, state.liveObjectsOnly);
                    HeapDumpWorker.this.getLogger().infoFmt("HeapDump Id:%d File:%s LiveObjOnly:%s complete",
                            request.getId(), state.fullPath, Boolean.toString(state.liveObjectsOnly));
                } catch (Throwable t) {
                    // Throwable is caught so errors, including a missing diagnostic class, end in
                    // the log instead of escaping the pool thread.
                    HeapDumpWorker.this.getLogger().severe(RestHelper.throwableStackToString(t));
                }
            }
        };
        RestThreadManager.getBlockingPool().execute(task);

        // Replies with the parsed body as soon as the task is queued, before the dump runs.
        request.setBody(state);
        request.complete();
    }

    /**
     * Writes a heap dump through the HotSpot diagnostic MBean.
     */
    public class HeapDump {
        // This is the name of the HotSpot Diagnostic MBean
        private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
        /**
         * Cached proxy; each task makes a new HeapDump, so the lookup repeats for every dump.
         */
        private Object hotspotMBean;

        private void dumpHeap(String fileName, boolean live) throws Exception {
            initHotspotMBean();
            // The interface is found by name at runtime; on a JVM without it Class.forName throws
            // and the task logs the error.
            Class<?> clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);
            m.invoke(hotspotMBean, fileName, live);
        }

        private void initHotspotMBean() throws Exception {
            if (hotspotMBean == null) {
                // Double-checked: the lock is on the class, so two threads using the same HeapDump
                // do not both create the proxy.
                synchronized (HeapDump.class) {
                    if (hotspotMBean == null) {
                        hotspotMBean = getHotspotMBean();
                    }
                }
            }
        }

        private Object getHotspotMBean() throws Exception {
            Class<?> clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // Builds a proxy that forwards calls to the bean registered under HOTSPOT_BEAN_NAME on
            // the platform MBean server.
            Object bean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, clazz);
            return bean;
        }
    }
}
