/*
 * Answers GET with the MAC address of the management interface, read from the operating system
 * through java.net.NetworkInterface. The hardware interface name is tried first, then the virtual
 * edition name, and the address bytes are formatted as colon-separated hex. The lookup runs in a
 * pool task that completes or fails the request.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestThreadManager;
import com.f5.rest.common.RestWorker;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.concurrent.TimeUnit;

/**
 * The MgmtMacWorker is a singleton worker that handles GET
 * operations against the REST tree and propagates the
 * MGMT MAC Address of current F5 device.
 *
 */
public class MgmtMacWorker extends RestWorker {
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath(
            "cm/",
            "autodeploy/mgmt-mac");

    private static final String HARDWARE_MGMT_INTERFACE = "mgmt";
    private static final String VE_MGMT_INTERFACE = "eth0";

    /**
     * Initialization of MgmtMacWorker.
     */
    @Override
    public void onStart(RestServer startServer) throws Exception {
        super.setPublic(true);
        super.onStart(getServer());
    }

    /**
     * Pull the MGMT MAC Address from NetworkInterface class by querying F5 device.
     * @return String containing F5 MGMT MAC Address.
     * @throws IOException
     */
    private static String getMacAddress() throws IOException {
        // mgmt is looked up first and eth0 only if mgmt is absent; if both are missing, the GET
        // fails with an IOException.
        NetworkInterface netInterface = NetworkInterface.getByName(HARDWARE_MGMT_INTERFACE);
        if (netInterface == null) {
            netInterface = NetworkInterface.getByName(VE_MGMT_INTERFACE);
            if (netInterface == null) {
                throw new IOException("Could not find the mgmt or eth0 interfaces.");
            }
        }
        byte[] mac = netInterface.getHardwareAddress();
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits, with a colon between bytes but not after the
        // last. The Formatter treats a Byte as unsigned for %X, so (byte)0xFF prints FF. Six bytes
        // give 17 characters, such as 00:0A:1B:2C:3D:4E.
        for (int i = 0; i < mac.length; i++) {
            sb.append(String.format("%02X", mac[i]));
            if (i < mac.length - 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    /*
     * For this singleton worker, a get will return the current mgmt mac address.
     */
    @Override
    protected void onGet(final RestOperation request) {
        final RestOperation req = request;
        final Runnable runnable = new Runnable() {
            public void run() {
                MgmtMacState response = new MgmtMacState();
                try {
                    response.macAddress = getMacAddress();
                } catch (IOException ex) {
                    req.fail(ex);
                    return;
                }
                req.setBody(response);
                req.complete();
            }
        };
        // The task is scheduled with zero delay on the pool from getBlockingSchedulePool, not
        // through the worker's own scheduleTask.
        RestThreadManager.getBlockingSchedulePool().schedule(runnable, 0, TimeUnit.MILLISECONDS);
    }

}
