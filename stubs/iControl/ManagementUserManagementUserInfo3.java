// Stand-in for the device SOAP API's bean describing a user to create.
package iControl;

/**
 * Has no all-field constructor, equals or hashCode, unlike the library's generated bean.
 */
public class ManagementUserManagementUserInfo3 {
    private ManagementUserManagementUserID user;
    private ManagementUserManagementPasswordInfo password;
    private ManagementUserManagementUserPermission[] permissions;
    private String login_shell;

    public ManagementUserManagementUserID getUser() {
        return user;
    }

    public void setUser(ManagementUserManagementUserID user) {
        this.user = user;
    }

    public ManagementUserManagementPasswordInfo getPassword() {
        return password;
    }

    public void setPassword(ManagementUserManagementPasswordInfo password) {
        this.password = password;
    }

    public ManagementUserManagementUserPermission[] getPermissions() {
        return permissions;
    }

    public void setPermissions(ManagementUserManagementUserPermission[] permissions) {
        this.permissions = permissions;
    }

    public String getLogin_shell() {
        return login_shell;
    }

    public void setLogin_shell(String login_shell) {
        this.login_shell = login_shell;
    }
}
