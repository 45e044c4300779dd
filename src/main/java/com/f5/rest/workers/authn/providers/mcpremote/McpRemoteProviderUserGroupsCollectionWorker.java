/*
 * Seeds the authorization store at startup with resource groups, one user group per role, and role
 * records linking the two, while serving as the user-group collection for the remote provider.
 * After the base start finishes, nextStep moves the shared step field through three asynchronous
 * phases: one PUT of resource groups, one PUT of user groups to this worker's own URI, then a
 * lookup and update of every role. The first two phases advance from their callbacks on success or
 * failure, so one failed phase does not stop the next. makeRoleDefinitions is the role-to-groups
 * table both later phases rebuild, and group ids derive from role names.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import com.f5.rest.common.IcrdUtil;
import com.f5.rest.common.ODataFilterBuilder;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.CollectionPutRequest;
import com.f5.rest.workers.RestQueryResponse;
import com.f5.rest.workers.RoleResource;
import com.f5.rest.workers.RoleResourceGroupState;
import com.f5.rest.workers.RolesWorkerState;
import com.f5.rest.workers.authn.providers.AuthProviderUserGroupCollectionWorker;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class McpRemoteProviderUserGroupsCollectionWorker extends
        AuthProviderUserGroupCollectionWorker<McpRemoteUserGroupState, McpRemoteProviderUserGroupsCollectionState> {

    public McpRemoteProviderUserGroupsCollectionWorker() {
        super(McpRemoteUserGroupState.class, McpRemoteProviderUserGroupsCollectionState.class);
    }

    /**
     * Name-based (version 3, MD5) UUID from the role name's bytes in the platform default charset,
     * so the same role name always yields the same id; two calls with "guest" return equal UUIDs,
     * which lets makeUserGroupReference and createOrUpdateRole rebuild a group's id without
     * storing it.
     */
    private static UUID generatePrimaryKey(String tmshRoleName) {
        return UUID.nameUUIDFromBytes(tmshRoleName.getBytes());
    }

    @Override
    protected void generatePrimaryKey(McpRemoteUserGroupState postedState) {
        // A posted group with a tmshRole gets the deterministic id, so the group built for a role
        // on each start carries the same id every time; a group without a role gets a random id
        // and cannot be found again from a role name.
        if (postedState.tmshRole != null) {
            // One user group per role: derive the uuid from the role name.
            postedState.id = generatePrimaryKey(postedState.tmshRole);
        } else {
            // if we don't have a tmsh role, generate a random uuid
            postedState.id = UUID.randomUUID();
        }
    }

    /**
     * Phases of the startup sequence in order; nextStep moves from each value to the next and
     * starts that phase's work. UPDATE_ROLES has no case in nextStep, so reaching it ends the
     * sequence.
     */
    private enum STEPS {
        START,
        MAKE_RESOURCE_GROUPS,
        MAKE_USER_GROUPS,
        UPDATE_ROLES
    }

    /**
     * Current phase; only nextStep writes it, and each phase calls nextStep once, after its
     * request is answered or, for the role phase, after its requests are sent, so the phases run
     * one after another.
     */
    private STEPS step = STEPS.START;

    // Private Resource Group Names
    private static final String IAPP_READ = "iApp Resources Read";
    /**
     * These strings are both the name field of each created resource group and the entries in
     * makeRoleDefinitions; roles find their groups by an exact name filter, so a name changed in
     * only one place leaves that group out of every role.
     */
    private static final String IAPP_EDIT = "iApp Resources Edit";
    private static final String ACTIONS_READ = "iControl/REST actions resources read";
    private static final String ACTIONS_EDIT = "iControl/REST actions resources edit";
    private static final String ANALYTICS_READ = "iControl/REST analytics resources read";
    private static final String ANALYTICS_EDIT = "iControl/REST analytics resources edit";
    private static final String APM_READ = "iControl/REST apm resources read";
    private static final String APM_EDIT = "iControl/REST apm resources edit";
    private static final String AUTH_READ = "iControl/REST auth resources read";
    private static final String AUTH_EDIT = "iControl/REST auth resources edit";
    private static final String CLI_READ = "iControl/REST cli resources read";
    private static final String CLI_EDIT = "iControl/REST cli resources edit";
    private static final String CM_READ = "iControl/REST cm resources read";
    private static final String CM_EDIT = "iControl/REST cm resources edit";
    private static final String GTM_READ = "iControl/REST gtm resources read";
    private static final String GTM_EDIT = "iControl/REST gtm resources edit";
    private static final String ILX_READ = "iControl/REST ilx resources read";
    private static final String ILX_EDIT = "iControl/REST ilx resources edit";
    private static final String LTM_READ = "iControl/REST ltm resources read";
    private static final String LTM_EDIT = "iControl/REST ltm resources edit";
    private static final String NET_READ = "iControl/REST net resources read";
    private static final String NET_EDIT = "iControl/REST net resources edit";
    private static final String PEM_READ = "iControl/REST pem resources read";
    private static final String PEM_EDIT = "iControl/REST pem resources edit";
    private static final String SECURITY_READ = "iControl/REST security resources read";
    private static final String SECURITY_EDIT = "iControl/REST security resources edit";
    private static final String SYS_READ = "iControl/REST sys resources read";
    private static final String SYS_EDIT = "iControl/REST sys resources edit";
    private static final String TRANSACTION_READ = "iControl/REST transaction resources read";
    private static final String TRANSACTION_EDIT = "iControl/REST transaction resources edit";
    private static final String UTIL_READ = "iControl/REST util resources read";
    private static final String UTIL_EDIT = "iControl/REST util resources edit";
    private static final String VCMP_READ = "iControl/REST vcmp resources read";
    private static final String VCMP_EDIT = "iControl/REST vcmp resources edit";
    private static final String WAM_READ = "iControl/REST wam resources read";
    private static final String WAM_EDIT = "iControl/REST wam resources edit";
    private static final String WOM_READ = "iControl/REST wom resources read";
    private static final String WOM_EDIT = "iControl/REST wom resources edit";
    /**
     * The ASM names lack the prefix the other module groups use, but still have to match exactly
     * between group creation and the role table.
     */
    private static final String ASM_READ = "asm resources read";
    private static final String ASM_EDIT = "asm resources edit";

    /**
     * Builds the public URI of a user group under the provider item whose id is derived from
     * "tmos": provider collection path, that id, "user-groups", then the role-derived id. Because
     * the last segment comes from the role name, callers can refer to the group for a role such as
     * "guest" without fetching it.
     */
    public static RestReference makeUserGroupReference(String roleName) {
        return new RestReference(RestHelper.buildPublicUri(RestHelper.buildUriPath(
                McpRemoteProviderCollectionWorker.WORKER_URI_PATH,
                McpRemoteProviderCollectionWorker.generatePrimaryKey("tmos").toString(),
                "user-groups",
                generatePrimaryKey(roleName).toString())));
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // Starts the collection state of this worker and names the local roles worker URI in
        // completeStart; the role phase later reads and writes that worker.
        completeStart(collectionClass, makeLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH));
    }

    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx)
            throws Exception {
        // The base handler runs first; stateLoadEx and availabilityEx are not checked here, so the
        // phase sequence starts whatever they hold.
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
        nextStep();
    }

    /**
     * Step is advanced before the phase's work starts, so when that work's callback calls nextStep
     * again the switch moves on instead of rerunning the same phase. With step at UPDATE_ROLES no
     * case matches and the call returns without effect.
     */
    private void nextStep() {
        switch (step) {
        case START:
            step = STEPS.MAKE_RESOURCE_GROUPS;
            createResourceGroups();
            break;
        case MAKE_RESOURCE_GROUPS:
            step = STEPS.MAKE_USER_GROUPS;
            createUserGroups();
            break;
        case MAKE_USER_GROUPS:
            step = STEPS.UPDATE_ROLES;
            updateRoles();
            break;
        }
    }

    // Create all the resource groups needed
    private void createResourceGroups() {
        // Builds 40 groups, iApp read and edit, a read and an edit group for each of 18 module
        // paths, and an ASM pair, then sends them all in one collection PUT.
        ArrayList<RoleResourceGroupState> resourceGroups = new ArrayList<>();
        // iApp resources go 4 deep
        int iAppDepth = 4;
        // iApp read covers the iApp prefix to four path levels and also the file-transfer
        // downloads and presentation passthrough paths to five levels, all GET only; the edit
        // group below covers the iApp prefix alone, so those two extra paths stay read-only for
        // every role.
        RoleResourceGroupState iAppResourcesRead = new RoleResourceGroupState();
        iAppResourcesRead.name = IAPP_READ;
        iAppResourcesRead.resources = makeWildCards(RestHelper.makePublicPath(WellKnownPorts.IAPP_PATH_PREFIX),
                iAppDepth, RestOperation.RestMethod.GET);
        // Add other paths that are also considered iApp paths
        iAppResourcesRead.resources.addAll(makeWildCards(RestHelper
                .makePublicPath(WellKnownPorts.FILE_TRANSFER_DOWNLOADS_WORKER_URI_PATH), 5,
                RestOperation.RestMethod.GET));
        iAppResourcesRead.resources.addAll(makeWildCards(RestHelper
                .makePublicPath(WellKnownPorts.PRESENTATION_PASSTHROUGH_WORKER_URI_PATH), 5,
                RestOperation.RestMethod.GET));
        resourceGroups.add(iAppResourcesRead);

        RoleResourceGroupState iAppResourcesEdit = new RoleResourceGroupState();
        iAppResourcesEdit.name = IAPP_EDIT;
        iAppResourcesEdit.resources = makeWildCards(RestHelper.makePublicPath(WellKnownPorts.IAPP_PATH_PREFIX),
                iAppDepth,
                RestOperation.RestMethod.POST, RestOperation.RestMethod.PUT,
                RestOperation.RestMethod.PATCH,
                RestOperation.RestMethod.DELETE);
        resourceGroups.add(iAppResourcesEdit);

        // for TMOS resources we make a read group and an edit group per
        // module, all with the same depth

        int icrdDepth = 10;
        // Module groups go ten levels deep; each read group holds 10 GET resources and each edit
        // group 40, one per level for each of POST, PUT, PATCH and DELETE.
        resourceGroups.add(makeTmResourceGroup(ACTIONS_READ, IcrdUtil.ACTIONS_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(ACTIONS_EDIT, IcrdUtil.ACTIONS_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(ANALYTICS_READ, IcrdUtil.ANALYTICS_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(ANALYTICS_EDIT, IcrdUtil.ANALYTICS_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(APM_READ, IcrdUtil.APM_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(APM_EDIT, IcrdUtil.APM_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(AUTH_READ, IcrdUtil.AUTH_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(AUTH_EDIT, IcrdUtil.AUTH_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(CLI_READ, IcrdUtil.CLI_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(CLI_EDIT, IcrdUtil.CLI_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(CM_READ, IcrdUtil.CM_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(CM_EDIT, IcrdUtil.CM_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(GTM_READ, IcrdUtil.GTM_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(GTM_EDIT, IcrdUtil.GTM_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(ILX_READ, IcrdUtil.ILX_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(ILX_EDIT, IcrdUtil.ILX_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(LTM_READ, IcrdUtil.LTM_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(LTM_EDIT, IcrdUtil.LTM_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(NET_READ, IcrdUtil.NET_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(NET_EDIT, IcrdUtil.NET_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(PEM_READ, IcrdUtil.PEM_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(PEM_EDIT, IcrdUtil.PEM_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(SECURITY_READ, IcrdUtil.SECURITY_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(SECURITY_EDIT, IcrdUtil.SECURITY_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(SYS_READ, IcrdUtil.SYS_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(SYS_EDIT, IcrdUtil.SYS_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(TRANSACTION_READ, IcrdUtil.TRANSACTION_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(TRANSACTION_EDIT, IcrdUtil.TRANSACTION_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(UTIL_READ, IcrdUtil.UTIL_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(UTIL_EDIT, IcrdUtil.UTIL_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(VCMP_READ, IcrdUtil.VCMP_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(VCMP_EDIT, IcrdUtil.VCMP_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(WAM_READ, IcrdUtil.WAM_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(WAM_EDIT, IcrdUtil.WAM_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        resourceGroups.add(makeTmResourceGroup(WOM_READ, IcrdUtil.WOM_PATH, icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(WOM_EDIT, IcrdUtil.WOM_PATH, icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        // ASM has no path constant here, so its path is built from "tm/" and "asm" and then made
        // public in makeTmResourceGroup like the others.
        resourceGroups.add(makeTmResourceGroup(ASM_READ, RestHelper.buildUriPath("tm/", "asm"), icrdDepth, RestOperation.RestMethod.GET));
        resourceGroups.add(makeTmResourceGroup(ASM_EDIT, RestHelper.buildUriPath("tm/", "asm"), icrdDepth, RestOperation.RestMethod.POST,
                RestOperation.RestMethod.PUT, RestOperation.RestMethod.PATCH, RestOperation.RestMethod.DELETE));

        makeResourceGroups(resourceGroups);
    }

    /**
     * Wraps makeWildCards for one module: the public form of resourcePath, pathDepth levels, and
     * the given methods, which alone decide whether the group is a read or an edit group.
     */
    private RoleResourceGroupState makeTmResourceGroup(String name, String resourcePath, int pathDepth,
            RestOperation.RestMethod... methods) {
        RoleResourceGroupState resourceGroup = new RoleResourceGroupState();
        resourceGroup.name = name;

        resourceGroup.resources = makeWildCards(RestHelper.makePublicPath(resourcePath), pathDepth, methods);

        return resourceGroup;
    }

    /**
     * Returns one RoleResource per method for each of wildcardDepth path levels: the path itself,
     * then with one wildcard segment appended, then two, and so on. For depth 3 and GET alone that
     * is path, path plus one wildcard, path plus two wildcards: three resources. A depth of zero
     * or no methods gives an empty set. The caller gets a fresh HashSet it may add to, as the iApp
     * read group does.
     */
    private Set<RoleResource> makeWildCards(String path, int wildcardDepth, RestOperation.RestMethod... methods) {
        HashSet<RoleResource> roleResources = new HashSet<>();
        String uriPath = path;

        for (int i = 0; i < wildcardDepth; i++) {
            for (RestOperation.RestMethod method : methods) {
                RoleResource roleResource = new RoleResource(uriPath, method);
                roleResources.add(roleResource);
            }
            // The path is extended after the inner loop, so the first level is the bare path and
            // the deepest carries wildcardDepth minus one wildcard segments.
            uriPath = RestHelper.buildUriPath(uriPath, RestOperation.WILDCARD);
        }

        return roleResources;
    }

    private void makeResourceGroups(ArrayList<RoleResourceGroupState> resourceGroups) {
        CollectionPutRequest<RoleResourceGroupState> collection = new CollectionPutRequest<>();
        collection.skipDeletes = true;
        collection.items = resourceGroups;
        RestOperation putResourceGroupCollection = RestOperation.create()
                .setUri(makeLocalUri(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH)).setBody(collection)
                .setCompletion(
                        new RestRequestCompletion() {
                            @Override
                            public void failed(Exception ex, RestOperation operation) {
                                getLogger().severeFmt("Failed to create resource groups: %s",
                                        RestHelper.throwableStackToString(ex));
                                // A failure is logged and the sequence still moves on to the
                                // user-group phase; role updates later simply find no match for
                                // any group name that was not created.
                                nextStep();
                            }

                            @Override
                            public void completed(RestOperation operation) {
                                getLogger().fine("Successfully created resource groups.");
                                nextStep();
                            }
                        });
        sendPut(putResourceGroupCollection);
    }

    /**
     * Creates User groups with a tmshRole that will be used to automatically
     * map a user to a group/role,
     * based on the user's assigned role from their authenticating provider.
     */
    private void createUserGroups() {
        // Builds one group per key of makeRoleDefinitions with only name and tmshRole set; no id
        // is set here, and generatePrimaryKey in this class derives one from tmshRole for a posted
        // state.
        CollectionPutRequest<McpRemoteUserGroupState> collection = new CollectionPutRequest<>();
        collection.skipDeletes = true;
        collection.items = new ArrayList<>();

        // makeRoleDefinitions returns a map of role:resources
        Map<String, List<String>> roleToResources = makeRoleDefinitions();
        for (Map.Entry<String, List<String>> entry : roleToResources.entrySet()) {
            McpRemoteUserGroupState groupState = new McpRemoteUserGroupState();
            // The display name is "iControl REST " plus the role, e.g. "iControl REST guest";
            // tmshRole keeps the bare role name, which is what ids and references are derived
            // from.
            groupState.name = makeUserGroupName(entry.getKey());
            groupState.tmshRole = entry.getKey();
            collection.items.add(groupState);
        }

        // The PUT goes to this worker's own URI, so the groups land in the collection this worker
        // serves.
        RestOperation putUserGroups = RestOperation.create().setUri(getUri()).setBody(collection)
                .setCompletion(
                        new RestRequestCompletion() {
                            @Override
                            public void failed(Exception ex, RestOperation operation) {
                                getLogger().severeFmt("Failed to create user groups: %s",
                                        RestHelper.throwableStackToString(ex));
                                // On failure the iControl_REST_API_User patch is skipped, but the
                                // role phase still runs.
                                nextStep();
                            }

                            @Override
                            public void completed(RestOperation operation) {
                                getLogger().fine("Successfully created user groups.");
                                // The PATCH sent here is not awaited before nextStep, so it can
                                // still be in flight when the role phase begins.
                                addUserGroupsToIControlRole(collection.items);
                                nextStep();
                            }
                        });
        sendPut(putUserGroups);
    }

    private String makeUserGroupName(String roleName) {
        return String.format("iControl REST %s", roleName);
    }

    @SuppressWarnings("checkstyle:methodlength")
    private Map<String, List<String>> makeRoleDefinitions() {
        // Every resource group except IAPP_EDIT, 39 names; roles with no list of their own below
        // get this list, so they can read and edit every module but only read iApp resources.
        final List<String> allResources = Arrays.asList(
                ACTIONS_READ,
                ACTIONS_EDIT,
                ANALYTICS_READ,
                ANALYTICS_EDIT,
                APM_READ,
                APM_EDIT,
                AUTH_READ,
                AUTH_EDIT,
                CLI_READ,
                CLI_EDIT,
                CM_READ,
                CM_EDIT,
                GTM_READ,
                GTM_EDIT,
                IAPP_READ,
                ILX_READ,
                ILX_EDIT,
                LTM_READ,
                LTM_EDIT,
                NET_READ,
                NET_EDIT,
                PEM_READ,
                PEM_EDIT,
                SECURITY_READ,
                SECURITY_EDIT,
                SYS_READ,
                SYS_EDIT,
                TRANSACTION_READ,
                TRANSACTION_EDIT,
                UTIL_READ,
                UTIL_EDIT,
                VCMP_READ,
                VCMP_EDIT,
                WAM_READ,
                WAM_EDIT,
                WOM_READ,
                WOM_EDIT,
                ASM_READ,
                ASM_EDIT);

        // Keys are role names and values are resource-group names; guest gets the 20 read groups,
        // no-access an empty list, and user-manager auth read and edit plus iApp read.
        Map<String, List<String>> roleToResources = new HashMap<>();

        // First roles with specific resources

        // application-editor, resource-admin and manager get all resources
        // plus iApp edit
        List<String> appEditorPermissions = new ArrayList<>();
        // The three roles share one list instance of 40 names, IAPP_EDIT first then allResources,
        // so a change to that list reaches all three.
        appEditorPermissions.add(IAPP_EDIT);
        appEditorPermissions.addAll(allResources);
        roleToResources.put("application-editor", appEditorPermissions);
        roleToResources.put("resource-admin", appEditorPermissions);
        roleToResources.put("manager", appEditorPermissions);

        // guest:
        roleToResources.put("guest", Arrays.asList(
                ACTIONS_READ,
                ANALYTICS_READ,
                APM_READ,
                AUTH_READ,
                CLI_READ,
                CM_READ,
                GTM_READ,
                IAPP_READ,
                ILX_READ,
                LTM_READ,
                NET_READ,
                PEM_READ,
                SECURITY_READ,
                SYS_READ,
                TRANSACTION_READ,
                UTIL_READ,
                VCMP_READ,
                WAM_READ,
                WOM_READ,
                ASM_READ));

        // no access:
        roleToResources.put("no-access", new ArrayList<String>());

        // User-manager:
        roleToResources.put("user-manager", Arrays.asList(AUTH_READ, AUTH_EDIT, IAPP_READ));

        // For any other roles, assign all resources.
        for (String roleName : McpRolesHelper.mcpRoleNames) {
            // Only roles not already in the map are filled, so the fixed lists above win over this
            // fallback; every fallback role shares the same allResources instance, which is
            // fixed-size since it comes from Arrays.asList.
            if (!roleToResources.containsKey(roleName)) {
                roleToResources.put(roleName, allResources);
            }
        }

        // The map is a HashMap, so the order in which user groups are built and roles are updated
        // is not fixed.
        return roleToResources;
    }

    /**
     * For each role name, add it to an iControl REST user group, via the
     * tmshRole
     * Based on the role name, we add permissions to that user group using
     * iControl REST resource groups.
     */
    private void updateRoles() {
        // makeRoleDefinitions returns a map of role:resources
        Map<String, List<String>> roleToResources = makeRoleDefinitions();
        // Lookups start for every role at once; each role's update then runs from its own
        // callbacks, independent of the other roles.
        for (Map.Entry<String, List<String>> entry : roleToResources.entrySet()) {
            findResourceGroupsAndUpdateRole(entry.getKey(), entry.getValue());
        }

        // Called right after the requests are sent, not after they finish; with step already at
        // UPDATE_ROLES it does nothing.
        nextStep();
    }

    private void findResourceGroupsAndUpdateRole(String roleName, List<String> resourceGroups) {
        // Wrapped as a synchronized set because several lookup callbacks for this role add to it.
        final Set<RestReference> resourceGroupReferences = Collections
                .synchronizedSet(new HashSet<RestReference>());

        // An empty list, as for no-access, skips the lookups and goes straight to the role update,
        // setting the role's resource-group references to an empty set.
        if (resourceGroups.isEmpty()) {
            // no resource groups, just update the role
            getAndUpdateRole(roleName, resourceGroupReferences);
            return;
        }

        // Sized to the number of group names, one GET each; completedAll then updates the role
        // once with whatever references were found.
        RestRequestMultiCompletion completion = new RestRequestMultiCompletion(resourceGroups.size()) {
            @Override
            public void completed(RestOperation operation) {
                RestQueryResponse response = operation.getTypedBody(RestQueryResponse.class);
                // A name with no match is logged and skipped, so the role is updated without that
                // group rather than not at all.
                if (response.items.size() == 0) {
                    getLogger().fineFmt("Unable to find resource group.");
                } else {
                    // Filters with $filter should only return a
                    // single item in the items array.
                    try {
                        // Only the first item is used, read as a link string and parsed as a URI;
                        // a malformed link is logged and that group left out.
                        URI itemLink = new URI((String) response.items.get(0));
                        resourceGroupReferences.add(new RestReference(itemLink));
                    } catch (URISyntaxException e) {
                        getLogger().warningFmt("Failed to add resource group to role: %s",
                                RestHelper.throwableStackToString(e));
                    }
                }

                super.completed(operation);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed resource group lookup: %s",
                        RestHelper.throwableStackToString(ex));
                // A failed lookup adds nothing to the set and is handed to the base
                // multi-completion.
                super.failed(ex, operation);
            }

            @Override
            protected void completedAll() {
                // When all lookups complete, attempt to find the role and add
                // the resource groups
                getAndUpdateRole(roleName, resourceGroupReferences);
            }
        };

        for (String resourceGroupName : resourceGroups) {
            //query for the Resource Group Reference
            ODataFilterBuilder filter = ODataFilterBuilder.create()
                    .fieldEq("name", resourceGroupName);

            // Queries the local resource-groups worker with a $filter of name equal to the group
            // name and inflate=false; buildUriWithQuerySafe places both in the query string.
            RestOperation op = RestOperation.create()
                    .setUri(RestHelper.buildUriWithQuerySafe(
                            makeLocalUri(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH),
                            "$filter", filter.build(),
                            "inflate", "false"))
                    .setCompletion(completion);

            sendGet(op);
        }
    }

    /**
     * Any failure of the GET, not only a missing role, leads to a POST of a new role; a success
     * overwrites the role's resourceGroupReferences with the looked-up set and sends it back with
     * PUT.
     */
    private void getAndUpdateRole(String roleName, Set<RestReference> resourceGroupReferences) {
        RestOperation get = RestOperation.create()
                .setUri(buildLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH, roleName))
                .setCompletion(
                        new RestRequestCompletion() {
                            @Override
                            public void failed(Exception ex, RestOperation operation) {
                                RolesWorkerState role = new RolesWorkerState();
                                role.name = roleName;
                                role.resourceGroupReferences = resourceGroupReferences;
                                // The new role carries only the name and the looked-up references;
                                // createOrUpdateRole adds the user-group reference before the
                                // POST.
                                createOrUpdateRole(role, true);
                            }

                            @Override
                            public void completed(RestOperation operation) {
                                RolesWorkerState role = operation.getTypedBody(RolesWorkerState.class);
                                role.resourceGroupReferences = resourceGroupReferences;
                                createOrUpdateRole(role, false); // no create
                            }
                        });

        sendGet(get);
    }

    /**
     * Adds this worker's user group for the role to role.userReferences and writes the role back,
     * with POST to the roles collection when isPost and PUT to the role by name otherwise. The
     * admin role is routed elsewhere and is neither posted nor put here.
     */
    public void createOrUpdateRole(final RolesWorkerState role, boolean isPost) {
        // For the admin role, only add the admin user group to the
        // Administrator role.
        if ("admin".equals(role.name)) {
            // For "admin" the looked-up resource groups are dropped; only the admin user group is
            // patched into the Administrator role.
            addAdminUserGroupToAdministratorRole(role);
            return;
        }

        // A role read from the store or built fresh may have no userReferences, so an empty set is
        // made before adding to it.
        if (role.userReferences == null) {
            role.userReferences = new HashSet<>();
        }

        // Add this authn user group reference to the list in the role
        role.userReferences
                .add(new RestReference(makePublicUri(RestHelper.extendUriSafe(
                        getUri(),
                        generatePrimaryKey(role.name).toString()))));

        // The added reference is getUri() extended by the role-derived id and made public; for
        // role "guest" the last segment is the UUID derived from "guest", the same id the
        // user-group phase gave that group.
        RestOperation op = RestOperation.create().setBody(role).setCompletion(new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to update role %s: %s", role.name,
                        RestHelper.throwableStackToString(ex));

                // Retry by refreshing the role after a delay.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        getAndUpdateRole(role.name, role.resourceGroupReferences);
                    }
                };
                // Each failure schedules a new GET of the role followed by this method, with the
                // same reference set and a delay argument of 1000; since every failure schedules
                // again, a role that keeps failing keeps being retried.
                scheduleTask(task, true, 1000, 0, 1);
            }

            @Override
            public void completed(RestOperation operation) {
                getLogger().finestFmt("Updated role: %s", role.name);
            }
        });

        // isPost is true only on the failed-GET path, where the role is not known to exist.
        if (isPost) {
            op.setUri(buildLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH));
            sendPost(op);
        } else {
            op.setUri(buildLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH, role.name));
            sendPut(op); // update role
        }
    }

    private void addUserGroupsToIControlRole(List<McpRemoteUserGroupState> userGroups) {
        // With no groups, no PATCH is sent.
        if (userGroups.isEmpty()) {
            return;
        }

        // The PATCH body holds only userReferences, so the other fields of iControl_REST_API_User
        // are not sent.
        RolesWorkerState role = new RolesWorkerState();
        role.userReferences = new HashSet<>();

        // Each reference is built with makeUserGroupReference from the group's tmshRole, giving
        // the provider-level URI of that group.
        for (McpRemoteUserGroupState userGroup : userGroups) {
            RestReference userGroupRef = makeUserGroupReference(userGroup.tmshRole);
            role.userReferences.add(userGroupRef);
        }

        // Use patch to add the user group references to the
        // iControl REST API User role.
        RestOperation op = RestOperation.create().setBody(role)
                .setUri(buildLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH, "iControl_REST_API_User"))
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        // Failure is only logged; unlike role updates, there is no retry.
                        getLogger().warningFmt("Failed to update iControl Role with user groups: %s",
                                RestHelper.throwableStackToString(ex));
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        getLogger().finest("Added user groups to iControl Role");
                    }
                });

        sendPatch(op);
    }

    /**
     * Builds the admin group's reference from the role name "admin" and patches only that into the
     * Administrator role; a failure is logged without retry.
     */
    private void addAdminUserGroupToAdministratorRole(RolesWorkerState adminRole) {
        RolesWorkerState role = new RolesWorkerState();
        role.userReferences = new HashSet<>();
        RestReference adminUserRef = makeUserGroupReference(adminRole.name);
        role.userReferences.add(adminUserRef);

        RestOperation op = RestOperation.create().setBody(role)
                .setUri(buildLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH, "Administrator"))
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().warningFmt("Failed to update Adminstrator Role with user admin",
                                RestHelper.throwableStackToString(ex));
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        getLogger().finest("Added user admin to Administrator Role");
                    }
                });

        sendPatch(op);
    }
}
