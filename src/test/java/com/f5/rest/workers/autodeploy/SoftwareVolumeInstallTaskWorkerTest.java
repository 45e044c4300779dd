/*
 * Runs a volume install of the stub image onto HD1.2 with REBOOT_INTO_VOLUME and checks that the
 * task ends FINISHED. The software status record for HD1.2 must then report the image's version
 * and build, status complete and active. A second install onto the same volume, now active, must
 * fail with its error message. install posts the task and waits for its end; volumeStatus picks
 * one volume out of the status collection.
 */
package com.f5.rest.workers.autodeploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.rest.workers.HostTestSupport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A volume install against the device stand-in: the software desired record of the volume is
 * changed, the install is followed through the status records to "complete", and the device
 * reboots into the volume.
 */
public class SoftwareVolumeInstallTaskWorkerTest {

    private static final String IMAGE = "/mgmt/cm/autodeploy/software-images/Image-13.1.1-0.0.4.iso";

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("device.stub.file", HostTestSupport.ROOT.resolve("stubs/device.json").toString());
        HostTestSupport.start();
        HostTestSupport.waitFor("/cm/autodeploy/software-volume-install", 60);
        // Awaited with forceRefresh=true so the images have been listed before the install refers
        // to one.
        HostTestSupport.waitFor("/cm/autodeploy/software-images?forceRefresh=true", 60);
    }

    private static JsonObject install(String volume) throws Exception {
        HostTestSupport.Response posted = HostTestSupport.send("POST", "/cm/autodeploy/software-volume-install",
                "{\"softwareImageReference\":{\"link\":\"https://localhost" + IMAGE + "\"},"
                + "\"softwareVolumeName\":\"" + volume + "\",\"postInstallAction\":\"REBOOT_INTO_VOLUME\"}");
        // Accepts 200 or 202, then polls the returned task id until the task ends, waiting up to
        // 60.
        assertTrue(posted.body, posted.status == 200 || posted.status == 202);
        String id = posted.json().getAsJsonObject().get("id").getAsString();
        return HostTestSupport.waitForEnd("/cm/autodeploy/software-volume-install/" + id, 60);
    }

    private static JsonObject volumeStatus(String volume) throws Exception {
        for (JsonElement item : HostTestSupport.send("GET", "/tm/cloud/sys/software/status", null)
                .json().getAsJsonObject().getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("volume").getAsString().equals(volume)) {
                return item.getAsJsonObject();
            }
        }
        // A missing volume fails the test here instead of returning null to the caller.
        throw new AssertionError("no volume " + volume);
    }

    @Test
    public void installsAndRebootsIntoVolume() throws Exception {
        JsonObject task = install("HD1.2");
        assertEquals(task.toString(), "FINISHED", task.get("status").getAsString());
        assertEquals("Finished", task.get("progress").getAsString());

        JsonObject hd12 = volumeStatus("HD1.2");
        assertEquals("13.1.1", hd12.get("version").getAsString());
        assertEquals("0.0.4", hd12.get("build").getAsString());
        assertEquals("complete", hd12.get("status").getAsString());
        assertTrue(hd12.get("active").getAsBoolean());

        // HD1.2 is now the active volume, which may not be installed onto.
        JsonObject again = install("HD1.2");
        assertEquals("FAILED", again.get("status").getAsString());
        assertTrue(again.get("errorMessage").getAsString(),
                again.get("errorMessage").getAsString().startsWith("You may not install onto the currently active volume"));
    }
}
