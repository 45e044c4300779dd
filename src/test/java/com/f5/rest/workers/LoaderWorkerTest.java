package com.f5.rest.workers;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The loader over two worker-jar folders, as a sandbox's host has them: the second folder is older
 * than the first, and its jar holds a worker class that only the loader's own class loader finds.
 */
public class LoaderWorkerTest {

    @Test
    public void workersOfBothFoldersStart() throws Exception {
        Path dir = Files.createTempDirectory("loader");
        Path workers = Files.createDirectories(dir.resolve("workers"));
        HostTestSupport.jar(HostTestSupport.ROOT.resolve("target/classes"), workers.resolve("rest-worker-host.jar"));

        Path source = Files.createDirectories(dir.resolve("src/jarload")).resolve("JarTimeWorker.java");
        Files.writeString(source, "package jarload; public class JarTimeWorker extends com.f5.rest.workers.shared.RestTimeWorker {"
                + " public static final String WORKER_URI_PATH = \"test/jar-time\"; }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                HostTestSupport.ROOT.resolve("target/classes").toString(), "-d", dir.resolve("classes").toString(), source.toString()));
        Path older = Files.createDirectories(dir.resolve("older"));
        HostTestSupport.jar(dir.resolve("classes"), older.resolve("jar-time.jar"));
        Files.setLastModifiedTime(older, FileTime.fromMillis(System.currentTimeMillis() - 86400000L));

        HostTestSupport.start("--workerJarDirectory=" + workers + ":" + older);
        HostTestSupport.waitFor("/shared/time", 30);
        HostTestSupport.waitFor("/test/jar-time", 30);
    }
}
