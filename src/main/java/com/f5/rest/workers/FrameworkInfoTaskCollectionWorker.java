/*
 * Runs each framework-info task item through a fixed four-step sequence and records the results on
 * the item itself. validateTaskRequest checks credentials and addresses before a task starts.
 * startTask marks the item started and sets the first step. processTaskStep dispatches on the
 * item's current step to one handler, which fills in fields, sets the next step and sends a status
 * update. The last handler calls finishTask, which marks the item finished and clears its step.
 * All state travels in the item; the TaskData passed along carries nothing.
 */
package com.f5.rest.workers;

import com.f5.rest.common.IpHelper;
import com.f5.rest.common.RestServer;
import com.f5.rest.workers.task.AbstractTaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.util.Date;

/**
 * Task collection that fills in framework info for devices.
 */
public class FrameworkInfoTaskCollectionWorker
        extends AbstractTaskCollectionWorker<FrameworkInfoTaskItemState, FrameworkInfoTaskCollectionWorker.FrameworkInfoTaskCollectionState> {
    /**
     * Collection state typed to this worker's items; it adds nothing to CollectionState.
     */
    public static class FrameworkInfoTaskCollectionState extends CollectionState<FrameworkInfoTaskItemState> {
    }

    public static final String WORKER_URI_PATH = "shared/framework-info-tasks";

    public FrameworkInfoTaskCollectionWorker() {
        super(FrameworkInfoTaskItemState.class, FrameworkInfoTaskCollectionState.class);
    }

    @Override
    public void onStart(RestServer rs) throws Exception {
        // Full state is requested before completeStart runs, and start completes with the local
        // package-deployments URI passed to completeStart.
        this.setFullStateRequiredOnStart(true);
        this.completeStart(FrameworkInfoTaskCollectionState.class,
                this.makeLocalUri("shared/package-deployments"));
    }

    @Override
    protected void startTask(FrameworkInfoTaskItemState state) {
        this.getLogger().infoFmt("FrameworkInfo device %s started", state.address);
        state.status = TaskItemState.Status.STARTED;
        // An existing start time is kept; only a missing one is set to now.
        if (state.startTime == null) {
            state.startTime = new Date();
        }
        state.step = FrameworkInfoTaskItemState.FrameworkInfoStep.GET_PRODUCT_VERSION;
        this.sendStatusUpdate(state, new TaskData());
    }

    @Override
    public void validateTaskRequest(FrameworkInfoTaskItemState originalState) throws Exception {
        if (originalState.userName == null) {
            throw new IllegalArgumentException("username");
        }
        if (originalState.password == null) {
            throw new IllegalArgumentException("password");
        }
        if (originalState.address == null && originalState.managementAddress == null) {
            throw new IllegalArgumentException("address");
        }
        if (originalState.address != null) {
            // Address must be an IP
            if (!IpHelper.checkIsIpAddress(originalState.address)) {
                throw new IllegalArgumentException("Invalid IP address: " + originalState.address);
            }
            originalState.address = IpHelper.makeCanonicalAddress(originalState.address);
        }
        if (originalState.managementAddress != null) {
            // Address must be an IP
            if (!IpHelper.checkIsIpAddress(originalState.managementAddress)) {
                throw new IllegalArgumentException("Invalid IP address: " + originalState.managementAddress);
            }
            originalState.managementAddress = IpHelper.makeCanonicalAddress(originalState.managementAddress);
            if (originalState.address == null) {
                originalState.address = originalState.managementAddress;
            }
        }
    }

    @Override
    public void processTaskStep(FrameworkInfoTaskItemState state, Object stepData) {
        this.getLogger().fineFmt("FrameworkInfo device %s step %s", state.address, state.step);
        // stepData must be a TaskData; any other non-null type throws ClassCastException here.
        TaskData data = (TaskData) stepData;

        switch (state.step) {
        case GET_PRODUCT_VERSION:
            getProductVersion(state, data);
            break;

        case GET_SLOT_INFO:
            getSlotInfo(state, data);
            break;

        case GET_REST_UPGRADE_COMPATIBLE:
            getRestUpgradeCompatible(state, data);
            break;

        case GET_MANAGEMENT_ADDRESS:
            getManagementAddress(state, data);
            break;
        // A step with no handler does nothing and sends no update.
        default:
            break;
        }
    }

    /**
     * Only fields the caller left null get fixed default values; a supplied product and version
     * are kept.
     */
    private void getProductVersion(FrameworkInfoTaskItemState state, TaskData data) {
        if (state.product == null) {
            state.product = "BIG-IP";
        }
        if (state.version == null) {
            state.version = "11.5.1";
        }

        state.step = FrameworkInfoTaskItemState.FrameworkInfoStep.GET_SLOT_INFO;
        this.sendStatusUpdate(state, data);
    }

    private void getSlotInfo(FrameworkInfoTaskItemState state, TaskData data) {
        if (state.isClusteredDevice == null) {
            state.isClusteredDevice = false;
        }
        state.step = FrameworkInfoTaskItemState.FrameworkInfoStep.GET_REST_UPGRADE_COMPATIBLE;
        this.sendStatusUpdate(state, data);
    }

    /**
     * Unlike the earlier steps, these four fields are always overwritten, whatever the request
     * held.
     */
    private void getRestUpgradeCompatible(FrameworkInfoTaskItemState stateNoRef, TaskData data) {
        stateNoRef.isRestUpgradeCompatible = true;
        stateNoRef.isUpgradeSupported = true;
        stateNoRef.needsUpgrade = true;
        stateNoRef.frameworkVersion = "11.6.0.0.0.2205";

        stateNoRef.step = FrameworkInfoTaskItemState.FrameworkInfoStep.GET_MANAGEMENT_ADDRESS;
        this.sendStatusUpdate(stateNoRef, data);
    }

    /**
     * managementAddress ends this step unchanged; the step only hands off to finishTask.
     */
    private void getManagementAddress(FrameworkInfoTaskItemState state, TaskData data) {
        // the management address is left unset when not supplied
        if (state.managementAddress == null) {
            state.managementAddress = null;
        }
        this.finishTask(state);
    }

    /**
     * Uses the one-argument sendStatusUpdate with no step data, since no step follows.
     */
    private void finishTask(FrameworkInfoTaskItemState state) {
        this.getLogger().fineFmt("FrameworkInfo device %s complete", state.address);
        state.status = TaskItemState.Status.FINISHED;
        state.step = null;
        this.sendStatusUpdate(state);
    }

    /**
     * Empty placeholder passed as step data between handlers; it carries no state.
     */
    private static class TaskData {
    }
}
