// Stand-in for the device SOAP API's Management.UserManagement interface.
package iControl;

import java.rmi.RemoteException;

/**
 * Unlike the library's port type, it does not extend java.rmi.Remote and lacks most of that
 * interface's calls.
 */
public interface ManagementUserManagementPortType {
    ManagementUserManagementUserID[] get_list() throws RemoteException;

    ManagementUserManagementUserRole[] get_role(String[] user_names) throws RemoteException;

    void set_role(String[] user_names, ManagementUserManagementUserRole[] roles) throws RemoteException;

    String[] get_encrypted_password(String[] user_names) throws RemoteException;

    void create_user_3(ManagementUserManagementUserInfo3[] users) throws RemoteException;

    void change_password_2(String[] user_names, ManagementUserManagementPasswordInfo[] passwords)
            throws RemoteException;

    void set_fullname(String[] user_names, String[] fullnames) throws RemoteException;

    void delete_user(String[] user_names) throws RemoteException;
}
