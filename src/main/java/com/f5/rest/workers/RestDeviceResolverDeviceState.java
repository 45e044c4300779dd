/*
 * Stored state of one device known to the device resolver, with identity, reachability, version,
 * trust and credential fields as public properties. uuid is the primary key and deviceUri the
 * natural key. The constructor sets kind from the shared/resolver/device-groups path.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;
import com.f5.rest.workers.device.IdentifiedDeviceState;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

public class RestDeviceResolverDeviceState extends RestWorkerState {

    /**
     * Names of the uuid and address fields, for code that refers to them by string.
     */
    public static final String FIELD_NAME_UUID = "uuid";
    public static final String FIELD_NAME_ADDRESS = "address";

    @RestWorkerStatePrimaryKey

    public UUID uuid;

    @RestWorkerStateNaturalKey

    public URI deviceUri;

    public UUID machineId;

    public IdentifiedDeviceState.State state;
    public String errors;
    public String address;

    public Integer httpsPort;

    public String hostname;

    public Boolean isMock;

    public RestDeviceResolverDeviceState() {
        this.kind = RestHelper.makeKind("shared/resolver/device-groups",
                RestDeviceResolverDeviceState.class);

    }

    public String version;
    public String product;
    public String edition;

    /**
     * The explicit null matches the default. The wrapper types here and below let an absent value
     * stay null rather than false or zero.
     */
    public Boolean isClustered = null;
    public Boolean isVirtual;
    public String build;
    public String restFrameworkVersion;
    public String managementAddress;
    public Boolean isFrameworkDeploymentEnabled;
    public Boolean automaticallyUpdateFramework;
    public String mcpDeviceName;
    public String trustDomainGuid;
    public Map<String, Object> properties;
    public Boolean doIgnoreFramework;
    public Map<UUID, Boolean> deviceAvailability;
    public String groupName;
    public URI groupValidatorURI;
    public String userName;
    public String password;
    public String rootUser;
    public String rootPassword;
    public String iControlCertId;
    public String iControlCert;
    public String iControlKey;
}
