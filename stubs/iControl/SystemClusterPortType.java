// Stand-in for the device SOAP API's System.Cluster interface.
package iControl;

import java.rmi.RemoteException;

/**
 * Does not extend java.rmi.Remote, unlike the library's.
 */
public interface SystemClusterPortType {
    boolean is_clustered_environment() throws RemoteException;

    String[] get_list() throws RemoteException;

    long[] get_current_primary_slot(String[] cluster_names) throws RemoteException;
}
