package com.f5.rest.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

/**
 * rpm tasks through the host: a small rpm built here is installed into the SHARED database
 * (/shared/lib/rpm), listed by a query task, and uninstalled again.
 */
public class RpmTaskWorkerTest {

    private static final String NAME = "hosttest-rpmtask";

    @BeforeClass
    public static void start() throws Exception {
        HostTestSupport.start();
        HostTestSupport.waitFor("/shared/rpm-tasks", 60);
    }

    private static Path buildRpm() throws Exception {
        Path top = Files.createTempDirectory("rpmbuild");
        Path spec = top.resolve(NAME + ".spec");
        Files.write(spec, ("Name: " + NAME + "\nVersion: 1.0\nRelease: 1\nSummary: test\nLicense: none\n"
                + "BuildArch: noarch\n%description\ntest\n%files\n").getBytes());
        Process p = new ProcessBuilder("rpmbuild", "-bb", "--define", "_topdir " + top, spec.toString())
                .redirectErrorStream(true).redirectOutput(top.resolve("build.log").toFile()).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(new String(Files.readAllBytes(top.resolve("build.log"))), 0, p.exitValue());
        return top.resolve("RPMS/noarch/" + NAME + "-1.0-1.noarch.rpm");
    }

    private static JsonObject runTask(String body) throws Exception {
        HostTestSupport.Response posted = HostTestSupport.send("POST", "/shared/rpm-tasks", body);
        assertEquals(posted.body, 202, posted.status);
        String id = posted.json().getAsJsonObject().get("id").getAsString();
        return HostTestSupport.waitForEnd("/shared/rpm-tasks/" + id);
    }

    @Test
    public void installQueryUninstall() throws Exception {
        Path rpm = buildRpm();

        JsonObject install = runTask("{\"operation\":\"INSTALL\",\"rpmDatabase\":\"SHARED\",\"ignoreVersion\":true,"
                + "\"rpmPackages\":[\"" + rpm + "\"]}");
        assertEquals(install.toString(), "FINISHED", install.get("status").getAsString());
        assertTrue(install.get("rpmCommand").getAsString().startsWith("rpm --dbpath /shared/lib/rpm -U --force "));

        JsonObject query = runTask("{\"operation\":\"QUERY\",\"rpmDatabase\":\"SHARED\"}");
        assertEquals(query.toString(), "FINISHED", query.get("status").getAsString());
        assertTrue(query.toString(), query.get("queryResponse").toString().contains(
                "{\"name\":\"" + NAME + "\",\"version\":\"1.0\",\"release\":\"1\",\"arch\":\"noarch\","
                + "\"installationStatus\":\"INSTALLED\"}"));

        JsonObject uninstall = runTask("{\"operation\":\"UNINSTALL\",\"rpmDatabase\":\"SHARED\",\"rpmPackages\":[\"" + NAME + "\"]}");
        assertEquals(uninstall.toString(), "FINISHED", uninstall.get("status").getAsString());

        JsonObject gone = runTask("{\"operation\":\"QUERY\",\"rpmDatabase\":\"SHARED\",\"rpmPackages\":[\"" + NAME + "\"]}");
        assertEquals(gone.toString(), "NOT_INSTALLED",
                gone.getAsJsonArray("queryResponse").get(0).getAsJsonObject().get("installationStatus").getAsString());
    }

    @Test
    public void refusesInvalidRequests() throws Exception {
        HostTestSupport.Response noPackages = HostTestSupport.send("POST", "/shared/rpm-tasks", "{\"operation\":\"INSTALL\"}");
        assertEquals(400, noPackages.status);
        assertTrue(noPackages.body, noPackages.body.contains("INSTALL operation requires one or more rpmPackages"));

        HostTestSupport.Response option = HostTestSupport.send("POST", "/shared/rpm-tasks",
                "{\"operation\":\"UNINSTALL\",\"rpmPackages\":[\"--all\"]}");
        assertEquals(400, option.status);
        assertTrue(option.body, option.body.contains("Cannot begin an rpmPackage with"));
    }
}
