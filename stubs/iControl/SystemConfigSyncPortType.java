// Stand-in for the device SOAP API's System.ConfigSync interface.
package iControl;

import java.rmi.RemoteException;

/**
 * Does not extend java.rmi.Remote and declares only some of the library's calls.
 */
public interface SystemConfigSyncPortType {
    void save_configuration(String filename, SystemConfigSyncSaveMode save_flag) throws RemoteException;

    void install_configuration(String filename) throws RemoteException;

    void install_encrypted_configuration(String filename, String passphrase) throws RemoteException;

    void install_all_configuration(String filename) throws RemoteException;

    void install_all_encrypted_configuration(String filename, String passphrase) throws RemoteException;
}
