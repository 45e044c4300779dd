// Stand-in for the device SOAP API's user id bean (name and full name of a device user).
package iControl;

/**
 * Has no all-field constructor or equals, unlike the library's bean.
 */
public class ManagementUserManagementUserID {
    private String name;
    private String full_name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }
}
