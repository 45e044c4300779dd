/*
 * Holds one device group's certificate, private key and certificate ID, keyed by group name, plus
 * a flag asking the worker to generate a new pair.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

public class DeviceGroupKeyPairState extends RestWorkerState {
    @RestWorkerStatePrimaryKey
    @RestWorkerStateNaturalKey
    public String groupName;

    public String certificateId;
    public String certificate;
    public String privateKey;
    public Boolean doGenerateKeyPair;
}
