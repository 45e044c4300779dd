/*
 * Starts a host as the device product with a random machine id. It polls the failover-state
 * resource until the body reports a failover state, then checks that the shared all-devices group
 * holds exactly one device, the local one. Two system properties name the device description file
 * and a fresh temporary path for device.icontrol.file. They are set before start so the host it
 * starts can read them.
 */
package com.f5.rest.workers.shared;

import com.f5.rest.common.WellKnownPorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

import com.f5.rest.workers.HostTestSupport;
import com.f5.rest.workers.HostTestSupport.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Failover-state auto-discovery on a host started as the device product: the device stand-in's failover
 * group holds only the self device, so the shared group ends with the local device alone.
 */
public class BigipFailoverStateTest {

    @Test
    public void discoveryEndsWithTheLocalDeviceInItsGroup() throws Exception {
        System.setProperty("device.stub.file", HostTestSupport.ROOT.resolve("stubs/device.json").toString());
        System.setProperty("device.icontrol.file",
                Files.createTempDirectory("device").resolve("icontrol.json").toString());
        // The random id lets the later assertion tie the group's only device to this host.
        String machineId = UUID.randomUUID().toString();
        HostTestSupport.start("--product=" + WellKnownPorts.BIG_IP_PRODUCT, "--machineId=" + machineId);

        JsonObject state = null;
        // The loop runs at most 240 rounds of 250 ms, the 60 s the failure message names, and
        // stops as soon as the body carries failoverState.
        for (int i = 0; i < 240 && (state == null || !state.has("failoverState")); i++) {
            Response response = HostTestSupport.send("GET", "/tm/shared/bigip-failover-state", null);
            // The worker answers an empty state until its startup chain has run.
            state = response.status == 200 && response.json().isJsonObject() ? response.json().getAsJsonObject() : null;
            Thread.sleep(250);
        }
        assertTrue("no failover state after 60 s: " + state, state != null && state.has("failoverState"));
        assertEquals("active", state.get("failoverState").getAsString());
        assertEquals("failover-group", state.get("networkFailoverDeviceGroup").getAsString());

        JsonArray devices = HostTestSupport.waitFor("/shared/resolver/device-groups/tm-shared-all-big-ips/devices", 30)
                .json().getAsJsonObject().getAsJsonArray("items");
        // The device list is printed on failure. A single item means the group holds only the
        // local device.
        assertEquals(devices.toString(), 1, devices.size());
        JsonObject local = devices.get(0).getAsJsonObject();
        assertEquals(machineId, local.get("machineId").getAsString());
        assertEquals("127.0.0.1", local.get("address").getAsString());
    }
}
