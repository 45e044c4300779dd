/*
 * Carries the JSON body for the reboot endpoint. POST reads the netboot, reboot, volumes and MBR
 * fallback fields from it, and GET returns it filled with the current netboot value and the volume
 * list.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestWorkerState;

import java.util.List;

/**
 * State for the <code>RebootDeviceWorker</code> service
 *
 * @see RebootDeviceWorker
 */
public class RebootDeviceWorkerState extends RestWorkerState {

    //Netboot value enumeration
    public static enum NetbootEnum {
        disable,
        enable
    }

    //Reboot field
    public Boolean reboot;

    //Netboot field
    public RebootDeviceWorkerState.NetbootEnum netboot;

    //Volumes list attribute for volumes to be rebooted
    public List<BootVolume> volumes;

    // Also update the disks' MBR boot signatures when changing netboot
    Boolean useMbrNetbootFallback;
}
