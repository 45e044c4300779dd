/*
 * On start, makes sure every role in IControlRoleType exists on the local roles worker with the
 * property map defined there. Start waits on the roles worker URI. If it is available, each role
 * is fetched, then either updated with PUT, left alone, or created with POST. If it is not, the
 * worker unregisters itself. All role requests are asynchronous and their results are only logged,
 * so start completion does not wait for the roles to be written.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.WellKnownPorts;

import java.net.URI;

/**
 * Creates or updates the iControl REST roles defined in IControlRoleType.
 */
public class IControlRestRolesCreatorWorker extends RestWorker {

    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/authz", "icontrol-rest-roles-creator");

    // URI to roles worker for current host
    private URI rolesWorkerUri;

    /**
     * Empty state type; only its class is given to completeStart.
     */
    private class McpRolesEnumeratorState extends RestWorkerState {
        McpRolesEnumeratorState() {
        }
    }

    // internal state used for role creation
    private final McpRolesEnumeratorState state = new McpRolesEnumeratorState();

    @Override
    public synchronized void onStart(RestServer server) throws Exception {
        // Set before completeStart so onStartCompleted and every later role request can use it.
        this.rolesWorkerUri = this.makeLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH);
        super.completeStart(this.state.getClass(), this.rolesWorkerUri);
    }

    @Override
    protected void onStartCompleted(Object startState, Exception ex, Exception avEx) throws Exception {
        // A non-null avEx means the roles worker URI given to completeStart was unavailable; then
        // no roles are sent and the worker is removed from the server.
        if (avEx == null) {
            postRoles();
            // Role requests are sent first, and super runs without waiting for their replies.
            super.onStartCompleted(startState, ex, avEx);
        } else {
            getLogger().infoFmt("URI unavailable: %s - %s", this.rolesWorkerUri, RestHelper.throwableStackToString(avEx));
            getServer().unRegisterWorker(this);
        }
    }

    private void postRoles() {
        // One GET per enum constant; the requests are asynchronous and may finish in any order.
        for (IControlRoleType availRole : IControlRoleType.values()) {
            checkRole(availRole.concreteRole);
        }
    }

    /**
     * Checks if role exists, and if yes - overwrites its property map unless it is already set. If
     * no role found - creates a new role.
     */
    private void checkRole(final RolesWorkerState role) {
        RestRequestCompletion getRoleCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restResponse) {
                RolesWorkerState existRole = restResponse.getTypedBody(RolesWorkerState.class);

                // if role exists, update it, except when isInfrastructureUseOnly is already true.
                if (existRole.properties != null
                        && existRole.properties.containsKey("isInfrastructureUseOnly")
                        && existRole.properties.get("isInfrastructureUseOnly") == Boolean.valueOf(true)) {
                    getLogger().fineFmt("%s role exists but property map is already set, do not update the role ", role.name);
                }

                else {
                    getLogger().fineFmt("%s role exists. Update property map", role.name);
                    // Only the property map is replaced; the existing role's other fields, such as
                    // resources, are sent back as fetched.
                    existRole.properties = role.properties;
                    putRole(existRole);
                }

            }

            @Override
            public void failed(Exception e, RestOperation restResponse) {
                // Any failed GET, not only a missing role, leads to a create attempt.
                getLogger().fineFmt("%s role is missing, creating it.", role.name, e.toString());
                postRole(role);
            }
        };

        // The role is fetched by name under the roles worker URI.
        RestOperation create = RestOperation.create()
                .setUri(RestHelper.extendUriSafe(this.rolesWorkerUri, role.name))
                .setCompletion(getRoleCompletion);
        sendGet(create);
    }

    private void postRole(final RolesWorkerState role) {

        RestRequestCompletion createRoleCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restResponse) {
                getLogger().fineFmt("Successfully created %s role.", role.name);
            }

            @Override
            public void failed(Exception ex, RestOperation restResponse) {
                getLogger().severeFmt("Failed to create %s role: %s", role.name, RestHelper.throwableStackToList(ex));
            }
        };

        // Create posts the full role, including its resources and properties, to the roles worker
        // URI.
        RestOperation create = RestOperation.create()
                .setUri(this.rolesWorkerUri)
                .setCompletion(createRoleCompletion)
                .setBody(role);

        sendPost(create);
    }

    private void putRole(final RolesWorkerState role) {
        RestRequestCompletion updateRoleCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restResponse) {
                getLogger().fineFmt("Successfully updated %s role.", role.name);
            }

            @Override
            public void failed(Exception ex, RestOperation restResponse) {
                getLogger().severeFmt("Failed to update %s role: %s", role.name, RestHelper.throwableStackToList(ex));
            }
        };

        // The update is sent to the roles worker URI with the role in the body; the outcome is
        // only logged.
        RestOperation updateRole = RestOperation.create()
                .setUri(this.rolesWorkerUri)
                .setCompletion(updateRoleCompletion)
                .setBody(role);

        sendPut(updateRole);
    }
}
