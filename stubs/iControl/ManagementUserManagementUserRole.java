// Stand-in for the device SOAP API's user role enumeration (the roles the callers use).
package iControl;

/**
 * Lists only two of the library's roles.
 */
public enum ManagementUserManagementUserRole {
    USER_ROLE_ADMINISTRATOR,
    USER_ROLE_GUEST
}
