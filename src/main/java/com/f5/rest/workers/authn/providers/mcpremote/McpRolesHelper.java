/*
 * Static lookup data for a fixed set of sixteen roles. Each role has a lowercase hyphenated name,
 * a display name and a numeric string ID, and the static initializer fills two maps from those
 * constants when the class loads. properNameMap turns a display name into a role name,
 * fromRoleIdToString turns an ID into a role name through the private idToNameMap, and
 * mcpRoleNames lists every role name. No method in this class changes the maps after loading, so
 * lookups depend only on the constant values below.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import java.util.HashMap;
import java.util.Map;

public class McpRolesHelper {
    /**
     * These role names are the values both maps return and the entries of mcpRoleNames, so
     * changing one changes what every lookup yields.
     */
    public static final String ROLE_NAME_ACCELERATION_POLICY_EDITOR = "acceleration-policy-editor";
    public static final String ROLE_NAME_ADMIN = "admin";
    public static final String ROLE_NAME_APPLICATION_EDITOR = "application-editor";
    public static final String ROLE_NAME_AUDITOR = "auditor";
    public static final String ROLE_NAME_CERTIFICATE_MANAGER = "certificate-manager";
    public static final String ROLE_NAME_FIREWALL_MANAGER = "firewall-manager";
    public static final String ROLE_NAME_FRAUD_PROTECTION_MANAGER = "fraud-protection-manager";
    public static final String ROLE_NAME_GUEST = "guest";
    public static final String ROLE_NAME_IRULE_MANAGER = "irule-manager";
    public static final String ROLE_NAME_MANAGER = "manager";
    public static final String ROLE_NAME_NO_ACCESS = "no-access";
    public static final String ROLE_NAME_OPERATOR = "operator";
    public static final String ROLE_NAME_USER_MANAGER = "user-manager";
    public static final String ROLE_NAME_RESOURCE_ADMIN = "resource-admin";
    public static final String ROLE_WEB_APPLICATION_SECURITY_ADMINISTRATOR = "web-application-security-administrator";
    public static final String ROLE_WEB_APPLICATION_SECURITY_EDITOR = "web-application-security-editor";

    /**
     * Display names are the keys of properNameMap; matching is exact and case-sensitive, so
     * "administrator" finds nothing while "Administrator" finds "admin".
     */
    public static final String PROPER_NAME_ACCELERATION_POLICY_EDITOR = "Acceleration Policy Editor";
    public static final String PROPER_NAME_ADMIN = "Administrator";
    public static final String PROPER_NAME_APPLICATION_EDITOR = "Application Editor";
    public static final String PROPER_NAME_AUDITOR = "Auditor";
    public static final String PROPER_NAME_CERTIFICATE_MANAGER = "Certificate Manager";
    public static final String PROPER_NAME_FIREWALL_MANAGER = "Firewall Manager";
    public static final String PROPER_NAME_FRAUD_PROTECTION_MANAGER = "Fraud Protection Manager";
    public static final String PROPER_NAME_GUEST = "Guest";
    public static final String PROPER_NAME_IRULE_MANAGER = "iRule Manager";
    public static final String PROPER_NAME_MANAGER = "Manager";
    public static final String PROPER_NAME_NO_ACCESS = "No Role Assigned";
    public static final String PROPER_NAME_OPERATOR = "Operator";
    public static final String PROPER_NAME_USER_MANAGER = "User Manager";
    public static final String PROPER_NAME_RESOURCE_ADMIN = "Resource Administrator";
    public static final String PROPER_NAME_WEB_APPLICATION_SECURITY_ADMINISTRATOR = "Web Application Security Administrator";
    public static final String PROPER_NAME_WEB_APPLICATION_SECURITY_EDITOR = "Web Application Security Editor";
    /**
     * PROPER_NAME_EDITOR is never put into properNameMap, so looking up "Editor" there returns
     * null.
     */
    public static final String PROPER_NAME_EDITOR = "Editor";

    /**
     * IDs are kept as strings and used as keys of idToNameMap, so lookups must pass the exact
     * text: "80" finds "auditor", but "080" finds nothing. Every ID here is distinct, so each of
     * the sixteen puts adds its own entry.
     */
    public static final String ID_ACCELERATION_POLICY_EDITOR = "850";
    public static final String ID_ADMIN = "0";
    public static final String ID_APPLICATION_EDITOR = "300";
    public static final String ID_AUDITOR = "80";
    public static final String ID_CERTIFICATE_MANAGER = "500";
    public static final String ID_FIREWALL_MANAGER = "450";
    public static final String ID_FRAUD_PROTECTION_MANAGER = "480";
    public static final String ID_GUEST = "700";
    public static final String ID_IRULE_MANAGER = "510";
    public static final String ID_MANAGER = "100";
    public static final String ID_NO_ACCESS = "900";
    public static final String ID_OPERATOR = "400";
    public static final String ID_USER_MANAGER = "40";
    public static final String ID_RESOURCE_ADMIN = "20";
    public static final String ID_WEB_APPLICATION_SECURITY_ADMINISTRATOR = "800";
    public static final String ID_WEB_APPLICATION_SECURITY_EDITOR = "810";

    /**
     * Filled only by the static block below; every display-name constant except PROPER_NAME_EDITOR
     * is a key mapped to its role name.
     */
    public static final Map<String, String> properNameMap = new HashMap<String, String>();
    /**
     * Private, so code outside the class reads it only through fromRoleIdToString.
     */
    private static final Map<String, String> idToNameMap = new HashMap<String, String>();

    static {
        // Static field initializers and static blocks run in source order, so both maps must be
        // declared above this block; moving their declarations below it would make these puts hit
        // null fields at class load. A later put with an existing key would silently replace the
        // earlier value.
        McpRolesHelper.properNameMap.put(PROPER_NAME_ACCELERATION_POLICY_EDITOR,
                ROLE_NAME_ACCELERATION_POLICY_EDITOR);
        McpRolesHelper.properNameMap.put(PROPER_NAME_ADMIN, ROLE_NAME_ADMIN);
        McpRolesHelper.properNameMap.put(PROPER_NAME_APPLICATION_EDITOR, ROLE_NAME_APPLICATION_EDITOR);
        McpRolesHelper.properNameMap.put(PROPER_NAME_AUDITOR, ROLE_NAME_AUDITOR);
        McpRolesHelper.properNameMap.put(PROPER_NAME_CERTIFICATE_MANAGER, ROLE_NAME_CERTIFICATE_MANAGER);
        McpRolesHelper.properNameMap.put(PROPER_NAME_FIREWALL_MANAGER, ROLE_NAME_FIREWALL_MANAGER);
        McpRolesHelper.properNameMap.put(PROPER_NAME_FRAUD_PROTECTION_MANAGER, ROLE_NAME_FRAUD_PROTECTION_MANAGER);
        McpRolesHelper.properNameMap.put(PROPER_NAME_GUEST, ROLE_NAME_GUEST);
        McpRolesHelper.properNameMap.put(PROPER_NAME_IRULE_MANAGER, ROLE_NAME_IRULE_MANAGER);
        McpRolesHelper.properNameMap.put(PROPER_NAME_MANAGER, ROLE_NAME_MANAGER);
        McpRolesHelper.properNameMap.put(PROPER_NAME_NO_ACCESS, ROLE_NAME_NO_ACCESS);
        McpRolesHelper.properNameMap.put(PROPER_NAME_OPERATOR, ROLE_NAME_OPERATOR);
        McpRolesHelper.properNameMap.put(PROPER_NAME_USER_MANAGER, ROLE_NAME_USER_MANAGER);
        McpRolesHelper.properNameMap.put(PROPER_NAME_RESOURCE_ADMIN, ROLE_NAME_RESOURCE_ADMIN);
        McpRolesHelper.properNameMap.put(PROPER_NAME_WEB_APPLICATION_SECURITY_ADMINISTRATOR,
                ROLE_WEB_APPLICATION_SECURITY_ADMINISTRATOR);
        McpRolesHelper.properNameMap.put(PROPER_NAME_WEB_APPLICATION_SECURITY_EDITOR,
                ROLE_WEB_APPLICATION_SECURITY_EDITOR);

        // The same sixteen roles keyed by ID; adding a role means adding its constants here, in
        // properNameMap and in mcpRoleNames.
        McpRolesHelper.idToNameMap.put(ID_ACCELERATION_POLICY_EDITOR, ROLE_NAME_ACCELERATION_POLICY_EDITOR);
        McpRolesHelper.idToNameMap.put(ID_ADMIN, ROLE_NAME_ADMIN);
        McpRolesHelper.idToNameMap.put(ID_APPLICATION_EDITOR, ROLE_NAME_APPLICATION_EDITOR);
        McpRolesHelper.idToNameMap.put(ID_AUDITOR, ROLE_NAME_AUDITOR);
        McpRolesHelper.idToNameMap.put(ID_CERTIFICATE_MANAGER, ROLE_NAME_CERTIFICATE_MANAGER);
        McpRolesHelper.idToNameMap.put(ID_FIREWALL_MANAGER, ROLE_NAME_FIREWALL_MANAGER);
        McpRolesHelper.idToNameMap.put(ID_FRAUD_PROTECTION_MANAGER, ROLE_NAME_FRAUD_PROTECTION_MANAGER);
        McpRolesHelper.idToNameMap.put(ID_GUEST, ROLE_NAME_GUEST);
        McpRolesHelper.idToNameMap.put(ID_IRULE_MANAGER, ROLE_NAME_IRULE_MANAGER);
        McpRolesHelper.idToNameMap.put(ID_MANAGER, ROLE_NAME_MANAGER);
        McpRolesHelper.idToNameMap.put(ID_NO_ACCESS, ROLE_NAME_NO_ACCESS);
        McpRolesHelper.idToNameMap.put(ID_OPERATOR, ROLE_NAME_OPERATOR);
        McpRolesHelper.idToNameMap.put(ID_USER_MANAGER, ROLE_NAME_USER_MANAGER);
        McpRolesHelper.idToNameMap.put(ID_RESOURCE_ADMIN, ROLE_NAME_RESOURCE_ADMIN);
        McpRolesHelper.idToNameMap.put(ID_WEB_APPLICATION_SECURITY_ADMINISTRATOR,
                ROLE_WEB_APPLICATION_SECURITY_ADMINISTRATOR);
        McpRolesHelper.idToNameMap.put(ID_WEB_APPLICATION_SECURITY_EDITOR, ROLE_WEB_APPLICATION_SECURITY_EDITOR);
    }

    /**
     * Holds all sixteen role names, with admin first and the rest in alphabetical order.
     */
    public static final String[] mcpRoleNames = new String[] { ROLE_NAME_ADMIN, ROLE_NAME_ACCELERATION_POLICY_EDITOR,
            ROLE_NAME_APPLICATION_EDITOR, ROLE_NAME_AUDITOR, ROLE_NAME_CERTIFICATE_MANAGER,
            ROLE_NAME_FIREWALL_MANAGER, ROLE_NAME_FRAUD_PROTECTION_MANAGER, ROLE_NAME_GUEST, ROLE_NAME_IRULE_MANAGER,
            ROLE_NAME_MANAGER, ROLE_NAME_NO_ACCESS, ROLE_NAME_OPERATOR, ROLE_NAME_RESOURCE_ADMIN,
            ROLE_NAME_USER_MANAGER, ROLE_WEB_APPLICATION_SECURITY_ADMINISTRATOR, ROLE_WEB_APPLICATION_SECURITY_EDITOR };

    /**
     * Plain HashMap lookup: "510" gives "irule-manager", while an unknown ID such as "999", or
     * null, gives null rather than throwing, so callers must handle a null result.
     */
    public static String fromRoleIdToString(String roleId) {
        return McpRolesHelper.idToNameMap.get(roleId);
    }
}
