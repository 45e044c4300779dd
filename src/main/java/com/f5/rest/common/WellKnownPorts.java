package com.f5.rest.common;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * This file contains all of the well known port addresses
 */
public class WellKnownPorts {
    public static final String COMPANY_NAME = "F5 Networks, Inc.";

    public static final String DEFAULT_ADMIN_NAME = "admin";
    public static final String DEFAULT_ROOT_NAME = "root";

    public static final String ROLE_FLAG = "role";
    /**
     * The role value is the string "0", not an integer.
     */
    public static final String ROLE_ADMINISTRATOR = "0";

    public static final String BLANK_PASSWORD = "";

    // external URI prefix to an API (exposed via a reverse proxy)
    public static final String EXTERNAL_URI_PREFIX = "mgmt";

    // URI path segment for URIs that represent shared resources
    public static final String SHARED_PATH_PREFIX = "shared/";
    /**
     * Nested under SHARED_PATH_PREFIX. Both values end in "/".
     */
    public static final String SHARED_TEST_PATH_PREFIX = "shared/test/";
    public static final String CM_PATH_PREFIX = "cm/";
    public static final String TM_PATH_PREFIX = "tm/";

    // URI path segment for the LTM's path
    public static final String LTM_URI_PATH_SEGMENT = "ltm";

    public static final String ASM_URI_PATH_PREFIX = "asm";

    public static final String ANALYTICS_URI_PATH_PREFIX = "analytics/";

    public static final String TASK_SCHEDULER_URI_PATH_PREFIX = "task-scheduler/";

    // construct URI path segment for the NET's path
    public static final String NET_URI_PATH_SEGMENT = "net";

    public static final String SYS_URI_PATH_SEGMENT = "sys";

    public static final String CM_URI_PATH_SEGMENT = "cm";

    public static final String CRYPTO_URI_PATH_SEGMENT = "crypto";

    /**
     * These suffixes include the leading dot.
     */
    public static final String SSL_KEY_SUFFIX = ".key";
    public static final String SSL_CERT_SUFFIX = ".crt";

    public static final String TRAFFIC_SSL_KEY_DIRECTORY = "/config/ssl/ssl.key";
    public static final String TRAFFIC_SSL_CERT_DIRECTORY = "/config/ssl/ssl.crt";
    
    /**
     * Filled once in the static block below. Lookups are exact, case-sensitive string matches, and
     * a HashSet gives no iteration order.
     */
    public static final Set<String> TRAFFIC_SSL_RESERVED_CERTS = new HashSet<String>();

    static {
        TRAFFIC_SSL_RESERVED_CERTS.add("default");
        TRAFFIC_SSL_RESERVED_CERTS.add("ca-bundle");
        TRAFFIC_SSL_RESERVED_CERTS.add("dtca-bundle");
        TRAFFIC_SSL_RESERVED_CERTS.add("dtca");
        TRAFFIC_SSL_RESERVED_CERTS.add("dtdi");
        TRAFFIC_SSL_RESERVED_CERTS.add("f5-irule");
    }

    // URI path for the config index worker
    public static final String CONFIG_INDEX_WORKER_URI_PATH = "shared/index/config";

    // URI path segment for object's presentation data
    public static final String PRESENTATION_SEGMENT = "presentation";

    public static final String CM_SHARED_ALL_BIG_IQ_DEVICE_GROUP = "cm-shared-all-big-iqs";
    public static final String TM_SHARED_ALL_BIG_IP_DEVICE_GROUP = "tm-shared-all-big-ips";

    public static final String JSON_FILE_EXTENSTION = ".json";

    // URI path segment for IAppLXPackage support objects
    public static final String IAPP_PATH_PREFIX = RestHelper.buildUriPath(SHARED_PATH_PREFIX, "iapp/");

    // URI path segment for IAppLXPackage worker
    public static final String IAPP_BLOCKS_SEGMENT = "blocks";
    public static final String IAPP_BLOCK_AUDIT_TASKS_SEGMENT = "block-audit-tasks";
    public static final String IAPP_BLOCK_CONFIGURATION_TASKS_SEGMENT = "block-configuration-tasks";
    public static final String IAPP_BLOCK_STATS_TASKS_SEGMENT = "block-stats-tasks";
    public static final String IAPP_BLOCK_COPY_SEGMENT = "block-copy";
    public static final String IAPP_BLOCK_REFRESH_STATS_SEGMENT = "block-refresh-stats";
    public static final String IAPP_TEMPLATE_LOADER_SEGMENT = "template-loader";
    public static final String IAPP_TEMPLATE_GROOMER_SEGMENT = "template-groomer";
    public static final String IAPP_FILES_SEGMENT = "files";
    public static final String IAPP_ICRD_STATS_PROCESSOR_SEGMENT = "icrd-stats";
    public static final String IAPP_ICR_CONFIGURATION_WORKER_SEGMENT = "icr-configuration";
    public static final String IAPP_BUILD_PACKAGE_SEGMENT = "build-package";

