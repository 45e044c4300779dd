// Stand-in for the device SOAP API's password bean: a clear or an already encrypted password.
package iControl;

/**
 * Has no all-field constructor or equals, unlike the library's bean.
 */
public class ManagementUserManagementPasswordInfo {
    private boolean is_encrypted;
    private String password;

    public boolean isIs_encrypted() {
        return is_encrypted;
    }

    public void setIs_encrypted(boolean is_encrypted) {
        this.is_encrypted = is_encrypted;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
