/*
 * Builds and tears down the helper workers of one provider item: a login worker, a users worker
 * and an optional user-groups worker. Each worker lives at a URI made from the provider collection
 * URI, the item id and a fixed suffix. makeHelpers creates the workers and gives them their URIs,
 * and startWorkers registers them on the server and reports once all of them are available.
 * destroyHelpers rebuilds the same URIs, deletes the users and user-groups state, and then
 * unregisters all three workers. Because of this, the collection URI and item id given to
 * destroyHelpers must match the ones used in makeHelpers.
 */
package com.f5.rest.workers.authn.providers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ProviderHelper {

    public static final String USERS_SUFFIX = "users";
    public static final String LOGIN_SUFFIX = "login"; 
    public static final String USER_GROUPS_SUFFIX = "user-groups"; 
    
    /**
     * Registers each worker under its own URI path. It then reports through the completion once an
     * availability monitor sees every registered URI as available.
     */
    public static void startWorkers(RestWorker parentWorker, List<RestWorker> workers, final CompletionHandler<Void> completion) {
        if (workers == null || workers.isEmpty()) {
            throw new IllegalArgumentException("workers may not be null or emtpy");
        } else if (completion == null) {
            throw new IllegalArgumentException("completion may not be null");
        }
        
        List<URI> uris = new ArrayList<URI>();
        
        for (RestWorker subCollection : workers) {
            try {
                // If any registration throws, the completion fails with that exception and the
                // method returns. Workers registered earlier in the loop stay registered, and no
                // monitor is started.
                parentWorker.getServer().registerWorker(subCollection.getUri().getPath(), subCollection);
            } catch (Exception e) {
                completion.failed(e, null);
                return;
            }
            
            // The monitor checks local URIs built from the same paths the workers were registered
            // under.
            uris.add(RestHelper.buildLocalUriSafe(parentWorker.getServer(), subCollection.getUri().getPath()));
        }

        // The caller's completion is set as the all-available completion, so it runs only after
        // every URI in the list is up.
        RestAvailabilityMonitor monitor = parentWorker.createAvailabilityMonitor()
                .setAllAvailableCompletion(completion)
                .addResources(uris);
        monitor.start();
    }

    /**
     * Returns the new workers in a fixed order: login first, then users, then user-groups, which
     * is added only when its class is not null. Each class is created through its no-argument
     * constructor, and a failure there is thrown as IllegalAccessException or
     * InstantiationException. With item id "abc", the login worker's URI is built from the parent
     * URI, "abc" and "login".
     */
    public static List<RestWorker> makeHelpers(RestWorker parentWorker, String itemId, 
            Class<? extends RestWorker> loginWorkerClass, 
            Class<? extends RestWorker> usersWorkerClass,
            Class<? extends RestWorker> usersGroupsWorkerClass) 
                    throws IllegalAccessException, InstantiationException 
    {
        List<RestWorker> helpers = new ArrayList<RestWorker>();

        RestWorker loginWorker = loginWorkerClass.newInstance();
        loginWorker.setUri(ProviderHelper.makeLoginUri(parentWorker.getUri(), itemId));
        helpers.add(loginWorker);

        RestWorker usersWorker = usersWorkerClass.newInstance();
        usersWorker.setUri(ProviderHelper.makeUsersUri(parentWorker.getUri(), itemId));
        helpers.add(usersWorker);

        if (usersGroupsWorkerClass != null) {
            RestWorker usersGroupsWorker = usersGroupsWorkerClass.newInstance();
            usersGroupsWorker.setUri(ProviderHelper.makeUsersGroupsUri(parentWorker.getUri(), itemId));
            helpers.add(usersGroupsWorker);
        }
        
        return helpers;
    }
    
    /**
     * Only the login URI is never sent a delete; it is just unregistered with the others.
     */
    public static void destroyHelpers(final RestServer server, final URI collectionUri, String itemId) {
        final URI loginWorkerUri = ProviderHelper.makeLoginUri(collectionUri, itemId);
        final URI userWorkerUri = ProviderHelper.makeUsersUri(collectionUri, itemId);
        final URI groupsWorkerUri = ProviderHelper.makeUsersGroupsUri(collectionUri, itemId);
        
        // The count 2 must equal the number of deletes sent below. completedAll runs after both of
        // them finish and then unregisters the login, users and user-groups paths.
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(2) {
            @Override
            protected void completedAll() {
                server.unRegisterWorker(loginWorkerUri.getPath());
                server.unRegisterWorker(userWorkerUri.getPath());
                server.unRegisterWorker(groupsWorkerUri.getPath());
            }
        };
        
        // Delete the users and user-groups state; the workers are unregistered once both deletes finish
        RestOperation delete = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(userWorkerUri, Integer.valueOf(server.getPort())))
                .setCompletion(multiCompletion);
        RestRequestSender.sendDelete(delete);
                
        RestOperation groupsDelete = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(groupsWorkerUri, Integer.valueOf(server.getPort())))
                .setCompletion(multiCompletion);
        RestRequestSender.sendDelete(groupsDelete);
    }
    
    /**
     * Shared by makeHelpers and destroyHelpers, so both of them build exactly the same login path
     * for an item.
     */
    public static URI makeLoginUri(URI collectionUri, String itemId) {
        return RestHelper.extendUriSafe(collectionUri, itemId, LOGIN_SUFFIX);
    }
    
    public static URI makeUsersUri(URI collectionUri, String itemId) {
        return RestHelper.extendUriSafe(collectionUri, itemId, USERS_SUFFIX);
    }
    
    public static URI makeUsersGroupsUri(URI collectionUri, String itemId) {
        return RestHelper.extendUriSafe(collectionUri, itemId, USER_GROUPS_SUFFIX);
    }
}