    /**
     * Static initialisers run in textual order. IAPP_PATH_PREFIX has to stay declared above every
     * constant built from it, or these would be built from a null prefix.
     */
    public static final String IAPP_BLOCK_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_BLOCKS_SEGMENT);
    public static final String IAPP_BLOCK_AUDIT_TASKS_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_BLOCK_AUDIT_TASKS_SEGMENT);
    public static final String IAPP_BLOCK_CONFIGURATION_TASKS_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_BLOCK_CONFIGURATION_TASKS_SEGMENT);
    public static final String IAPP_BLOCK_STATS_TASKS_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_BLOCK_STATS_TASKS_SEGMENT);
    public static final String IAPP_BLOCK_COPY_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_BLOCK_COPY_SEGMENT);
    public static final String IAPP_BLOCK_REFRESH_STATS_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_BLOCK_REFRESH_STATS_SEGMENT);
    public static final String IAPP_TEMPLATE_LOADER_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_TEMPLATE_LOADER_SEGMENT);
    public static final String IAPP_TEMPLATE_GROOMER_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_TEMPLATE_GROOMER_SEGMENT);
    public static final String IAPP_FILES_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_FILES_SEGMENT);
    public static final String IAPP_PRESENTATION_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, PRESENTATION_SEGMENT);
    public static final String IAPP_ICR_CONFIG_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_ICR_CONFIGURATION_WORKER_SEGMENT);


    public static final String IAPP_PROCESSORS_SEGMENT = "processors";
    /**
     * Built from three parts, so this path has one more level than the other iapp worker paths.
     */
    public static final String IAPP_ICRD_STATS_PROCESSOR_WORKER_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_PROCESSORS_SEGMENT, IAPP_ICRD_STATS_PROCESSOR_SEGMENT);

    public static final String IAPP_BUILD_PACKAGE_URI_PATH = RestHelper.buildUriPath(IAPP_PATH_PREFIX, IAPP_BUILD_PACKAGE_SEGMENT);

    //iapps node folders
    public static String IAPPS_FOLDER = "iapps";
    public static String IAPPS_FOLDER_NODE_SUBFOLDER = "nodejs";

    /**
     * CLOUD_URI_PATH must stay above the cloud worker paths that are derived from it, because of
     * textual initialisation order.
     */
    public static final String CLOUD_URI_PATH = RestHelper.buildUriPath(TM_PATH_PREFIX, "cloud");

    public static final String CLOUD_LTM_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_URI_PATH, LTM_URI_PATH_SEGMENT);

    public static final String CLOUD_LTM_VIRTUAL_SERVER_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_LTM_WORKER_URI_PATH, "virtual-servers");

    public static final String AUTODEPLOY_PATH_PREFIX = RestHelper.buildUriPath(CM_PATH_PREFIX, "autodeploy");
    public static final String AUTODEPLOY_REBOOT_DEVICE_WORKER_URI_PATH = RestHelper.buildUriPath(AUTODEPLOY_PATH_PREFIX, "reboot-device");
    public static final String AUTODEPLOY_CONFIG_INSTALL_WORKER_URI_PATH = RestHelper.buildUriPath(AUTODEPLOY_PATH_PREFIX, "config-install");
    public static final String AUTODEPLOY_SOFTWARE_IMAGE_UPLOAD_WORKER_URI_PATH = RestHelper.buildUriPath(AUTODEPLOY_PATH_PREFIX, "software-image-uploads");
    public static final String AUTODEPLOY_SOFTWARE_IMAGE_DOWNLOAD_WORKER_URI_PATH = RestHelper.buildUriPath(AUTODEPLOY_PATH_PREFIX, "software-image-downloads");

    /**
     * Building a java.io.File only records the path. Nothing is checked or created on disk here.
     */
    public static final File SOFTWARE_IMAGE_DIR = new File("/shared/images");
    public static final File REST_SHARED_PACKAGE_DIR = new File("/usr/lib/dco/packages/upd-adc");
    public static final File REST_BIG_IP_PACKAGE_DIR = new File("/usr/lib/dco/packages/upd-adc/bigip");
    public static final File REST_PACKAGE_EXTRAS_DIR = new File("/usr/lib/dco/packages/extras");

    /**
     * Unlike SSL_KEY_SUFFIX and JSON_FILE_EXTENSTION, this suffix has no leading dot.
     */
    public static final String REST_PACKAGE_SUFFIX = "rpm";

    public static final String CLOUD_LTM_POOL_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_LTM_WORKER_URI_PATH, "pools");
    public static final String CLOUD_LTM_POOL_MEMBER_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_LTM_WORKER_URI_PATH, "pool-members");
    public static final String CLOUD_LTM_NODE_ADDRESS_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_LTM_WORKER_URI_PATH, "node-addresses");
    public static final String CLOUD_NET_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_URI_PATH, NET_URI_PATH_SEGMENT);

    public static final String CLOUD_SYS_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_URI_PATH, SYS_URI_PATH_SEGMENT);

    public static final String CLOUD_CM_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_URI_PATH, CM_URI_PATH_SEGMENT);

    public static final String CLOUD_NET_INTERFACE_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_NET_WORKER_URI_PATH, "interface");
    public static final String CLOUD_NET_VLAN_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_NET_WORKER_URI_PATH, "vlan");
    public static final String CLOUD_NET_SELFIP_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_NET_WORKER_URI_PATH, "self");
    public static final String CLOUD_NET_ROUTE_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_NET_WORKER_URI_PATH, "route");
    public static final String CLOUD_CM_DEVICE_GROUP_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_CM_WORKER_URI_PATH, "device-group");

    public static final String IAPP_TEMPLATE_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_URI_PATH, "templates/iapp");
    public static final String IAPP_SERVICE_WORKER_URI_PATH = RestHelper.buildUriPath(CLOUD_URI_PATH, "services/iapp");
    /**
     * Holds only the bare segment "health", not a full path built from a prefix like its
     * neighbours.
     */
    public static final String IAPP_SERVICE_HEALTH_WORKER_URI_PATH = "health";

    /**
     * Plain concatenation works because SHARED_PATH_PREFIX already ends in "/", giving
     * "shared/authz". The authz paths below are built from this value, so a prefix without a
     * trailing slash would change all of them.
     */
    public static final String AUTHZ_WORKER_URI_PATH = SHARED_PATH_PREFIX + "authz";
    public static final String AUTHZ_TOKEN_WORKER_URI_PATH = RestHelper.buildUriPath(AUTHZ_WORKER_URI_PATH , "tokens");
    public static final String DEVICE_TRUST_TOKEN_WORKER_URI_PATH = RestHelper.buildUriPath(AUTHZ_WORKER_URI_PATH , "device-trust");
    public static final String AUTHZ_ROLES_WORKER_URI_PATH = RestHelper.buildUriPath(AUTHZ_WORKER_URI_PATH , "roles");
    public static final String AUTHZ_USERS_WORKER_URI_PATH = RestHelper.buildUriPath(AUTHZ_WORKER_URI_PATH , "users");
    public static final String AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH = RestHelper.buildUriPath(AUTHZ_WORKER_URI_PATH , "resource-groups");
    public static final String AUTHZ_EFFECTIVE_PERMISSIONS_WORKER_URI_PATH = RestHelper.buildUriPath(AUTHZ_WORKER_URI_PATH , "effective-permissions");

    /**
     * Built from four parts under CM_PATH_PREFIX, not under the shared prefix.
     */
    public static final String AUTHN_PROVIDER_PATH = RestHelper.buildUriPath(WellKnownPorts.CM_PATH_PREFIX, "system", "authn", "providers");
    public static final String LOCAL_AUTH_PROVIDER_NAME = "local";
    public static final String MCP_USERS_WORKER_URI_PATH = RestHelper.buildUriPath(AUTHZ_WORKER_URI_PATH, "mcp_enumerator");

    // URI path segment for a Loader worker
    public static final String LOADER_WORKER_URI_PATH = SHARED_PATH_PREFIX + "loader";

    // URI path segment for a Storage worker
    public static final String STORAGE_WORKER_URI_PATH = SHARED_PATH_PREFIX + "storage";

    // URI segment for the Storage configuration worker
    // API: {Key/Value}
    // PORT: local & any
    // CREATE: NA
    public static final String STORAGE_CONFIGURATION_WORKER_URI_PATH = STORAGE_WORKER_URI_PATH
            + "/configuration";

    // URI segment for the Storage task worker
    // API: {Key/Value}
    // PORT: local & any
    // CREATE: NA
    public static final String STORAGE_TASK_WORKER_URI_PATH = STORAGE_WORKER_URI_PATH + "/tasks";

    // URI segment for the Forwarder worker
    public static final String FORWARDER_WORKER_URI_PATH = "forwarder";

    // URI path segment shared by the file transfer workers
    public static final String FILE_TRANSFER_URI_SEGMENT = "file-transfer";

    // URI path segment for the file transfer uploads worker
    public static final String FILE_TRANSFER_UPLOADS_WORKER_URI_PATH = RestHelper.buildUriPath(SHARED_PATH_PREFIX, FILE_TRANSFER_URI_SEGMENT, "uploads");

    // URI path segment for the file transfer downloads worker
    public static final String FILE_TRANSFER_DOWNLOADS_WORKER_URI_PATH = RestHelper.buildUriPath(SHARED_PATH_PREFIX, FILE_TRANSFER_URI_SEGMENT, "downloads");

    // URI path segment for the file transfer models, apm, afm, asm worker
    public static final String FILE_MADM_DOWNLOADS_WORKER_URI_PATH = RestHelper.buildUriPath(SHARED_PATH_PREFIX, FILE_TRANSFER_URI_SEGMENT, "madm");

    // URI path segment for the file transfer ecm downloads worker
    public static final String FILE_ECM_DOWNLOADS_WORKER_URI_PATH = RestHelper.buildUriPath(SHARED_PATH_PREFIX, FILE_TRANSFER_URI_SEGMENT, "ecm");

    // URI path segment for the ucs downloads worker
    public static final String FILE_UCS_DOWNLOADS_WORKER_URI_PATH = RestHelper.buildUriPath(SHARED_PATH_PREFIX, FILE_TRANSFER_URI_SEGMENT, "ucs-downloads");

    // URI path segment for the ucs uploads worker
    public static final String FILE_UCS_UPLOADS_WORKER_URI_PATH = RestHelper.buildUriPath(SHARED_PATH_PREFIX, FILE_TRANSFER_URI_SEGMENT, "ucs-uploads");

    public static final String PRESENTATION_PASSTHROUGH_WORKER_URI_PATH = RestHelper.buildUriPath(SHARED_PATH_PREFIX, "presentation");

    // URI path segment for Inflate workers
    public static final String INFLATE_WORKER_URI_PATH = SHARED_PATH_PREFIX + "inflate";

    // Resolver for group and inheritance resolution
    public static final String GROUP_RESOLVER_WORKER_URI_PATH = "shared/resolver/groups";

    // prefix for device group URLs
    public static final String DEVICE_RESOLVER_WORKER_URI_PATH = "shared/resolver/device-groups";

    // Remover for device group resolver property
    public static final String DEVICE_RESOLVER_GROUP_REMOVER_WORKER_URI_PATH = "shared/resolver/device-group-remover";
    
    public static final String IDENTIFIED_DEVICES_URI_PATH = "shared/identified-devices";
    /**
     * Same value as IDENTIFIED_DEVICES_URI_PATH. Both names resolve to
     * "shared/identified-devices".
     */
    public static final String IDENTIFIED_DEVICES_WORKER_URI_PATH = IDENTIFIED_DEVICES_URI_PATH;

    public static final String CONFIG_SUFFIX = "config";

    /**
     * The device info, refresh and discovery paths share IDENTIFIED_DEVICES_URI_PATH and
     * CONFIG_SUFFIX. Changing either one moves all three.
     */
    public static final String DEVICE_INFO_WORKER_URI_PATH = RestHelper.buildUriPath(IDENTIFIED_DEVICES_URI_PATH, CONFIG_SUFFIX, "device-info");
    public static final String DEVICE_REFRESH_WORKER_URI_PATH = RestHelper.buildUriPath(IDENTIFIED_DEVICES_URI_PATH, CONFIG_SUFFIX, "device-refresh");
    public static final String DEVICE_CONFIG_WORKER_URI_PATH = RestHelper.buildUriPath(IDENTIFIED_DEVICES_URI_PATH, CONFIG_SUFFIX, "discovery");

    // URI segment for a coordinator worker
    public static final String COORDINATOR_WORKER_URI_PATH = "shared/coordinator";

    // URI path for the in-memory cache worker
    public static final String IN_MEMORY_CACHE_WORKER_URI_PATH = SHARED_PATH_PREFIX + "cache";
    /**
     * Gives "shared/sandboxes", again relying on the trailing slash in SHARED_PATH_PREFIX.
     */
    public static final String SANDBOX_COLLECTION_WORKER_URI_PATH = SHARED_PATH_PREFIX + "sandboxes";

    // URI path prefix for the licensing workers
    public static final String LICENSE_PATH_PREFIX = "licensing/";

    // URI segment for the Differencer worker
    public static final String DIFFERENCER_WORKER_URI_PATH = SHARED_PATH_PREFIX + "differencer";

    // URI segment for the Diagnostics worker
    public static final String DIAGNOSTICS_WORKER_URI_PATH = SHARED_PATH_PREFIX + "diagnostics";

    public static final String DEFAULT_HTTP_SCHEME = "http";
    public static final String DEFAULT_HTTPS_SCHEME = "https";
    public static final int DEFAULT_HTTP_PORT_NUMBER = 80;
    public static final int DEFAULT_HTTPS_PORT_NUMBER = 443;

    // msgbusd legacy port
    public static final int MSGBUSD_LEGACY_PORT = 8102;

    // The legacy override parameter
    public static final String LEGACY_OVERRIDE_PARAMETER_NAME = "legacy";
    /**
     * Kept as the text "false", not a boolean, so it can be compared with a raw parameter value.
     */
    public static final String LEGACY_OVERRIDE_PARAMETER_VALUE = "false";

    // restjavad port
    public static final int RESTJAVAD_PORT = 8100;

    // Port where icrd exposes local ipc
    public static final int ICRD_PORT = 8100;

    public static final int MONPD_PORT = 9090;

    public static final String TMM_PROXY_HOST = "127.1.1.2";
    public static final int TMM_PROXY_PORT = 8000;

    // Query parameter name for the remote host
    public static final String REMOTE_HOST_QUERY_PARAM = "f5-remote-host";

    public static final String LOOPBACK_ADDRESS = "127.0.0.1";

    public static final String HTTPD_PROXY_URI = "proxy";
    
    // Default traffic interface address
    public static final String DEFAULT_TRAFFIC_ADDRESS = "0.0.0.0";

    public static final String MAM_URI_PREFIX = "mam";

    public static final String BIG_IP_PRODUCT = "BIG-IP";
    public static final String BIG_IQ_PRODUCT = "BIG-IQ";

    // directory conventions	
    public static final String ROOT_FILE_DIRECTORY = "/var/config/rest";
    /**
     * These relative paths begin with "/" so they can be appended directly to a root directory
     * that has no trailing slash.
     */
    public static final String STORAGE_WORKER_RELATIVE_FILE_DIRECTORY_PATH = "/storage";	
    public static final String INDEXING_WORKER_RELATIVE_FILE_DIRECTORY_PATH = "/index";
    public static final String FILE_DOWNLOAD_DIRECTORY_RELATIVE_PATH = "/downloads";
    public static final String MADM_FILE_DIRECTORY_RELATIVE_PATH = "/madm";
    public static final String ECM_FILE_DIRECTORY_RELATIVE_PATH = "/ecm";
    /**
     * UCS_TEMP_DIRECTORY is nested inside UCS_DIRECTORY, so changing one means changing the other
     * to match.
     */
    public static final String UCS_DIRECTORY = "/var/local/ucs";
    public static final String UCS_TEMP_DIRECTORY = "/var/local/ucs/tmp";

    // HTML presentation file directory	
    public static final String PRESENTATION_FILE_DIRECTORY = "/usr/local/rest/presentation";

    // Directory holding the production worker jars
    public static final String PRODUCTION_NODE_WORKER_JAR_DIRECTORY = "/usr/share/java/rest";
    // Sub directory for sandbox worker jars
    public static final String SANDBOX_WORKER_JAR_SUB_DIRECTORY = "/restworkers";

    public static final String TMSH_SHELL_API = "shared/tmsh-shell";
    public static final String TMSH_PARSER_URI_PATH = "shared/tmsh-parser";
    public static final String TMSH_TABC_URI_PATH = "shared/tmsh-tabc";
    public static final String SHARED_SAVE_CONFIG_URI_PATH = "shared/save-config";

    // Directory under static that holds the RestUI static assets
    public static final String RESTUI_DIRECTORY = "restui";

    // Sub directories under restui folder
    public static final String ANGULAR_SUB_DIRECTORY = "angular";
    public static final String ANGULARUI_SUB_DIRECTORY = "angular-ui";
    public static final String BOOTSTRAP_CSS_SUB_DIRECTORY = "bootstrap/css";
    public static final String BOOTSTRAP_JS_SUB_DIRECTORY = "bootstrap/js";
    public static final String BOOTSTRAP_FONTS_SUB_DIRECTORY = "bootstrap/fonts";
    public static final String CODEMIRROR_SUB_DIRECTORY = "codemirror";
    public static final String DEFAULT_SUB_DIRECTORY = "default";
    public static final String BLOCKS_SUB_DIRECTORY = "blocks";
    public static final String ADC_SUB_DIRECTORY = "adc";
    public static final String D3_SUB_DIRECTORY = "d3";
    public static final String JQUERY_SUB_DIRECTORY = "jquery";
    public static final String CSS_SUB_DIRECTORY = "css";
    public static final String IMG_SUB_DIRECTORY = "img";
    public static final String JS_SUB_DIRECTORY = "js";
    public static final String LIB_SUB_DIRECTORY = "lib";
    public static final String PARTIALS_SUB_DIRECTORY = "partials";
    public static final String MACHINE_ID_FILE = "/config/f5-rest-device-id";
    public static final String REST_AUTH_TOKEN_ROLE = "auth-token";
    public static final String REST_ADMIN_ROLE = "Administrator";
    public static final String ROLE_PROPERTY_INFRASTRUCTURE_USE_ONLY = "isInfrastructureUseOnly";

    // Node server port
    public static final int NODE_SERVER_PORT = 8105;

    // URI path for the echo-js worker
    public static final String ECHO_JS_URI_PATH = SHARED_PATH_PREFIX + "echo-js";

    /**
     * These stay null until configure or the matching configure method runs with a non-null path.
     */
    private static URI StorageUri;
    private static URI ForwarderWorkerUri;
    private static URI GroupResolverUri;
    private static URI DeviceResolverUri;
    private static URI ConfigIndexUri;

    /**
     * These directories stay null until their setters run. getRootDirectory falls back to
     * ROOT_FILE_DIRECTORY only when restDirectory is null.
     */
    private static String configIndexDirectory;
    private static String storageDirectory;
    private static String restDirectory;
    private static String storageConfFile;
    private static boolean isTmosPlatform;
    /**
     * SSL starts as enabled, while the platform flag and the non-blocking pool flag start as
     * false.
     */
    private static boolean isSslEnabled = true;
    private static String localProduct;
    /**
     * Null means the traffic interface address is unknown or has not been set.
     */
    private static String trafficAddress = null;

    private static UUID sandboxId;
    private static UUID machineId;
    private static int httpsPort = DEFAULT_HTTPS_PORT_NUMBER;
    private static boolean useNonBlockingConnectionThreadPool = false;
    /**
     * Read once, when this class is initialised. A later change to the value RestThreadManager
     * reports is not picked up unless setConnectionThreadPoolMaxThreads is called.
     */
    private static int connectionThreadPoolMaxThreads = RestThreadManager.getMaxThreadsPerPoolAllowed();

    /**
     * Gets the Storage worker URI
     *
     * @return
     */
    public static URI getStorageUri() {
        return StorageUri;
    }

    /**
     * Gets the Forwarder's URI
     *
     * @return
     */
    public static URI getForwarderUri() {
        return ForwarderWorkerUri;
    }

    /**
     * Gets the Server's Port Number
     *
     * @return current server's port number
     */
    public static int getRestHostServerPort() {
        // Precondition: configure or configureForwarderUri must first have run with a non-null
        // path. Until then, or after a null path clears it, ForwarderWorkerUri is null and this
        // call throws NullPointerException instead of returning a port.
        return ForwarderWorkerUri.getPort();
    }

    public static URI getGroupResolverWorkerUri() {
        return GroupResolverUri;
    }

    public static URI getDeviceResolverUri() {
        return DeviceResolverUri;
    }

    public static URI getConfigIndexUri() {
        return ConfigIndexUri;
    }

    /**
     * A null path clears the URI, so getStorageUri returns null afterwards. Any non-null path
     * builds a localhost URI on the given port.
     */
    public static void configureStorageUri(int portNumber, String path) {
        if (path == null) {
            StorageUri = null;
            return;
        }

        // Host and scheme are fixed here. Only the port and path come from the caller.
        StorageUri = RestHelper.buildUri("http://", "localhost", portNumber,
                new String[] {path });
    }

    public static void configureGroupResolverUri(int portNumber, String path) {
        if (path == null) {
            GroupResolverUri = null;
            return;
        }

        GroupResolverUri = RestHelper.buildUri("http://", "localhost", portNumber,
                new String[] {path });
    }

    public static void configureDeviceResolverUri(int portNumber, String path) {
        if (path == null) {
            DeviceResolverUri = null;
            return;
        }

        DeviceResolverUri = RestHelper.buildUri("http://", "localhost", portNumber,
                new String[] {path });
    }

    public static void configureForwarderUri(int portNumber, String path) {
        if (path == null) {
            ForwarderWorkerUri = null;
            return;
        }

        ForwarderWorkerUri = RestHelper.buildUri("http://",
                "localhost", portNumber, new String[] {path });
    }

    public static void configureConfigIndexUri(int portNumber, String path) {
        if (path == null) {
            ConfigIndexUri = null;
            return;
        }

        ConfigIndexUri = RestHelper.buildUri("http://",
                "localhost", portNumber, new String[] {path });
    }
    
    public static void configure(int portNumber) {
        configureStorageUri(portNumber, STORAGE_WORKER_URI_PATH);
        configureForwarderUri(portNumber, FORWARDER_WORKER_URI_PATH);
        configureGroupResolverUri(portNumber, GROUP_RESOLVER_WORKER_URI_PATH);
        configureDeviceResolverUri(portNumber, DEVICE_RESOLVER_WORKER_URI_PATH);
        configureConfigIndexUri(portNumber, CONFIG_INDEX_WORKER_URI_PATH);
    }

    /**
     * Pre-pend the external prefix to the URI path
     *
     * @param workerUriPath - a non-external worker URI path
     * @return The external URI path
     */
    public static String makePublicUriPath(String workerUriPath) {
        // No separator is added between EXTERNAL_URI_PREFIX and the normalized path. The result
        // reads as "mgmt/..." only if the normalized path begins with one.
        StringBuilder externalPath = new StringBuilder();

        externalPath.append(EXTERNAL_URI_PREFIX);
        externalPath.append(RestHelper.normalizeUriPath(workerUriPath));

        return externalPath.toString();
    }

    public static void setConfigIndexDirectory(String directory) {
        configIndexDirectory = directory;
    }

    public static String getConfigIndexDirectory() {
        return configIndexDirectory;
    }

    public static void setStorageDirectory(String directory) {
        storageDirectory = directory;
    }

    public static String getStorageDirectory() {
        return storageDirectory;
    }

    public static void setRestDirectory(String path) {
        restDirectory = path;
    }

    /**
     * Gets the appropriate root directory for the restjavad instance (private
     * or shared).
     *
     * @return Root Directory
     */
    public static String getRootDirectory() {
        // The root is the default "/var/config/rest" unless setRestDirectory gave a non-null path.
        // A sandbox id, when set, adds one more level. For example, with no rest directory and a
        // sandbox id set, the result is "/var/config/rest/" followed by the UUID in its standard
        // hyphenated text form. The derived download, ecm and madm directories all follow this
        // root, so they move into the sandbox too.
        String rootDirectory = WellKnownPorts.ROOT_FILE_DIRECTORY;

        if (restDirectory != null) {
            rootDirectory = restDirectory;
        }

        UUID sandboxId = getSandboxId();
        if (sandboxId == null) {
            return rootDirectory;
        }

        return String.format("%s/%s", rootDirectory, sandboxId.toString());
    }

    public static String getFileDownloadDirectory() {
        // FILE_DOWNLOAD_DIRECTORY_RELATIVE_PATH starts with "/", so plain concatenation gives one
        // separator. With the default root this is "/var/config/rest/downloads". A root ending in
        // "/" would give a doubled slash.
        return String.format("%s%s", getRootDirectory(), WellKnownPorts.FILE_DOWNLOAD_DIRECTORY_RELATIVE_PATH);
    }

    public static String getFileDownloadTempDirectory() {
        // With the default root this is "/var/config/rest/downloads/tmp".
        return WellKnownPorts.getFileDownloadDirectory() + "/tmp";
    }

    /**
     * Gets the base directory for HTML presentation files: the rest directory
     * if it was set, otherwise <code>PRESENTATION_FILE_DIRECTORY</code>.
     *
     * @return
     */
    public static String getPresentationFileDirectory() {
        // Unlike getRootDirectory, this never appends the sandbox id. It returns the rest
        // directory unchanged whenever one is set, and the default root is not used here.
        if (restDirectory != null) {
            return restDirectory;
        }

        return PRESENTATION_FILE_DIRECTORY;
    }

    /**
     * Gets the directory to save ecm's downloads.
     *
     * @return Directory to save downloads..
     */
    public static String getEcmDownloadsDirectory() {
        // With the default root and no sandbox, this is "/var/config/rest/ecm".
        return String.format("%s%s", getRootDirectory(), WellKnownPorts.ECM_FILE_DIRECTORY_RELATIVE_PATH);
    }

    /**
     * Gets the directory to save models, asm, afm, apm downloads.
     *
     * @return Directory to save downloads..
     */
    public static String getMadmDownloadsDirectory() {
        // With the default root and no sandbox, this is "/var/config/rest/madm".
        return String.format("%s%s", getRootDirectory(), WellKnownPorts.MADM_FILE_DIRECTORY_RELATIVE_PATH);
    }

    public static void setStorageConfFile(String storageConfFile) {
        WellKnownPorts.storageConfFile = storageConfFile;
    }

    public static String getStorageConfFile() {
        return storageConfFile;
    }

    /**
     * Creates and returns a storage query URI
     *
     * @param key
     * @param appendChildrenQuery
     * @param generation
     *
     * @return
     */
    public static URI getStorageQueryUri(String key, boolean appendChildrenQuery, Long generation) {
        // Uses "values" as the children value and reads the current storage URI at call time, not
        // when the caller was set up.
        return getStorageQueryUri(key, appendChildrenQuery, "values", generation, getStorageUri());
    }

    /**
     * Creates and returns a storage query URI
     *
     * @param key
     * @param appendChildrenQuery
     * @param generation
     * @param storageUri
     *            - the storage server URI to use
     * @return
     */
    public static URI getStorageQueryUri(String key, boolean appendChildrenQuery, Long generation, URI storageUri) {
        return getStorageQueryUri(key, appendChildrenQuery, "values", generation, storageUri);
    }

    /**
     * Creates and returns a storage query URI
     *
     * @param key
     * @param appendChildrenQuery
     * @param childrenQueryParamValue
     * @param generation
     * @param storageUri
     *            - the storage server URI to use
     * @return
     */
    public static URI getStorageQueryUri(String key, boolean appendChildrenQuery,
            String childrenQueryParamValue, Long generation, URI storageUri) {

        URI storageQueryUri = null;
        ArrayList<String> queryParams = getStorageQueryParams(key, appendChildrenQuery, childrenQueryParamValue,
                generation);

        // An explicit storageUri wins. A null one falls back to StorageUri as it stands at call
        // time, which is itself null until configure or configureStorageUri has run with a path.
        if (storageUri != null) {
            storageQueryUri = RestHelper.buildUriWithQuerySafe(storageUri, queryParams.toArray(new String[] {}));
        } else {
            storageQueryUri = RestHelper.buildUriWithQuerySafe(StorageUri, queryParams.toArray(new String[] {}));
        }

        return storageQueryUri;
    }

    /**
     * Builds a flat list of alternating names and values, in the fixed order key, children,
     * generation. For key "a", appendChildrenQuery true, childrenQueryValue "values" and
     * generation 5, the list is ["key", "a", "children", "values", "generation", "5"]. The key
     * pair is always present, even when key is null. Children is added only when requested, and
     * generation only when it is non-null.
     */
    static ArrayList<String> getStorageQueryParams(String key, boolean appendChildrenQuery,
            String childrenQueryValue, Long generation) {
        ArrayList<String> queryParams = new ArrayList<String>();
        queryParams.add("key");
        queryParams.add(key);

        if (appendChildrenQuery) {
            queryParams.add("children");
            queryParams.add(childrenQueryValue);
        }

        if (generation != null) {
            queryParams.add("generation");
            queryParams.add(generation.toString());
        }

        return queryParams;
    }

    /**
     * Sets or clears the TMOS platform flag
     *
     * @param isTmosPlatform
     *            a flag indicating whether TMOS is in use
     */
    public static void setTmosPlatform(boolean isTmosPlatform) {
        WellKnownPorts.isTmosPlatform = isTmosPlatform;
    }

    /**
     * Gets the TMOS platform flag
     *
     * @return a flag indicating whether we are running in TMOS
     */
    public static boolean isTmosPlatform() {
        // Returns false until setTmosPlatform(true) is called.
        return WellKnownPorts.isTmosPlatform;
    }

    /**
     * Sets whether SSL is enabled
     *
     * @param gotIt
     *            The desired value of the field
     */
    public static void setSslEnabled(boolean gotIt) {
        WellKnownPorts.isSslEnabled = gotIt;
    }

    /**
     * Retrieve whether SSL is enabled
     *
     * @return value indicating if SSL is enabled
     */
    public static boolean isSslEnabled() {
        // Returns true until setSslEnabled(false) is called. This flag has no effect on the
        // internal URIs built in this class.
        return WellKnownPorts.isSslEnabled;
    }

    /**
     * Get the address of the tmm traffic interface that is reachable by the
     * internal restjavad framework, null if could not determine.
     */
    public static String getTrafficInterfaceAddress() {
        return trafficAddress;
    }

    /**
     * Set the address of the tmm traffic interface that is reachable by the
     * internal restjavad framework.
     *
     * OR null if could not determine.
     */
    public static void setTrafficInterfaceAddress(String address) {
        // Null is accepted and means the address could not be determined.
        WellKnownPorts.trafficAddress = address;
    }

    /**
     * Set the local product description.
     *
     * @param product product description such as "BIG-IP" or "BIG-IQ".
     */
    public static void setLocalProductDescription(String product) {
        // Any string is accepted. Only exact matches of the two product constants make
        // isBigIpProduct or isBigIqProduct true.
        WellKnownPorts.localProduct = product;
    }

    /**
     * Get the local product description.
     *
     * @return Local product such as "BIG-IP" or "BIG-IQ".
     */
    public static String getLocalProductDescription() {
        return WellKnownPorts.localProduct;
    }

    /**
     * Is the local product a BIG-IP product?
     *
     * @return true if local is a BIG-IP; False otherwise.
     */
    public static boolean isBigIpProduct() {
        // Null-safe: returns false while no product description has been set. The match is exact
        // and case-sensitive against BIG_IP_PRODUCT.
        return localProduct != null ? WellKnownPorts.localProduct.equals(BIG_IP_PRODUCT) : false;
    }

    /**
     * Is the local product a BIG-IQ product?
     *
     * @return true if local is a BIG-IQ; False otherwise.
     */
    public static boolean isBigIqProduct() {
        // Same rule as isBigIpProduct, matched against BIG_IQ_PRODUCT.
        return localProduct != null ? WellKnownPorts.localProduct.equals(BIG_IQ_PRODUCT) : false;
    }

    /**
     * Set the sandbox ID used by the framework.
     *
     * @param sandboxId
     *            UUID of the sandbox id as a string.
     */
    public static void setSandboxId(String sandboxId) {
        if (sandboxId == null) {
            WellKnownPorts.sandboxId = null;
            return;
        }

        // UUID.fromString throws IllegalArgumentException on text that is not a UUID. The
        // assignment then never happens, so the previous sandbox id stays in place. Passing null
        // is the only way to clear it.
        WellKnownPorts.sandboxId = UUID.fromString(sandboxId);
    }

    /**
     * Get the sandbox ID used by the framework.
     *
     * @return UUID of the sandbox id or null.
     */
    public static UUID getSandboxId() {
        // Null while no sandbox is set. getRootDirectory then uses the root without a sandbox
        // level.
        return WellKnownPorts.sandboxId;
    }

    /**
     * Set the machine ID used by the framework.
     *
     * @param machineIdStr
     *            UUID of the machine id as a string.
     */
    public static void setMachineId(String machineIdStr) {
        if (machineIdStr == null) {
            Logger.getAnonymousLogger().info("machineId set to null.");
            WellKnownPorts.machineId = null;
            return;
        }

        // A malformed string throws here, before the log line. The old machine id is kept and
        // nothing is logged.
        WellKnownPorts.machineId = UUID.fromString(machineIdStr);
        // Logs the parsed UUID, not the raw argument, so the text appears in UUID's canonical
        // form.
        Logger.getAnonymousLogger().info("machineId set to " + machineId);
    }

    /**
     * Get the machine ID used by the framework.
     *
     * @return UUID of the machine id or null.
     */
    public static UUID getMachineId() {
        // Null until setMachineId is given a valid UUID string, and null again after
        // setMachineId(null).
        return WellKnownPorts.machineId;
    }

    /**
     * Set public https port address used by the framework.
     *
     * @param httpsPort
     */
    public static void setPublicHttpsPort(int httpsPort) {
        // Stored as given. No range check is made here, and the scheme constants are not
        // consulted.
        WellKnownPorts.httpsPort = httpsPort;
    }

    /**
     * Get public https port address used by the framework.
     *
     * @return The https port to use for public traffic or
     *         DEFAULT_HTTPS_PORT_NUMBER if not configured.
     */
    public static int getPublicHttpsPort() {
        // Returns DEFAULT_HTTPS_PORT_NUMBER (443) until setPublicHttpsPort is called.
        return httpsPort;
    }

    /**
     * Indicates if we should use the NonBlockingConnectionThreadPool or not
     *
     * @param value
     */
    public static void setUseNonBlockingConnectionThreadPool(boolean value) {
        WellKnownPorts.useNonBlockingConnectionThreadPool = value;
    }

    /**
     * Indicates if we should use the NonBlockingConnectionThreadPool or not
     *
     * @return boolean
     */
    public static boolean useNonBlockingConnectionThreadPool() {
        // Returns false until setUseNonBlockingConnectionThreadPool(true) is called.
        boolean result = useNonBlockingConnectionThreadPool;
        return result;
    }

    /**
     * Set the connection thread pool max threads used by the framework.
     *
     * @param value
     */
    public static void setConnectionThreadPoolMaxThreads(int value) {
        // Stored as given. No range check is made here.
        WellKnownPorts.connectionThreadPoolMaxThreads = value;
    }

    /**
     * Get the connection thread pool max threads used by the framework.
     *
     * @return
     */
    public static int getConnectionThreadPoolMaxThreads() {
        return connectionThreadPoolMaxThreads;
    }
}
