/*
 * Checks the software-images collection against the files under /shared/images. A large file
 * created there is listed as NOT_VERIFIED, next to the image from the stub device data, which is
 * listed as VERIFY_SUCCEEDED. A DELETE by filename removes both the file and its listing, and a
 * small text file is never listed. Each test deletes its own file in finally.
 */
package com.f5.rest.workers.autodeploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.rest.workers.HostTestSupport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The software images collection lists the files of /shared/images with the device's images and
 * hotfixes (the device stand-in's), and DELETE removes a file.
 */
public class SoftwareImageWorkerTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("device.stub.file", HostTestSupport.ROOT.resolve("stubs/device.json").toString());
        HostTestSupport.start();
        HostTestSupport.waitFor("/cm/autodeploy/software-images", 60);
    }

    /**
     * Asks for forceRefresh=true on every call, since the tests change the folder between reads.
     * Returns the first item whose filename matches exactly, or null when none does.
     */
    private static JsonObject find(String filename) throws Exception {
        HostTestSupport.Response r = HostTestSupport.send("GET", "/cm/autodeploy/software-images?forceRefresh=true", null);
        assertEquals(r.body, 200, r.status);
        for (JsonElement item : r.json().getAsJsonObject().getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("filename").getAsString().equals(filename)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void listsAndDeletesImageFile() throws Exception {
        String name = "HostTest-" + UUID.randomUUID() + ".iso";
        // createDirectories makes /shared/images if it is missing and returns it, so the file can
        // be created on a fresh machine.
        Path file = Files.createDirectories(Paths.get("/shared/images")).resolve(name);
        try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "rw")) {
            // setLength gives the file one million bytes without writing them. That is large
            // enough to be listed, unlike the five-byte file of skipsSmallFiles.
            f.setLength(1000000);
        }
        try {
            JsonObject image = find(name);
            assertEquals("NOT_VERIFIED", image.get("verificationState").getAsString());
            // The device's own images are listed with their verification.
            assertEquals("VERIFY_SUCCEEDED", find("Image-13.1.1-0.0.4.iso").get("verificationState").getAsString());

            HostTestSupport.Response deleted = HostTestSupport.send("DELETE", "/cm/autodeploy/software-images/" + name, null);
            assertEquals(deleted.body, 200, deleted.status);
            assertFalse(Files.exists(file));
            // A refreshed listing must no longer hold the filename.
            assertEquals(null, find(name));
        } finally {
            // Removes the file when an assertion fails before the DELETE; after a successful
            // DELETE this does nothing.
            Files.deleteIfExists(file);
        }
    }

    @Test
    public void skipsSmallFiles() throws Exception {
        Path file = Files.createDirectories(Paths.get("/shared/images")).resolve("HostTest-" + UUID.randomUUID() + ".txt");
        Files.write(file, "small".getBytes());
        try {
            // Confirms the file exists, so a null from find means it was skipped rather than never
            // written.
            assertTrue(Files.exists(file));
            assertEquals(null, find(file.getFileName().toString()));
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
