/*
 * Holds a job id and its status text as package-visible fields.
 */
package com.f5.rest.workers;

class RPMEndpointState {
    int jobId;
    String status;
}
