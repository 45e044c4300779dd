// Stand-in for the network device behind the device's SOAP API. These machines have no device, so
// its users and settings are kept in memory, optionally loaded from and saved to the JSON file named
// by the system property device.icontrol.file. A change made to that file while the program runs is
// read in on the next call, so editing it stands for changing the device by hand.
package com.f5.em.icontrol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import iControl.ManagementUserManagementPasswordInfo;
import iControl.ManagementUserManagementUserInfo3;
import iControl.ManagementUserManagementUserPermission;
import iControl.ManagementUserManagementUserRole;
import iControl.SystemChassisSlot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StandInDevice {

    static final String FILE_PROPERTY = "device.icontrol.file";

    /** Relative configuration archive names are taken from here. */
    private static final String ARCHIVE_DIRECTORY = "/var/local/ucs";
    private static final String LOG_NAME = "__configsync__.out";

    private static final String DEFAULT_PARTITION = "[All]";
    private static final String PASSWORD_SCHEME = "{SSHA512}";
    private static final int SALT_LENGTH = 8;

    static final StandInDevice INSTANCE = new StandInDevice();

    /** A device user as kept in memory and in the file. */
    static class User {
        String name;
        String fullName;
        String encryptedPassword;
        ManagementUserManagementUserRole role;
        String partition;
        String loginShell;
    }

    /** The device's settings and users, as kept in memory and in the file. */
    static class DeviceState {
        String version = com.f5.rest.common.WellKnownPorts.BIG_IP_PRODUCT + "_v12.1.0";
        List<String> adminIps = new ArrayList<>();
        boolean clustered;
        /** Cluster name to its current primary slot. */
        Map<String, Long> clusterPrimarySlots = new LinkedHashMap<>();
        List<SystemChassisSlot> chassisSlots = new ArrayList<>();
        List<User> users = new ArrayList<>();
    }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final SecureRandom random = new SecureRandom();
    private DeviceState state;
    /** The modification time of the file when it was last read or written. */
    private FileTime stateFileTime;

    private StandInDevice() {
    }

    /**
     * The device state, loaded on first use from the file if one is named and present, otherwise
     * a device with only the root and admin users. The file is read again when it has changed.
     */
    synchronized DeviceState state() throws RemoteException {
        Path file = stateFile();
        boolean isFileChanged = file != null && Files.exists(file) && !modifiedTime(file).equals(stateFileTime);
        if (state == null || isFileChanged) {
            if (file != null && Files.exists(file)) {
                state = read(file);
                stateFileTime = modifiedTime(file);
            } else {
                state = new DeviceState();
                state.users.add(makeUser("root", "root", ManagementUserManagementUserRole.USER_ROLE_ADMINISTRATOR));
                state.users.add(makeUser("admin", "Admin User",
                        ManagementUserManagementUserRole.USER_ROLE_ADMINISTRATOR));
            }
        }
        return state;
    }

    private static User makeUser(String name, String fullName, ManagementUserManagementUserRole role) {
        User user = new User();
        user.name = name;
        user.fullName = fullName;
        // No password is known for the initial users; "!" matches no password.
        user.encryptedPassword = "!";
        user.role = role;
        user.partition = DEFAULT_PARTITION;
        user.loginShell = "";
        return user;
    }

    private static Path stateFile() {
        String name = System.getProperty(FILE_PROPERTY);
        return (name == null || name.isEmpty()) ? null : Paths.get(name);
    }

    private static FileTime modifiedTime(Path file) throws RemoteException {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            throw new RemoteException("Failed to read device configuration " + file, e);
        }
    }

    private DeviceState read(Path file) throws RemoteException {
        DeviceState loaded;
        try {
            loaded = gson.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), DeviceState.class);
        } catch (Exception e) {
            throw new RemoteException("Failed to read device configuration " + file, e);
        }
        if (loaded == null) {
            throw new RemoteException("Empty device configuration " + file);
        }
        if (loaded.adminIps == null) {
            loaded.adminIps = new ArrayList<>();
        }
        if (loaded.clusterPrimarySlots == null) {
            loaded.clusterPrimarySlots = new LinkedHashMap<>();
        }
        if (loaded.chassisSlots == null) {
            loaded.chassisSlots = new ArrayList<>();
        }
        if (loaded.users == null) {
            loaded.users = new ArrayList<>();
        }
        for (User user : loaded.users) {
            if (user.name == null) {
                throw new RemoteException("A user without a name in " + file);
            }
            user.fullName = user.fullName == null ? "" : user.fullName;
            user.encryptedPassword = user.encryptedPassword == null ? "!" : user.encryptedPassword;
            user.role = user.role == null ? ManagementUserManagementUserRole.USER_ROLE_GUEST : user.role;
            user.partition = user.partition == null ? DEFAULT_PARTITION : user.partition;
            user.loginShell = user.loginShell == null ? "" : user.loginShell;
        }
        return loaded;
    }

    /** Writes the state to the file, if one is named. */
    synchronized void save() throws RemoteException {
        DeviceState current = state();
        Path file = stateFile();
        if (file == null) {
            return;
        }
        try {
            Files.write(file, gson.toJson(current).getBytes(StandardCharsets.UTF_8));
            stateFileTime = modifiedTime(file);
        } catch (IOException e) {
            throw new RemoteException("Failed to save device configuration " + file, e);
        }
    }

    /**
     * Replaces the configuration with the one in the UCS archive, as the device's shell does: the
     * tmsh stand-in restores its own settings and this device's file (see stubs/bin/tmsh), and the
     * state is read again from the file. The shell's output is the restore log of
     * /var/local/ucs/__configsync__.out.
     */
    synchronized void install(String archiveName, String passphrase) throws RemoteException {
        if (archiveName == null || archiveName.isEmpty()) {
            throw new RemoteException("No configuration archive named");
        }
        Path archive = Paths.get(archiveName);
        if (!archive.isAbsolute()) {
            archive = Paths.get(ARCHIVE_DIRECTORY, archiveName);
        }
        if (!Files.isRegularFile(archive)) {
            throw new RemoteException("Configuration archive not found: " + archive);
        }
        List<String> command = new ArrayList<>(List.of("tmsh", "load", "sys", "ucs", archive.toString()));
        if (passphrase != null) {
            command.add("passphrase");
            command.add(passphrase);
        }
        Path log = Paths.get(ARCHIVE_DIRECTORY, LOG_NAME);
        int exit;
        try {
            exit = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile())
                    .start().waitFor();
        } catch (IOException e) {
            throw new RemoteException("Failed to install " + archive, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RemoteException("Interrupted installing " + archive, e);
        }
        if (exit != 0) {
            throw new RemoteException("Failed to install " + archive + ", see " + log);
        }
        state = null;
    }

    User findUser(String name) throws RemoteException {
        for (User user : state().users) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    User getUser(String name) throws RemoteException {
        User user = findUser(name);
        if (user == null) {
            throw new RemoteException("User not found: " + name);
        }
        return user;
    }

    void addUser(ManagementUserManagementUserInfo3 info) throws RemoteException {
        if (info == null || info.getUser() == null || info.getUser().getName() == null
                || info.getUser().getName().isEmpty()) {
            throw new RemoteException("User name is required");
        }
        String name = info.getUser().getName();
        if (findUser(name) != null) {
            throw new RemoteException("User already exists: " + name);
        }
        User user = new User();
        user.name = name;
        user.fullName = info.getUser().getFull_name() == null ? "" : info.getUser().getFull_name();
        user.encryptedPassword = encryptPassword(info.getPassword());
        user.role = ManagementUserManagementUserRole.USER_ROLE_GUEST;
        user.partition = DEFAULT_PARTITION;
        ManagementUserManagementUserPermission[] permissions = info.getPermissions();
        if (permissions != null && permissions.length > 0 && permissions[0] != null) {
            if (permissions[0].getRole() != null) {
                user.role = permissions[0].getRole();
            }
            if (permissions[0].getPartition() != null) {
                user.partition = permissions[0].getPartition();
            }
        }
        user.loginShell = info.getLogin_shell() == null ? "" : info.getLogin_shell();
        state().users.add(user);
    }

    /** An encrypted password is kept as given, a clear one is stored as a salted SHA-512 hash. */
    String encryptPassword(ManagementUserManagementPasswordInfo info) throws RemoteException {
        if (info == null || info.getPassword() == null) {
            throw new RemoteException("Password is required");
        }
        if (info.isIs_encrypted()) {
            return info.getPassword();
        }
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        byte[] digest;
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(info.getPassword().getBytes(StandardCharsets.UTF_8));
            sha512.update(salt);
            digest = sha512.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RemoteException("Cannot hash password", e);
        }
        byte[] stored = new byte[digest.length + salt.length];
        System.arraycopy(digest, 0, stored, 0, digest.length);
        System.arraycopy(salt, 0, stored, digest.length, salt.length);
        return PASSWORD_SCHEME + Base64.getEncoder().encodeToString(stored);
    }

    static void checkSameLength(Object[] first, Object[] second) throws RemoteException {
        if (first == null || second == null || first.length != second.length) {
            throw new RemoteException("Argument arrays differ in length");
        }
    }
}
