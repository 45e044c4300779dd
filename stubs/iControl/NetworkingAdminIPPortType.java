// Stand-in for the device SOAP API's Networking.AdminIP interface.
package iControl;

import java.rmi.RemoteException;

/**
 * Does not extend java.rmi.Remote, unlike the library's.
 */
public interface NetworkingAdminIPPortType {
    /** The device's management addresses. */
    String[] get_list() throws RemoteException;
}
