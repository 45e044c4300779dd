/*
 * Defines the roles that the iControl REST roles creator makes sure exist. Each constant builds
 * its RolesWorkerState in the constructor. That state has a fixed name, one RoleResource for every
 * REST method on every URI mask under the listed trees, and a property map marking the role for
 * infrastructure use only.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public enum IControlRoleType {

    /**
     * iControl REST API role. It allows every REST method on the common /mgmt/tm URI trees
     * listed below, down to DEPTH levels.
     */
    iControlRestApiAccessRole;

    public static final String ICONTROL_ROLE_NAME = "iControl_REST_API_User";
    /**
     * Number of masks per tree: the tree root plus nine deeper wildcard levels.
     */
    private static final int DEPTH = 10;

    /**
     * concreteRole is already set here, because field initializers run before the constructor body
     * whatever their position in the source.
     */
    private IControlRoleType() {

        // This is the list of all available iControl REST methods
        final RestOperation.RestMethod[] ALL_REST_METHODS = RestOperation.RestMethod.values();

        // 19 trees of DEPTH masks each give 190 masks.
        final String[] COMMON_URI_SET = combine(
                createURIs(RestHelper.normalizeUriPath("actions")),
                createURIs(RestHelper.normalizeUriPath("analytics")),
                createURIs(RestHelper.normalizeUriPath("apm")),
                createURIs(RestHelper.normalizeUriPath("asm")),
                createURIs(RestHelper.normalizeUriPath("auth")),
                createURIs(RestHelper.normalizeUriPath("cli")),
                createURIs(RestHelper.normalizeUriPath("cm")),
                createURIs(RestHelper.normalizeUriPath("gtm")),
                createURIs(RestHelper.normalizeUriPath("ilx")),
                createURIs(RestHelper.normalizeUriPath("ltm")),
                createURIs(RestHelper.normalizeUriPath("net")),
                createURIs(RestHelper.normalizeUriPath("pem")),
                createURIs(RestHelper.normalizeUriPath("security")),
                createURIs(RestHelper.normalizeUriPath("sys")),
                createURIs(RestHelper.normalizeUriPath("transaction")),
                createURIs(RestHelper.normalizeUriPath("util")),
                createURIs(RestHelper.normalizeUriPath("vcmp")),
                createURIs(RestHelper.normalizeUriPath("wam")),
                createURIs(RestHelper.normalizeUriPath("wom")));

        Set<RoleResource> roleResources = new HashSet<RoleResource>();

        this.concreteRole.name = ICONTROL_ROLE_NAME;

        // Each mask pairs with every REST method, so up to 190 times the number of RestMethod
        // values are added; RoleResource equality decides whether any merge in the set.
        for (String uriString : COMMON_URI_SET) {
            for (RestOperation.RestMethod method : ALL_REST_METHODS) {
                RoleResource roleResource = new RoleResource();
                roleResource.resourceMask = uriString;
                roleResource.restMethod = method;
                roleResources.add(roleResource);
            }
        }

        this.concreteRole.resources = roleResources;

        this.concreteRole.properties = new HashMap<String, Object>();
        // This is the flag the creator worker checks before deciding whether to update an existing
        // role.
        this.concreteRole.properties.put("isInfrastructureUseOnly", true);
    }

    // Do not initialize with a null role object.
    protected RolesWorkerState concreteRole = new RolesWorkerState();

    /**
     * Two passes: first sum the lengths to size the result, then copy each array at a running
     * offset. Example: two arrays of 10 give a 20-slot result, with the second copied from index
     * 10.
     */
    private String[] combine(String[]... uris) {
        int size = 0;
        for (String[] item : uris) {
            size += item.length;
        }
        String[] result = new String[size];
        size = 0;
        for (String[] item : uris) {
            System.arraycopy(item, 0, result, size, item.length);
            size += item.length;
        }
        return result;
    }

    /**
     * Creates an array of DEPTH with one entry per level going down in uri.
     */
    private String[] createURIs(String prefix) {

        final String COMMON_PREFIX = RestHelper.normalizeUriPath("/mgmt/tm/");

        String[] result = new String[DEPTH];
        result[0] = COMMON_PREFIX + prefix;
        for (int i = 1; i < DEPTH; i++) {
            result[i] = result[i - 1] + "/*";
        }
        return result;
    }
}
