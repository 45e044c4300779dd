// Stand-in for the entry point of the device's SOAP API client. There is no device on these
// machines: every host is answered by the one in-memory device of StandInDevice.
package com.f5.em.icontrol;

import iControl.ManagementDevicePortType;
import iControl.ManagementUserManagementPasswordInfo;
import iControl.ManagementUserManagementPortType;
import iControl.ManagementUserManagementUserID;
import iControl.ManagementUserManagementUserInfo3;
import iControl.ManagementUserManagementUserRole;
import iControl.NetworkingAdminIPPortType;
import iControl.SystemChassisSlot;
import iControl.SystemClusterPortType;
import iControl.SystemConfigSyncPortType;
import iControl.SystemConfigSyncSaveMode;
import iControl.SystemSystemInfoPortType;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The password is never used and nothing connects, so wrong credentials do not fail here as they
 * would on the device's first call; only an empty host or user is refused, and every call goes to
 * StandInDevice.
 */
public class Interfaces {

    private final StandInDevice device = StandInDevice.INSTANCE;

    /**
     * Connects with a user name and password.
     */
    public Interfaces(String host, String user, String password) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("host");
        }
        if (user == null || user.isEmpty()) {
            throw new IllegalArgumentException("user");
        }
    }

    /**
     * Connects with a token signed by a device-group private key. The token is made here, so a
     * key that cannot sign fails at once.
     */
    public Interfaces(String privateKey, String address, String certId, String user, int clockSkew,
            Map<String, String> flags) throws Exception {
        TokenUrlProvider provider = new TokenUrlProvider(privateKey, address, certId, user);
        provider.setFlags(flags);
        provider.setClockSkew(clockSkew);
        provider.getUrl();
    }

    public ManagementDevicePortType getManagementDevice() {
        return new ManagementDevicePortType() {
            @Override
            public String get_version() throws RemoteException {
                synchronized (device) {
                    return device.state().version;
                }
            }
        };
    }

    public NetworkingAdminIPPortType getNetworkingAdminIP() {
        return new NetworkingAdminIPPortType() {
            @Override
            public String[] get_list() throws RemoteException {
                synchronized (device) {
                    return device.state().adminIps.toArray(new String[0]);
                }
            }
        };
    }

    public SystemClusterPortType getSystemCluster() {
        return new SystemClusterPortType() {
            @Override
            public boolean is_clustered_environment() throws RemoteException {
                synchronized (device) {
                    return device.state().clustered;
                }
            }

            @Override
            public String[] get_list() throws RemoteException {
                synchronized (device) {
                    return device.state().clusterPrimarySlots.keySet().toArray(new String[0]);
                }
            }

            @Override
            public long[] get_current_primary_slot(String[] clusterNames) throws RemoteException {
                synchronized (device) {
                    Map<String, Long> slots = device.state().clusterPrimarySlots;
                    long[] result = new long[clusterNames.length];
                    for (int i = 0; i < clusterNames.length; ++i) {
                        Long slot = slots.get(clusterNames[i]);
                        if (slot == null) {
                            throw new RemoteException("Cluster not found: " + clusterNames[i]);
                        }
                        result[i] = slot;
                    }
                    return result;
                }
            }
        };
    }

    public SystemSystemInfoPortType getSystemSystemInfo() {
        return new SystemSystemInfoPortType() {
            @Override
            public SystemChassisSlot[] get_chassis_slot_information() throws RemoteException {
                synchronized (device) {
                    return device.state().chassisSlots.toArray(new SystemChassisSlot[0]);
                }
            }
        };
    }

    public SystemConfigSyncPortType getSystemConfigSync() {
        return new SystemConfigSyncPortType() {
            @Override
            public void save_configuration(String filename, SystemConfigSyncSaveMode saveFlag)
                    throws RemoteException {
                // The high-level configuration is the device's running configuration; the file
                // name does not apply to it.
                if (saveFlag != SystemConfigSyncSaveMode.SAVE_HIGH_LEVEL_CONFIG) {
                    throw new RemoteException("Unsupported save mode: " + saveFlag);
                }
                device.save();
            }

            @Override
            public void install_configuration(String filename) throws RemoteException {
                device.install(filename, null);
            }

            @Override
            public void install_encrypted_configuration(String filename, String passphrase)
                    throws RemoteException {
                checkPassphrase(passphrase);
                device.install(filename, passphrase);
            }

            @Override
            public void install_all_configuration(String filename) throws RemoteException {
                // The stand-in device holds no license, so installing all but the license is a
                // plain install.
                device.install(filename, null);
            }

            @Override
            public void install_all_encrypted_configuration(String filename, String passphrase)
                    throws RemoteException {
                checkPassphrase(passphrase);
                device.install(filename, passphrase);
            }

            private void checkPassphrase(String passphrase) throws RemoteException {
                if (passphrase == null || passphrase.isEmpty()) {
                    throw new RemoteException("A passphrase is required");
                }
            }
        };
    }

    public ManagementUserManagementPortType getManagementUserManagement() {
        return new ManagementUserManagementPortType() {
            @Override
            public ManagementUserManagementUserID[] get_list() throws RemoteException {
                synchronized (device) {
                    List<StandInDevice.User> users = device.state().users;
                    ManagementUserManagementUserID[] ids = new ManagementUserManagementUserID[users.size()];
                    for (int i = 0; i < ids.length; ++i) {
                        ids[i] = new ManagementUserManagementUserID();
                        ids[i].setName(users.get(i).name);
                        ids[i].setFull_name(users.get(i).fullName);
                    }
                    return ids;
                }
            }

            @Override
            public ManagementUserManagementUserRole[] get_role(String[] userNames) throws RemoteException {
                synchronized (device) {
                    ManagementUserManagementUserRole[] roles = new ManagementUserManagementUserRole[userNames.length];
                    for (int i = 0; i < userNames.length; ++i) {
                        roles[i] = device.getUser(userNames[i]).role;
                    }
                    return roles;
                }
            }

            @Override
            public void set_role(String[] userNames, ManagementUserManagementUserRole[] roles)
                    throws RemoteException {
                StandInDevice.checkSameLength(userNames, roles);
                synchronized (device) {
                    for (int i = 0; i < userNames.length; ++i) {
                        if (roles[i] == null) {
                            throw new RemoteException("No role given for " + userNames[i]);
                        }
                        device.getUser(userNames[i]);
                    }
                    for (int i = 0; i < userNames.length; ++i) {
                        device.getUser(userNames[i]).role = roles[i];
                    }
                }
            }

            @Override
            public String[] get_encrypted_password(String[] userNames) throws RemoteException {
                synchronized (device) {
                    String[] passwords = new String[userNames.length];
                    for (int i = 0; i < userNames.length; ++i) {
                        passwords[i] = device.getUser(userNames[i]).encryptedPassword;
                    }
                    return passwords;
                }
            }

            @Override
            public void create_user_3(ManagementUserManagementUserInfo3[] users) throws RemoteException {
                synchronized (device) {
                    for (ManagementUserManagementUserInfo3 user : users) {
                        device.addUser(user);
                    }
                }
            }

            @Override
            public void change_password_2(String[] userNames, ManagementUserManagementPasswordInfo[] passwords)
                    throws RemoteException {
                StandInDevice.checkSameLength(userNames, passwords);
                synchronized (device) {
                    String[] encrypted = new String[userNames.length];
                    for (int i = 0; i < userNames.length; ++i) {
                        device.getUser(userNames[i]);
                        encrypted[i] = device.encryptPassword(passwords[i]);
                    }
                    for (int i = 0; i < userNames.length; ++i) {
                        device.getUser(userNames[i]).encryptedPassword = encrypted[i];
                    }
                }
            }

            @Override
            public void set_fullname(String[] userNames, String[] fullnames) throws RemoteException {
                StandInDevice.checkSameLength(userNames, fullnames);
                synchronized (device) {
                    for (String userName : userNames) {
                        device.getUser(userName);
                    }
                    for (int i = 0; i < userNames.length; ++i) {
                        device.getUser(userNames[i]).fullName = fullnames[i] == null ? "" : fullnames[i];
                    }
                }
            }

            @Override
            public void delete_user(String[] userNames) throws RemoteException {
                synchronized (device) {
                    for (String userName : userNames) {
                        device.getUser(userName);
                    }
                    for (String userName : userNames) {
                        device.state().users.remove(device.getUser(userName));
                    }
                }
            }
        };
    }
}
