/*
 * Stores a collection of users and mirrors it into AuthzHelper's group resolver. On start, every
 * stored user is registered. Each POST is persisted by the base class, and the posted user is
 * registered in onPostCompleted. Each DELETE is persisted the same way, and the user is
 * unregistered in onDeleteCompleted. Each onXxxCompleted callback must call request.complete()
 * itself, or the request is never answered.
 */
package com.f5.rest.workers.authn.providers;

import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.authz.AuthzHelper;
import com.f5.rest.workers.authz.UsersState;

public class AuthProviderUserCollectionWorker<T extends UsersState, V extends CollectionState<T>> extends RestCollectionWorker<T, V> {

    public AuthProviderUserCollectionWorker(Class<T> itemClass, Class<V> collectionClass) {
        super(itemClass, collectionClass);
    }
    
    @Override
    public void onStart(RestServer server) throws Exception {
        // Full state is asked for so that onStartCompleted receives every stored item and can
        // register all of them.
        setFullStateRequiredOnStart(true);       
        completeStart(collectionClass);
    }
    
    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        @SuppressWarnings("unchecked")
        V collectionState = (V) state;
        
        // With an empty items list nothing is registered, and start simply goes on.
        for( T user : collectionState.items) {
            AuthzHelper.registerUserWithGroupResolver(user);
        }
        // The users are registered before the base class's start completion runs.
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
    }

    @Override
    public void onPost(RestOperation request) {
        completePost(request);
    }
    
    @Override
    public void onPostCompleted(RestOperation request) {
        // The user comes from the request body, so the body must carry the user's fields for the
        // resolver to match it.
        UsersState user = request.getTypedBody(UsersState.class);
        
        AuthzHelper.registerUserWithGroupResolver(user);
        
        request.complete();
    }

    @Override
    public void onDelete(RestOperation request) {
        completeDelete(request);
    }
    
    @Override
    public void onDeleteCompleted(RestOperation request) {
        // The body is read as the deleted user; the resolver is updated from whatever user that
        // body holds.
        UsersState user = request.getTypedBody(UsersState.class);
        AuthzHelper.unregisterUserWithGroupResolver(user);
        
        request.complete();
    }
}
