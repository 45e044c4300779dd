/*
 * Describes one software image file, identified by its filename as both natural and primary key.
 * It also carries the image's identifying details, its checksum and the outcome of any
 * verification.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

public final class SoftwareImageState extends RestWorkerState {
    public enum VerificationState {
        NOT_VERIFIED,
        VERIFY_SUCCEEDED,
        VERIFY_FAILED
    }

    @RestWorkerStateNaturalKey
    @RestWorkerStatePrimaryKey
    public String filename;

    public String product;
    public String version;
    public String build;
    public String checksum;
    public String hotfixId;
    public VerificationState verificationState;
}
