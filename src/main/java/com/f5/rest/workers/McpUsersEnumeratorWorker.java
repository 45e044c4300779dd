/*
 * Keeps the REST users collection and the Administrator role's user references in step with the
 * MCP user accounts, which are read and written through iControl tasks that log in with the ADMIN
 * user. A repeating poll walks currentSyncStep from IDLE to SYNC_USERS to SYNC_ADMINS and back: it
 * copies MCP users into the users worker, then MCP administrators into the Administrator role.
 * Every async completion in that chain, success or failure, calls nextSyncStep, so the cycle
 * continues after errors. Separately, a subscription to the roles worker pushes the REST
 * administrator set back to MCP roles. POST, PUT and DELETE on this worker create, update and
 * delete MCP users, saving the configuration after each change.
 */
package com.f5.rest.workers;

import com.f5.em.icontrol.Interfaces;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerUriNotFoundException;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.icontrol.IControlCompletion;
import com.f5.rest.icontrol.IControlOperation;
import com.f5.rest.icontrol.IControlRequestSender;
import com.f5.rest.icontrol.IControlTask;
import com.f5.rest.icontrol.IControlUserPassOperation;

import iControl.ManagementUserManagementPasswordInfo;
import iControl.ManagementUserManagementUserID;
import iControl.ManagementUserManagementUserInfo3;
import iControl.ManagementUserManagementUserPermission;
import iControl.ManagementUserManagementUserRole;
import iControl.SystemConfigSyncSaveMode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The McpUsersEnumeratorWorker polls the MCP for a list of all users and user roles. Once it
 * receives the MCP data it updates the corresponding collections. It also subscribes to changes
 * of the roles collection and pushes changes of the Administrator role back to the MCP user roles.
 */
class McpUsersEnumeratorWorker extends RestWorker {
    private static final String ADMIN = "admin";
    private static final String NONE_PASSWORD = "none";
    /**
     * Delay handed to scheduleTask in pollMcp before each new sync cycle starts.
     */
    private static final int REFRESH_TIME_MILLISECONDS = 15000;
    /**
     * Partition given to the single guest permission that onPost attaches to every new MCP user.
     */
    private static final String PARTITION = "[All]";
    private static final String CONFIG_FILE_NAME = "none";
    /**
     * Set in onStart, so these three URIs are null until the worker has started.
     */
    private URI USERS_WORKER_URI;
    private URI ROLES_WORKER_URI;
    /**
     * Built as the roles worker URI extended with "Administrator"; syncAdmins reads this role and
     * compareToMcpAdmins writes it.
     */
    private URI ADMIN_ROLE_URI;

    class McpUsersEnumeratorState extends RestWorkerState {
    }

    /**
     * Passed to completeStart as the state class and to completeDelete, completePost and
     * completePut when a request finishes.
     */
    McpUsersEnumeratorState state = new McpUsersEnumeratorState();

    /**
     * Order of the two iControl calls made for one PUT; updateUserTask runs UPDATE_FULL_NAME
     * first, and its success handler starts UPDATE_PASSWORD.
     */
    private enum UpdateUserSteps {
        UPDATE_FULL_NAME,
        UPDATE_PASSWORD
    }

    /**
     * Position in the poll cycle; nextSyncStep reads it to choose the next step.
     */
    private enum SyncMcpSteps {
        IDLE,
        SYNC_USERS,
        SYNC_ADMINS
    }

    /**
     * Written by pollMcp, syncUsers and syncAdmins just before each step does its work, so the
     * value names the step in progress, and nextSyncStep moves to the one after it.
     */
    private SyncMcpSteps currentSyncStep = SyncMcpSteps.IDLE;

    @Override
    public void onStart(RestServer server) throws Exception {
        super.setSynchronized(true);

        // The users and roles worker URIs must exist before completeStart receives them and before
        // any poll or subscription uses them.
        USERS_WORKER_URI = makeLocalUri(WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH);
        ROLES_WORKER_URI = makeLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH);
        ADMIN_ROLE_URI = RestHelper.extendUri(ROLES_WORKER_URI, "Administrator");

