/*
 * Holds a device resolver request's fields, including address, port, credentials, group, validator
 * URI, state and three iControl strings, and has no behaviour of its own.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.RestWorkerState;

import java.net.URI;

public class DeviceResolverRequest extends RestWorkerState {
    public String address;

    public Integer httpsPort;

    public String userName;

    public String password;

    public String uuid;

    public String groupName;

    public URI groupValidatorURI;

    public IdentifiedDeviceState.State state;

    public String iControlKey;

    public String iControlCert;

    public String iControlCertId;
}
