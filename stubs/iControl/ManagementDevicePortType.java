// Stand-in for the device SOAP API's Management.Device interface.
package iControl;

import java.rmi.RemoteException;

/**
 * Does not extend java.rmi.Remote, unlike the library's port type.
 */
public interface ManagementDevicePortType {
    /** The device's version string, "<product>_v<version>". */
    String get_version() throws RemoteException;
}
