// Stand-in for the device SOAP API's System.SystemInfo interface.
package iControl;

import java.rmi.RemoteException;

/**
 * Does not extend java.rmi.Remote, unlike the library.
 */
public interface SystemSystemInfoPortType {
    SystemChassisSlot[] get_chassis_slot_information() throws RemoteException;
}
