// Stand-in for the device SOAP API's permission bean: a role within a partition.
package iControl;

/**
 * Has no all-field constructor or equals, unlike the library's bean.
 */
public class ManagementUserManagementUserPermission {
    private ManagementUserManagementUserRole role;
    private String partition;

    public ManagementUserManagementUserRole getRole() {
        return role;
    }

    public void setRole(ManagementUserManagementUserRole role) {
        this.role = role;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }
}