        // Startup continues in onStartCompleted, which starts polling and subscribes to the roles
        // worker.
        super.completeStart(this.state.getClass(), USERS_WORKER_URI, ROLES_WORKER_URI);
    }

    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx)
            throws Exception {

        // Start polling the MCP users and roles.
        pollMcp();

        // Handles roles-collection change notifications; only a change to the role named
        // "Administrator" is pushed to MCP, and every other role is ignored.
        RestRequestCompletion subscriptionCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                RolesWorkerState role = operation.getTypedBody(RolesWorkerState.class);
                if ("Administrator".equals(role.name)) {
                    // The role's userReferences may be null; updateMcpWithUserRefs returns at once
                    // in that case.
                    updateMcpWithUserRefs(role.userReferences);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // A failed notification is only logged, so MCP roles can stay out of step until
                // the next Administrator change arrives.
                getLogger().severe(ex.getMessage());
            }
        };

        RestOperation subscribeRequest = RestOperation.create().setUri(ROLES_WORKER_URI);
        RestRequestSender.sendPostForSubscription(subscribeRequest, getServer(), subscriptionCompletion);

        ArrayList<String> relativeUris = new ArrayList<String>();
        relativeUris.add("/*");
        getServer().registerCollectionWorker(relativeUris, this);
        super.onStart(getServer());
    }

    @Override
    public void onShutdown() {

        super.onShutdown();
    }

    /*
     * Kick off polling for users and admins from MCP.
     */
    private void pollMcp() {
        // Resetting to IDLE means the scheduled nextSyncStep runs syncUsers first, which begins a
        // fresh cycle.
        currentSyncStep = SyncMcpSteps.IDLE;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                nextSyncStep();
            }
        };
        // Schedules a single run of nextSyncStep. Later cycles start only when a SYNC_ADMINS step
        // finishes and calls nextSyncStep, which calls pollMcp again.
        scheduleTask(task, true, REFRESH_TIME_MILLISECONDS, 0, 1);
    }

    @Override
    public void onDelete(final RestOperation request) {
        List<RestOperation.ParsedCollectionEntry> entries = request.getParsedCollectionEntries();
        // Exactly one parsed entry is required. For a URI ending in /alice the entry key is
        // "alice"; a bare collection URI or a deeper path is rejected as not found.
        if (entries == null || entries.size() != 1) {
            request.fail(new RestWorkerUriNotFoundException("Unable to determine user name"));
            return;
        }

        final String username = entries.get(0).entryKey;

        IControlTask task = new IControlTask() {
            @Override
            public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                String[] users = { username };
                // delete_user takes an array, so the one name is wrapped in a one-element array.
                interfaces.getManagementUserManagement().delete_user(users);
                interfaces.getSystemConfigSync().save_configuration(CONFIG_FILE_NAME,
                        SystemConfigSyncSaveMode.SAVE_HIGH_LEVEL_CONFIG);
            }
        };

        IControlUserPassOperation operation = IControlUserPassOperation.create(getServer(),
                "localhost", ADMIN, NONE_PASSWORD);
        operation.setCompletion(new IControlCompletion() {
            @Override
            public void completed(IControlOperation iControlRequest) {
                getLogger().fine("Deleted user " + username);
                // The REST delete completes only after the MCP user is gone and the configuration
                // is saved; a failure fails the request and leaves the collection unchanged.
                completeDelete(request, null, state);
            }

            @Override
            public void failed(Exception ex, IControlOperation iControlRequest) {
                request.fail(ex);
            }
        });

        IControlRequestSender.sendRequest(operation, task);
    }

    @Override
    public void onPost(RestOperation request) {
        final UsersWorkerState user = request.getTypedBody(UsersWorkerState.class);

        // Exactly one of password and encryptedPassword must be set: neither fails with
        // "password", and both fail with "password and encryptedPassword".
        if (user.password == null && user.encryptedPassword == null) {
            request.fail(new IllegalArgumentException("password"));
            return;
        }
        
        if (user.password != null && user.encryptedPassword != null) {
            request.fail(new IllegalArgumentException("password and encryptedPassword"));
            return;
        }

        IControlTask task = new IControlTask() {
            @Override
            public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                ManagementUserManagementUserID userID = new ManagementUserManagementUserID();
                userID.setName(user.name);
                userID.setFull_name(user.displayName);

                ManagementUserManagementPasswordInfo passwordInfo = new ManagementUserManagementPasswordInfo();
                // An encrypted password is sent as is, with is_encrypted true. A plain one is sent
                // with is_encrypted false and is hashed by MCP.
                if (user.encryptedPassword != null) {
                    passwordInfo.setIs_encrypted(true);
                    passwordInfo.setPassword(user.encryptedPassword);
                } else if (user.password != null) {
                    passwordInfo.setIs_encrypted(false);
                    passwordInfo.setPassword(user.password);
                }

                ManagementUserManagementUserPermission permission = new ManagementUserManagementUserPermission();
                // New users always start as guests; the Administrator role is granted only later,
                // when the REST Administrator role changes and updateMcpAdmins runs.
                permission.setRole(ManagementUserManagementUserRole.USER_ROLE_GUEST);
                permission.setPartition(PARTITION);

                ManagementUserManagementUserPermission[] permissions = new ManagementUserManagementUserPermission[] { permission };
                ManagementUserManagementUserInfo3 userInfo = new ManagementUserManagementUserInfo3();
                userInfo.setUser(userID);
                userInfo.setPassword(passwordInfo);
                userInfo.setPermissions(permissions);
                userInfo.setLogin_shell("");
                ManagementUserManagementUserInfo3[] userInfos = new ManagementUserManagementUserInfo3[] { userInfo };
                // The user is created first and the configuration is saved after it; if either
                // call throws, the operation fails and the POST fails.
                interfaces.getManagementUserManagement().create_user_3(userInfos);
                interfaces.getSystemConfigSync().save_configuration(CONFIG_FILE_NAME,
                        SystemConfigSyncSaveMode.SAVE_HIGH_LEVEL_CONFIG);
                
                // Password was unencrypted, now we re-fetch the encrypted password to update
                // the state in the POST.
                if (user.encryptedPassword == null && user.password != null) {
                    String[] userNames = new String[] { user.name };
                    String[] results = interfaces.getManagementUserManagement().get_encrypted_password(userNames);
                    // Clearing the plain password and storing the hash fetched from MCP means the
                    // state completePost receives never holds the plain text. This mutates the
                    // captured body that the completion below passes on.
                    user.password = null;
                    user.encryptedPassword = results[0];
                }
            }
        };

        IControlUserPassOperation operation = IControlUserPassOperation.create(getServer(),
                "localhost", ADMIN, NONE_PASSWORD);
        operation.setCompletion(new IControlCompletion() {
            @Override
            public void completed(IControlOperation iControlRequest) {
                getLogger().fine("Created user " + user.name);
                // The completion runs after the task, so the user it passes already carries the
                // encrypted password set inside execute.
                completePost(request, user, state);
            }

            @Override
            public void failed(Exception ex, IControlOperation iControlRequest) {
                getLogger().warning("Failed to create user " + user.name);
                request.fail(ex);
            }
        });

        IControlRequestSender.sendRequest(operation, task);
    }

    @Override
    public void onPut(RestOperation request) {
        List<RestOperation.ParsedCollectionEntry> entries = request.getParsedCollectionEntries();
        if (entries == null || entries.size() != 1) {
            request.fail(new RestWorkerUriNotFoundException("Unable to determine user name"));
            return;
        }

        final String username = entries.get(0).entryKey;
        final UsersWorkerState user = request.getTypedBody(UsersWorkerState.class);
        // The body name must match the URI entry, so a PUT to /alice with name "bob" fails rather
        // than renaming a user.
        if (!username.equals(user.name)) {
            request.fail(new IOException("User's name cannot be changed via PUT."));
            return;
        }

        // The display name of root cannot be changed.
        if (user.name.equals("root") && !user.displayName.equals("root")) {
            String errMsg = String.format("Cannot change display name for %s.", "root");
            request.fail(new IllegalArgumentException(errMsg));
            return;
        }
        
        // Unlike POST, a PUT may leave both password fields empty; then only the display name
        // changes. Setting both is still rejected.
        if (user.password != null && user.encryptedPassword != null) {
            request.fail(new IllegalArgumentException("password and encryptedPassword"));
            return;
        }

        // UPDATE_FULL_NAME is always the first step; the password step runs only if it succeeds.
        updateUserTask(UpdateUserSteps.UPDATE_FULL_NAME, user, request);
    }

    /**
     * Runs one step of a PUT as an iControl task and chains the next step from its success
     * handler. Any step failure fails the request, and steps already done are not rolled back.
     */
    private void updateUserTask(final UpdateUserSteps step, final UsersWorkerState user,
            final RestOperation request) {
        switch (step) {
        case UPDATE_FULL_NAME: {
            IControlTask updateDisplayNameTask = new IControlTask() {
                @Override
                public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                    String[] userNames = { user.name };
                    String[] fullNames = { user.displayName };
                    interfaces.getManagementUserManagement().set_fullname(userNames, fullNames);
                    interfaces.getSystemConfigSync().save_configuration(CONFIG_FILE_NAME,
                            SystemConfigSyncSaveMode.SAVE_HIGH_LEVEL_CONFIG);
                }
            };

            IControlUserPassOperation updateDisplayNameOperation = IControlUserPassOperation.create(getServer(),
                    "localhost", ADMIN, NONE_PASSWORD);
            updateDisplayNameOperation.setCompletion(new IControlCompletion() {
                @Override
                public void completed(IControlOperation iControlRequest) {
                    getLogger().fineFmt("Updated user %s's display name to %s", user.name, user.displayName);
                    // The display name is already saved in MCP when this runs, so a later password
                    // failure still leaves the new name in place.
                    updateUserTask(UpdateUserSteps.UPDATE_PASSWORD, user, request);
                }

                @Override
                public void failed(Exception ex, IControlOperation iControlRequest) {
                    request.fail(ex);
                }
            });

            IControlRequestSender.sendRequest(updateDisplayNameOperation, updateDisplayNameTask);
            break;
        }
        case UPDATE_PASSWORD: {
            // With no password given, the PUT completes straight away without a second iControl
            // call.
            if (user.password == null && user.encryptedPassword == null) {
                completePut(request, user, this.state);
                break;
            }
            
            IControlTask updatePasswordTask = new IControlTask() {
                @Override
                public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                    String[] userNames = { user.name };
                    ManagementUserManagementPasswordInfo passwordInfo = new ManagementUserManagementPasswordInfo();
                    
                    // encryptedPassword takes precedence; onPut has already rejected bodies that
                    // set both fields.
                    if (user.encryptedPassword != null) {
                        passwordInfo.setIs_encrypted(true);
                        passwordInfo.setPassword(user.encryptedPassword);
                    } else {
                        passwordInfo.setIs_encrypted(false);
                        passwordInfo.setPassword(user.password);
                    }
                    
                    ManagementUserManagementPasswordInfo[] passwordInfos = { 
                            passwordInfo
                    };
                    interfaces.getManagementUserManagement().change_password_2(userNames, passwordInfos);
                    interfaces.getSystemConfigSync().save_configuration(CONFIG_FILE_NAME,
                            SystemConfigSyncSaveMode.SAVE_HIGH_LEVEL_CONFIG);
                    
                    // Password was provided unencrypted, now we re-fetch the encrypted password to update
                    // the state in the PUT.
                    if (user.encryptedPassword == null && user.password != null) {
                        // As in onPost, the plain password is swapped for MCP's encrypted form, so
                        // completePut stores only the hash.
                        String[] results = interfaces.getManagementUserManagement().get_encrypted_password(userNames);
                        user.password = null;
                        user.encryptedPassword = results[0];
                    }
                }
            };

            IControlUserPassOperation changePasswordOperation = IControlUserPassOperation.create(getServer(),
                    "localhost", ADMIN, NONE_PASSWORD);
            changePasswordOperation.setCompletion(new IControlCompletion() {
                @Override
                public void completed(IControlOperation iControlRequest) {
                    getLogger().fineFmt("Changed password for user %s", user.name);
                    completePut(request, user, state);
                }

                @Override
                public void failed(Exception ex, IControlOperation iControlRequest) {
                    request.fail(ex);
                }
            });

            IControlRequestSender.sendRequest(changePasswordOperation, updatePasswordTask);
            break;
        }
        }
    }

    /**
     * Advances the poll cycle. Every completion in the cycle calls this on both success and
     * failure, so a failed step moves on instead of stopping the polling.
     */
    private void nextSyncStep() {
        switch (currentSyncStep) {
        // IDLE is set only by pollMcp, so this branch opens a cycle.
        case IDLE:
            getLogger().finest("Syncing users from MCP.");
            syncUsers();
            break;
        case SYNC_USERS:
            getLogger().finest("Syncing admins from MCP.");
            syncAdmins();
            break;
        // After the admins step the cycle closes by scheduling a new one REFRESH_TIME_MILLISECONDS
        // later.
        case SYNC_ADMINS:
            getLogger().finest("Schedule syncing users/admins from MCP.");
            pollMcp();
            break;
        default:
            // don't expect this state, let it be
            break;
        }
    }

    private synchronized void syncUsers() {
        // The step is set before the GET, so any later nextSyncStep call from this step goes to
        // syncAdmins.
        this.currentSyncStep = SyncMcpSteps.SYNC_USERS;

        RestRequestCompletion getUsersFromUserWorker = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // The fetched collection, including its generation, is merged with MCP data and
                // may be written back by updateRestUsers.
                UsersCollectionState usersCollectionState = request.getTypedBody(UsersCollectionState.class);
                updateUsersFromIControl(usersCollectionState);
            }

            @Override
            public void failed(Exception ex, RestOperation request) {
                getLogger().warningFmt("Failed to get %s: %s", request.getUri(),
                        RestHelper.throwableStackToString(ex));
                // If the users collection cannot be read, MCP is not queried, and the cycle moves
                // on to the admins step.
                nextSyncStep();
            }
        };

        RestOperation getUsers = RestOperation.create()
                .setUri(this.USERS_WORKER_URI)
                .setCompletion(getUsersFromUserWorker);
        sendGet(getUsers);
    }

    /*
     * Update the internal users collection with the provided MCP data. It will also add any newly
     * created users and remove any deleted users.
     */
    private void updateUsersFromIControl(final UsersCollectionState collectionState) {

        // Indexes REST users by name so that each MCP user can be matched to an entry. The map
        // holds the same objects as collectionState.items, so edits through it change the
        // collection written back.
        final HashMap<String, UsersWorkerState> usersInRest = new HashMap<String, UsersWorkerState>();
        for (UsersWorkerState user : collectionState.items) {
            usersInRest.put(user.name, user);
        }

        IControlTask task = new IControlTask() {
            @Override
            public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                try {
                    boolean hasChange = false;
                    // Failures inside execute are caught and logged here and still advance the
                    // cycle, so the empty completed handler below has nothing to do.
                    ManagementUserManagementUserID[] userIDs = interfaces.getManagementUserManagement().get_list();

                    String[] userNames = new String[userIDs.length];
                    for (int idx = 0; idx < userIDs.length; ++idx) {
                        userNames[idx] = userIDs[idx].getName();
                    }

                    // Encrypted passwords come back in the same order as userNames, so index idx
                    // in both arrays refers to the same user.
                    String[] encryptedPasswords = interfaces.getManagementUserManagement().get_encrypted_password(
                            userNames);

                    HashSet<String> usersInMcp = new HashSet<String>();
                    for (int idx = 0; idx < userIDs.length; ++idx) {
                        ManagementUserManagementUserID mcpUser = userIDs[idx];
                        // root is never copied into the REST collection, and because it is left
                        // out of usersInMcp, a REST entry named root is removed by the loop below.
                        if (!mcpUser.getName().equals("root")) {
                            usersInMcp.add(mcpUser.getName());

                            UsersWorkerState user = usersInRest.get(mcpUser.getName());
                            if (user != null) {
                                // Existing users are updated only where the display name or
                                // encrypted password differs, and each difference sets hasChange.
                                if (!mcpUser.getFull_name().equals(user.displayName)) {
                                    hasChange = true;
                                    user.displayName = mcpUser.getFull_name();
                                }
                                if (!encryptedPasswords[idx].equals(user.encryptedPassword)) {
                                    hasChange = true;
                                    user.encryptedPassword = encryptedPasswords[idx];

                                }
                            } else {
                                // A user found in MCP but not in REST is appended with name,
                                // display name and encrypted password only.
                                hasChange = true;
                                user = new UsersWorkerState();
                                user.name = mcpUser.getName();
                                user.displayName = mcpUser.getFull_name();
                                user.encryptedPassword = encryptedPasswords[idx];
                                collectionState.items.add(user);
                            }
                        }
                    }

                    // Removes REST users that MCP no longer has. Example: REST {alice, bob} and
                    // MCP {root, alice, carol} give alice compared, carol added, bob removed, so
                    // the collection becomes {alice, carol}.
                    for (Iterator<UsersWorkerState> iter = collectionState.items.iterator(); iter.hasNext();) {
                        if (!usersInMcp.contains(iter.next().name)) {
                            hasChange = true;
                            iter.remove();
                        }
                    }

                    // The PUT is skipped when nothing differs, and the cycle goes straight to the
                    // admins step.
                    if (hasChange) {
                        updateRestUsers(collectionState);
                    } else {
                        nextSyncStep();
                    }
                } catch (Exception ex) {
                    getLogger().fineFmt("Failed to interpret iControl user data: %s",
                            RestHelper.throwableStackToString(ex));
                    nextSyncStep();
                }
            }
        };

        IControlUserPassOperation operation = IControlUserPassOperation.create(getServer(),
                "localhost", ADMIN, NONE_PASSWORD);
        operation.setCompletion(new IControlCompletion() {
            // Left empty on purpose: execute itself calls nextSyncStep on every path, and calling
            // it here too would skip a step.
            @Override
            public void completed(IControlOperation iControlRequest) {

            }

            @Override
            public void failed(Exception ex, IControlOperation iControlRequest) {
                // Covers failures outside execute, such as the iControl request itself failing,
                // and still advances the cycle.
                getLogger().fineFmt("Failed to query users via iControl: %s", RestHelper.throwableStackToString(ex));
                nextSyncStep();
            }
        });

        IControlRequestSender.sendRequest(operation, task);
    }

    private void updateRestUsers(UsersCollectionState collectionState) {

        RestRequestCompletion updateCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().fineFmt("Failed to update %s: %s", operation.getUri(),
                        RestHelper.throwableStackToString(ex));
                nextSyncStep();
            }

            @Override
            public void completed(RestOperation operation) {
                nextSyncStep();
            }
        };

        CollectionPutRequest<UsersWorkerState> putUsersState = new CollectionPutRequest<UsersWorkerState>();
        // The PUT carries the generation that was read, and with enforceCollectionLevelGeneration
        // set, a collection changed since the GET may cause the update to fail; that failure is
        // logged and the cycle moves on.
        putUsersState.enforceCollectionLevelGeneration = true;
        putUsersState.generation = collectionState.generation;
        putUsersState.items = collectionState.items;

        RestOperation updateUsers = RestOperation.create()
                .setUri(this.USERS_WORKER_URI)
                .setBody(putUsersState)
                .setCompletion(updateCompletion);
        sendPut(updateUsers);
    }

    /**
     * Resolves the Administrator role's user references to user names by GETting each one, then
     * makes those users the MCP administrators. It is also synchronized, so two notifications
     * cannot run this at the same time.
     */
    private synchronized void updateMcpWithUserRefs(Set<RestReference> userRefs) {
        if (userRefs == null) {
            return;
        }

        // Only references whose link contains the users worker path are resolved; any other
        // reference in the role is ignored here.
        HashSet<RestReference> userRefsToSync = new HashSet<RestReference>();
        for (RestReference userRef : userRefs) {
            if (userRef.link.toString().contains(WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH)) {
                userRefsToSync.add(userRef);
            }
        }

        final HashSet<String> users = new HashSet<String>();
        // The counter is sized to the filtered references, and completedAll runs once every GET
        // has either completed or failed.
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(userRefsToSync.size()) {
            @Override
            public void completed(RestOperation singleRequest) {
                UsersWorkerState user = singleRequest.getTypedBody(UsersWorkerState.class);
                // GET completions may run on different threads, so additions to the shared set are
                // guarded.
                synchronized (users) {
                    users.add(user.name);
                }
                completedPending();
            }

            @Override
            public void failed(Exception e, RestOperation singleRequest) {
                // A failed GET still counts toward completion, but that user is left out of the
                // set, so updateMcpAdmins treats it as a non-admin and demotes it to guest if it
                // is an administrator in MCP.
                completedPending();
                getLogger().fineFmt("Unable to GET %s", singleRequest.getUri());
            }

            @Override
            protected void completedAll() {
                updateMcpAdmins(users);
            }
        };

        for (RestReference userRef : userRefsToSync) {
            // Each link is turned into a local URI, so the GETs go to this server's users worker.
            RestOperation get = RestOperation.create()
                    .setUri(makeLocalUri(userRef.link))
                    .setCompletion(multiCompletion);
            sendGet(get);
        }
    }

    /*
     * Set the MCP user roles to match the given REST admins. The admin and root users are left
     * unchanged.
     */
    private void updateMcpAdmins(final Set<String> adminsInRest) {
        IControlTask task = new IControlTask() {
            @Override
            public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                try {
                    // root is dropped before roles are queried, and root and ADMIN are also
                    // skipped in the loop below, so their MCP roles are never changed.
                    HashSet<String> usersInMcp = new HashSet<String>();
                    ManagementUserManagementUserID[] userIDs = interfaces.getManagementUserManagement().get_list();
                    for (ManagementUserManagementUserID mcpUser : userIDs) {
                        if (!mcpUser.getName().equals("root")) {
                            usersInMcp.add(mcpUser.getName());
                        }
                    }

                    String[] userNames = new String[0];
                    userNames = usersInMcp.toArray(userNames);
                    // get_role returns roles in the same order as userNames; the loop is bounded
                    // by both lengths in case they differ.
                    ManagementUserManagementUserRole[] userRoles = interfaces.getManagementUserManagement().get_role(
                            userNames);

                    ArrayList<String> usersToUpdate = new ArrayList<String>();
                    ArrayList<ManagementUserManagementUserRole> rolesToUpdate = new ArrayList<ManagementUserManagementUserRole>();

                    for (int i = 0; i < userRoles.length && i < userNames.length; ++i) {
                        if (userNames[i].equals(ADMIN) || userNames[i].equals("root")) {
                            continue;
                        }
                        // Example: REST admins {alice} with MCP alice=guest, bob=administrator and
                        // admin=administrator give alice set to administrator, bob set to guest,
                        // and admin left alone.
                        if (adminsInRest.contains(userNames[i])
                                && !userRoles[i].equals(ManagementUserManagementUserRole.USER_ROLE_ADMINISTRATOR)) {
                            usersToUpdate.add(userNames[i]);
                            rolesToUpdate.add(ManagementUserManagementUserRole.USER_ROLE_ADMINISTRATOR);
                        } else if (!adminsInRest.contains(userNames[i])
                                && userRoles[i].equals(ManagementUserManagementUserRole.USER_ROLE_ADMINISTRATOR)) {
                            usersToUpdate.add(userNames[i]);
                            rolesToUpdate.add(ManagementUserManagementUserRole.USER_ROLE_GUEST);
                        }
                    }

                    String[] updateUsers = new String[0];
                    updateUsers = usersToUpdate.toArray(updateUsers);
                    ManagementUserManagementUserRole[] updateRoles = new ManagementUserManagementUserRole[0];
                    updateRoles = rolesToUpdate.toArray(updateRoles);
                    
                    // set_role is called, and the configuration saved, even when the arrays are
                    // empty because no role differs.
                    interfaces.getManagementUserManagement().set_role(updateUsers, updateRoles);
                    interfaces.getSystemConfigSync().save_configuration(CONFIG_FILE_NAME,
                            SystemConfigSyncSaveMode.SAVE_HIGH_LEVEL_CONFIG);
                } catch (Exception ex) {
                    // Errors are caught and logged inside execute, so the operation's failed
                    // handler below sees only failures outside the task.
                    getLogger().fineFmt("Failed to get users and roles using iControl: %s",
                            RestHelper.throwableStackToString(ex));
                }
            }
        };

        IControlUserPassOperation operation = IControlUserPassOperation.create(getServer(),
                "localhost", ADMIN, NONE_PASSWORD);
        operation.setCompletion(new IControlCompletion() {
            @Override
            public void completed(IControlOperation iControlRequest) {
                getLogger().finest("Successfully updated admin users via iControl.");
            }

            @Override
            public void failed(Exception ex, IControlOperation iControlRequest) {
                getLogger().warning("Failed to update MCP with REST admins via iControl.");
            }
        });

        IControlRequestSender.sendRequest(operation, task);
    }

    private void syncAdmins() {
        // The step is set before the GET, so the next nextSyncStep call closes the cycle through
        // pollMcp.
        this.currentSyncStep = SyncMcpSteps.SYNC_ADMINS;

        RestRequestCompletion getAdminRoleCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                RolesWorkerState rolesWorkerState = request.getTypedBody(RolesWorkerState.class);
                // The role state is handed on whole, so the PUT made later keeps its other fields
                // and changes only userReferences.
                compareToMcpAdmins(rolesWorkerState);
            }

            @Override
            public void failed(Exception ex, RestOperation request) {
                getLogger().warningFmt("Failed to get %s: %s", request.getUri(), RestHelper.throwableStackToString(ex));
                nextSyncStep();
            }
        };

        RestOperation getAdminRoles = RestOperation.create()
                .setUri(ADMIN_ROLE_URI)
                .setCompletion(getAdminRoleCompletion);
        sendGet(getAdminRoles);
    }

    /**
     * Copies the MCP administrators into the REST Administrator role, keeping any references that
     * are not user links, and writes the role only when the result differs. Every path ends in
     * nextSyncStep.
     */
    private void compareToMcpAdmins(final RolesWorkerState roleState) {
        IControlTask task = new IControlTask() {

            @Override
            public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                try {
                    HashSet<String> usersInMcp = new HashSet<String>();
                    ManagementUserManagementUserID[] userIDs = interfaces.getManagementUserManagement().get_list();
                    for (ManagementUserManagementUserID mcpUser : userIDs) {
                        if (!mcpUser.getName().equals("root")) {
                            usersInMcp.add(mcpUser.getName());
                        }
                    }

                    String[] userNames = new String[0];
                    userNames = usersInMcp.toArray(userNames);
                    ManagementUserManagementUserRole[] userRoles = interfaces.getManagementUserManagement().get_role(
                            userNames);

                    Set<RestReference> adminUserReferences = new HashSet<RestReference>();

                    // Each MCP administrator other than root becomes a reference built by
                    // makeUserReference, so it can be compared with the role's stored references.
                    for (int i = 0; i < userRoles.length && i < userNames.length; ++i) {
                        if (userRoles[i].equals(ManagementUserManagementUserRole.USER_ROLE_ADMINISTRATOR)) {
                            adminUserReferences.add(makeUserReference(userNames[i]));
                        }
                    }

                    // The first check skips the PUT when the role already holds exactly the MCP
                    // administrators, with no other references.
                    if (adminUserReferences.equals(roleState.userReferences)) {
                        nextSyncStep();
                        return;
                    }

                    // Starts from the role's references that are not user links, since MCP knows
                    // nothing about them and they must survive, then adds the MCP administrators.
                    Set<RestReference> finalRestAdmins = new HashSet<RestReference>();

                    if (roleState.userReferences != null) {
                        for (RestReference userReference : roleState.userReferences) {
                            if (userReference.link.toString().contains(WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH)) {
                                continue;
                            }
                            finalRestAdmins.add(userReference);
                        }
                    }

                    // Example: stored {users/alice, other/x} and MCP admins {bob} give {other/x,
                    // users/bob}. REST users who are not administrators in MCP drop out of the
                    // role.
                    finalRestAdmins.addAll(adminUserReferences);

                    // This check catches a role that holds extra non-user references but already
                    // has the right user set, so no PUT is needed.
                    if (finalRestAdmins.equals(roleState.userReferences)) {
                        nextSyncStep();
                        return;
                    }

                    RestRequestCompletion updateAdminsCompletion = new RestRequestCompletion() {
                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            getLogger().fineFmt("Failed to update %s: %s", operation.getUri(),
                                    RestHelper.throwableStackToString(ex));
                            nextSyncStep();
                        }

                        @Override
                        public void completed(RestOperation operation) {
                            getLogger().finest("Successfully synced admins from MCP.");
                            nextSyncStep();
                        }
                    };

                    // The fetched role state is changed in place and sent back as the PUT body.
                    roleState.userReferences = finalRestAdmins;

                    RestOperation updateAdmins = RestOperation.create()
                            .setUri(ADMIN_ROLE_URI)
                            .setBody(roleState)
                            .setCompletion(updateAdminsCompletion);
                    sendPut(updateAdmins);
                } catch (Exception ex) {
                    getLogger().fineFmt("Failed to interpret iControl admin data: %s",
                            RestHelper.throwableStackToString(ex));
                    nextSyncStep();
                }
            }
        };

        IControlUserPassOperation operation = IControlUserPassOperation.create(getServer(),
                "localhost", ADMIN, NONE_PASSWORD);
        // As in updateUsersFromIControl, execute advances the cycle itself, so the success handler
        // stays empty.
        operation.setCompletion(new IControlCompletion() {
            @Override
            public void completed(IControlOperation iControlRequest) {

            }

            @Override
            public void failed(Exception ex, IControlOperation iControlRequest) {
                getLogger().fineFmt("Failed to query admins via iControl: %s", RestHelper.throwableStackToString(ex));
                nextSyncStep();
            }
        });

        IControlRequestSender.sendRequest(operation, task);
    }

    /**
     * Builds the public users worker URI for one name, in the same form as the references stored
     * in the Administrator role, so the two sets can be compared with equals.
     */
    private RestReference makeUserReference(String username) throws URISyntaxException {
        return new RestReference(RestHelper.makePublicUri(new URI(RestHelper.buildUriPath(
				WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH, username))));
    }
}
