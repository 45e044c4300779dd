/*
 * Collects hardware, software, license, network and cluster facts about the local device into one
 * in-memory DeviceInfoState and serves that object on GET. On a TMOS platform, onStart sends
 * one-shot GETs to several other local workers once each becomes available. It also starts a
 * discovery chain that runs the framework version, cluster flag, host MAC and sys-device queries
 * in strict sequence, each step calling the next from its completion or failure handler. The last
 * step fans out to the HAL UUID, trust domain and cluster management IP lookups, then schedules
 * the whole chain again, so it repeats every DEVICE_REFRESH_MS. The worker completes its own
 * startup only after the first sys-device query finishes; off TMOS it starts at once with no
 * discovery.
 */
package com.f5.rest.workers.device;

import com.f5.mcp.data.DataIpAddress;
import com.f5.mcp.data.DataNumeric;
import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.Bool;
import com.f5.mcp.schema.cent_mgmt.CentMgmtModule;
import com.f5.mcp.schema.cent_mgmt.SysDevice;
import com.f5.mcp.schema.cent_mgmt.TrustDomain;
import com.f5.mcp.schema.cluster.Cluster;
import com.f5.mcp.schema.cluster.ClusterModule;
import com.f5.mcp.schema.common_msgs.CommonMsgsModule;
import com.f5.mcp.schema.ltm.DbVariable;
import com.f5.mcp.schema.ltm.LtmModule;
import com.f5.mcp.schema.net.Interface;
import com.f5.mcp.schema.net.NetModule;
import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.ShellExecutor;
import com.f5.rest.common.SystemShellHelper;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.mcp.McpOperation;
import com.f5.rest.mcp.McpRequestCompletion;
import com.f5.rest.mcp.McpRequestSender;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.DeviceInfoState;
import com.f5.rest.workers.ShellExecutionResult;
import com.f5.rest.workers.adc.ltm.NetInterfaceCollectionState;
import com.f5.rest.workers.adc.ltm.NetInterfaceState;
import com.f5.rest.workers.adc.ltm.NetInterfaceWorker;
import com.f5.rest.workers.adc.ltm.SysHardwareVersionInfoCollectionState;
import com.f5.rest.workers.adc.ltm.SysHardwareVersionInfoState;
import com.f5.rest.workers.adc.ltm.SysHardwareVersionInfoWorker;
import com.f5.rest.workers.adc.ltm.SysPlatformCollectionState;
import com.f5.rest.workers.adc.ltm.SysPlatformState;
import com.f5.rest.workers.adc.ltm.SysPlatformWorker;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusCollectionState;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusState;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusWorker;
import com.f5.rest.workers.adc.ltm.SysSystemInfoCollectionState;
import com.f5.rest.workers.adc.ltm.SysSystemInfoState;
import com.f5.rest.workers.adc.ltm.SysSystemInfoWorker;
import com.f5.rest.workers.license.LicenseState;

import java.net.URI;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

// This class retrieves low level device information from mcp. It
// maintains a single state, that is querieable via GET. The information
// in this worker is not persisted to disk.
//

public class DeviceInfoWorker extends RestWorker {
    public static final String WORKER_URI_PATH = WellKnownPorts.DEVICE_INFO_WORKER_URI_PATH;

    /**
     * The single state instance served by every GET. Completion handlers from discovery and from
     * the peer-worker GETs write its fields, most of them inside synchronized (state) blocks.
     */
    private final DeviceInfoState state;
    /**
     * Shell pipeline whose output setHalUuid parses. grep keeps the dmidecode line holding "UUID:"
     * followed by hex digits and dashes, and sed strips the label and the surrounding whitespace
     * so only the UUID value is printed.
     */
    private static final String HAL_UUID_COMMAND = "/usr/sbin/dmidecode | "
            + "/bin/grep 'UUID:\\s*[[:xdigit:]-]*\\s*' | "
            + "/bin/sed 's/\\s*UUID:\\s*\\([^ ]\\+\\)\\s*/\\1/'";

    /**
     * Handle to the most recently scheduled discovery run. scheduleRefresh overwrites it on each
     * pass, so onShutdown cancels the pending one.
     */
    private TimerTask scheduledRefresh = null;

    /**
     * 30 seconds, that is 30000 ms: the delay between discovery passes. It is also reported in
     * whole seconds (30000 / 1000 = 30) in the retry log message.
     */
    public static final int DEVICE_REFRESH_MS = (int) TimeUnit.SECONDS.toMillis(30);

    /**
     * Limit passed to the ShellExecutor that runs the rpm version query.
     */
    private static final int RPM_QUERY_TIMEOUT_SECONDS = 10;

    /**
     * Sentinel stored in restFrameworkVersion when the rpm query fails. Any value other than null
     * or this one stops further rpm queries.
     */
    public static final String FRAMEWORK_HEALTH_ERROR = "error";

    /**
     * Name of the interface whose MAC address getHostMac reads as the host MAC.
     */
    public static final String MANAGEMENT_NAME = "mgmt";

    /**
     * Name of the db variable that getCluster reads; a value equal to the text of Bool.TRUE means
     * clustered.
     */
    public static final String CLUSTERED_ENVIRONMENT = "clustered.environment";
    /**
     * Set after the first failed HAL UUID read, so setHalUuid never runs the dmidecode pipeline
     * again for this worker instance.
     */
    private boolean halUuidIsUnsettable = false;

    private static final String DEFAULT_CLUSTER_NAME = "default";

    /**
     * Lower-case substring searched for in the lower-cased platform marketing name. For example,
     * "Example Virtual Edition" lowercases to a string containing it, so isVirtual becomes true.
     */
    private static final String VE_PRODUCT_NAME = "virtual edition";

    /**
     * Prefix tested against the lower-cased platform id in getSysDeviceInfo; an id starting with
     * "Z" or "z" marks the device as virtual.
     */
    private static final String VE_PLATFORM_PREFIX = "z";

    public DeviceInfoWorker() {
        this.state = new DeviceInfoState();
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // The worker is made public and selfLink takes the public form of its URI before either
        // startup branch, so selfLink is present even off TMOS.
        super.setPublic(true);
        this.state.selfLink = RestHelper.makePublicUri(getUri());
        createLogger();

        // Off TMOS there is no mcp to query, so startup completes here. The state then holds only
        // selfLink plus the time and address that onGet fills in.
        if (!WellKnownPorts.isTmosPlatform()) {
            super.onStart(getServer());
            getLogger().info("On non-tmos platform, skipping device information discovery");
            return;
        }
        // Starts the discovery chain once with a zero delay argument; later passes are scheduled
        // by getSysDeviceInfo, not here. The getStateWhenAvailable calls below run independently
        // of this chain and of each other, and each fills its own fields.
        this.scheduledRefresh = scheduleTaskOnce(new Runnable() {

            @Override
            public void run() {
                getCoreDiscoveryInfo();
            }
        }, 0);

        getStateWhenAvailable(SysPlatformWorker.WORKER_URI_PATH, new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                // getMcpSingleton returns the first row, or null on an empty table; in that case
                // these fields stay unset.
                SysPlatformState mcpState = getMcpSingleton(operation,
                        SysPlatformCollectionState.class);
                if (mcpState == null) {
                    return;
                }

                synchronized (DeviceInfoWorker.this.state) {
                    DeviceInfoWorker.this.state.physicalMemory = mcpState.physicalMemory;
                    DeviceInfoWorker.this.state.platformMarketingName = mcpState.marketingName;
                    // isVirtual is also written by getSysDeviceInfo from the platform id, so
                    // whichever handler runs last decides the value.
                    DeviceInfoWorker.this.state.isVirtual = DeviceInfoWorker.this.state.platformMarketingName
                            .toLowerCase().contains(VE_PRODUCT_NAME);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                logFailedGetToMcpWorker(ex);
            }

        });

        getStateWhenAvailable(SysSystemInfoWorker.WORKER_URI_PATH, new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                SysSystemInfoState mcpState = getMcpSingleton(operation,
                        SysSystemInfoCollectionState.class);
                if (mcpState == null) {
                    return;
                }
                synchronized (DeviceInfoWorker.this.state) {
                    // Only the chassis serial number is taken from the system info row.
                    DeviceInfoWorker.this.state.chassisSerialNumber = mcpState.chassisSerialNumber;
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                logFailedGetToMcpWorker(ex);
            }
        });

        getStateWhenAvailable(SysHardwareVersionInfoWorker.WORKER_URI_PATH,
                new RestRequestCompletion() {

                    @Override
                    public void completed(RestOperation operation) {
                        SysHardwareVersionInfoState mcpState = null;
                        SysHardwareVersionInfoCollectionState collection = operation
                                .getTypedBody(SysHardwareVersionInfoCollectionState.class);
                        // Picks the first row named "cpus". Rows with a null name are skipped so
                        // equals is never called on null; if no row matches, cpu stays unset.
                        for (SysHardwareVersionInfoState state : collection.items) {
                            if (state.name == null) {
                                continue;
                            }
                            if (state.name.equals("cpus")) {
                                mcpState = state;
                                break;
                            }
                        }
                        if (mcpState == null) {
                            return;
                        }

                        synchronized (DeviceInfoWorker.this.state) {
                            DeviceInfoWorker.this.state.cpu = mcpState.model;
                        }
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        logFailedGetToMcpWorker(ex);
                    }

                });

        getStateWhenAvailable(SysSoftwareStatusWorker.WORKER_URI_PATH, new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                SysSoftwareStatusCollectionState mcpState = operation
                        .getTypedBody(SysSoftwareStatusCollectionState.class);

                // Each completion replaces the whole slot list with one BootLocationState per
                // software-status row, so slots from an earlier response do not accumulate.
                DeviceInfoWorker.this.state.slots = new ArrayList<BootLocationState>();

                for (SysSoftwareStatusState mcpItem : mcpState.items) {
                    BootLocationState bootLocation = new BootLocationState();
                    bootLocation.volume = mcpItem.volume;
                    bootLocation.product = mcpItem.product;
                    bootLocation.version = mcpItem.version;
                    bootLocation.build = mcpItem.build;
                    bootLocation.isActive = mcpItem.active;

                    synchronized (DeviceInfoWorker.this.state) {
                        DeviceInfoWorker.this.state.slots.add(bootLocation);
                    }
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                logFailedGetToMcpWorker(ex);
            }

        });

        getStateWhenAvailable("tm/shared/licensing/registration", new RestRequestCompletion() {

            // Flag kept on this completion object. The same object is passed below as the
            // subscription target, so later license change notifications re-enter completed and
            // see this flag.
            boolean subscribedToLicenseChanges = false;

            @Override
            public void completed(RestOperation operation) {
                LicenseState licenseState = operation.getTypedBody(LicenseState.class);

                synchronized (DeviceInfoWorker.this.state) {
                    // A fresh LicenseState copies only the registration key, end time and active
                    // modules, is stamped with the current UTC microseconds, and replaces the
                    // previous copy on every call.
                    DeviceInfoWorker.this.state.license = new LicenseState();
                    DeviceInfoWorker.this.state.license.registrationKey = licenseState.registrationKey;
                    DeviceInfoWorker.this.state.license.licenseEndDateTime = licenseState
                            .licenseEndDateTime;
                    DeviceInfoWorker.this.state.license.activeModules = licenseState.activeModules;
                    DeviceInfoWorker.this.state.license.lastUpdateMicros = RestHelper
                            .getNowMicrosUtc();
                    // Once subscribed, a call only refreshes the copy above; returning here also
                    // releases the lock.
                    if (this.subscribedToLicenseChanges == true) {
                        return;
                    }
                    RestRequestCompletion subscribeCompletion = new RestRequestCompletion() {

                        @Override
                        public void completed(RestOperation operation) {
                            // The flag is set only when the subscription POST succeeds, so until
                            // then each call of completed sends another subscription request.
                            subscribedToLicenseChanges = true;
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            getLogger().severe("Failed to subscribe the license changes:" + ex.getMessage());
                        }

                    };

                    RestOperation request = RestOperation.
                            create().
                            setUri(makeLocalUri("tm/shared/licensing/registration")).
                            setCompletion(subscribeCompletion);

                    try {
                        // Passing this makes the outer completion the handler for subscription
                        // notifications, so license changes update state.license without a new
                        // GET.
                        sendPostForSubscription(request, getServer(), this);
                    } catch (Exception e) {
                        getLogger().severe("Failed to subscribe the license changes:" + e.getMessage());
                    }
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                logFailedGetToMcpWorker(ex);
            }

        });

        getStateWhenAvailable(NetInterfaceWorker.WORKER_URI_PATH, new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                NetInterfaceCollectionState interfaces = operation
                        .getTypedBody(NetInterfaceCollectionState.class);

                // Replaced wholesale with the names of every interface in the collection, in the
                // order returned.
                DeviceInfoWorker.this.state.interfaces = new ArrayList<String>();

                for (NetInterfaceState iface : interfaces.items) {
                    DeviceInfoWorker.this.state.interfaces.add(iface.name);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                logFailedGetToMcpWorker(ex);
            }
        });
    }

    @Override
    public void onShutdown() {
        // The task is read into a local so the field can be cleared before the task is cancelled.
        // If nothing was ever scheduled, as off TMOS, there is nothing to cancel.
        TimerTask refreshTask = this.scheduledRefresh;
        if (refreshTask == null) {
            return;
        }
        this.scheduledRefresh = null;
        refreshTask.cancel();
    }

    @Override
    public void onGet(RestOperation getRequest) {
        // Stamped on each GET; getSysDeviceInfo also stamps it at the end of each discovery pass.
        state.time = System.currentTimeMillis();
        //
        // Update the device address if it changed since we initially looked it up
        //
        if ((WellKnownPorts.getTrafficInterfaceAddress() != null)
                && (!WellKnownPorts.getTrafficInterfaceAddress().equals(
                        this.state.address))) {
            // Only a non-null address that differs from the stored one is copied, so a null lookup
            // never erases a known address.
            synchronized (this.state) {
                this.state.address = WellKnownPorts
                        .getTrafficInterfaceAddress();
            }
        }
        // The body is the shared state object as it stands now; fields that discovery has not yet
        // filled are returned unset.
        getRequest.setBody(this.state);
        getRequest.complete();
    }

    /**
     * Entry point of each discovery pass, called by the one-shot task from onStart and by each
     * refresh task.
     */
    private void getCoreDiscoveryInfo() {
        getFrameworkVersionAndRestOfCoreDiscoveryInfo();
    }

    /**
     * First link of the chain. It queries the f5-rest-java-libs package version only while no good
     * value is known, then continues with getCluster on every outcome.
     */
    private void getFrameworkVersionAndRestOfCoreDiscoveryInfo() {

        // Only need to get the framework version until it has been read successfully
        if (this.state.restFrameworkVersion != null &&
                !this.state.restFrameworkVersion.equals(FRAMEWORK_HEALTH_ERROR)) {
            getCluster();
            return;
        }

        // The queryformat prints version and release joined by a dash, and that output is stored
        // as the version string as it is.
        String rpmQueryCommand = "rpm -q --queryformat %{version}-%{release} f5-rest-java-libs";
        ShellExecutor rpmQuery = new ShellExecutor(rpmQueryCommand,
                RPM_QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        CompletionHandler<ShellExecutionResult> executionFinishedHandler = new CompletionHandler<ShellExecutionResult>() {

            @Override
            public void completed(ShellExecutionResult rpmQueryResult) {
                // A non-zero exit stores the error sentinel, so the next pass, 30 seconds later,
                // runs the query again; for example, exit code 1 gives "error" and then a retry.
                // Both this branch and the exception path still call getCluster, so the chain
                // continues.
                if (rpmQueryResult.getExitStatus() != 0) {
                    String errorLog = rpmQueryCommand + " failed with exit code=" +
                            rpmQueryResult.getExitStatus() + ", stdout + stderr=" +
                            rpmQueryResult.getOutput();
                    getLogger().warning(errorLog);
                    DeviceInfoWorker.this.state.restFrameworkVersion = FRAMEWORK_HEALTH_ERROR;
                } else {
                    DeviceInfoWorker.this.state.restFrameworkVersion = rpmQueryResult.getOutput();
                }
                getCluster();
            }

            @Override
            public void failed(Exception ex, ShellExecutionResult rpmQueryResult) {
                getLogger().warningFmt("caught exception executing %s: %s", rpmQueryCommand,
                        RestHelper.throwableStackToString(ex));
                DeviceInfoWorker.this.state.restFrameworkVersion = FRAMEWORK_HEALTH_ERROR;
                getCluster();
            }
        };
        rpmQuery.startExecution(executionFinishedHandler);
    }

    /**
     * Second link: reads the clustered db variable until a value is known, then hands over to
     * getHostMac.
     */
    private void getCluster() {
        // Once isClustered is TRUE or FALSE it is kept for the life of the worker and the query is
        // skipped.
        if (null != this.state.isClustered) {
            getHostMac();
            return;
        }

        // Prepare the completion that handles the query result.
        McpRequestCompletion clusterComplete = new McpRequestCompletion() {
            @Override
            public void completed(McpOperation operation) {
                try {
                    if (null == operation.getQueryResult() ||
                            operation.getQueryResult().isEmpty()) {
                        // the cluster variable is not set yet. Queries will come back empty. Try again
                    } else {
                        // Any value other than the text of Bool.TRUE, including an unexpected one,
                        // makes isClustered FALSE.
                        String clustered = operation.getQueryResult()
                                .getString(DbVariable.VALUE);
                        DeviceInfoWorker.this.state.isClustered = Bool.TRUE.toString().equals(
                                clustered);
                        getLogger().infoFmt(
                                "Device %s clustered.",
                                DeviceInfoWorker.this.state.isClustered.booleanValue() ? "is"
                                        : "is not");
                    }
                    // Runs whether or not a value came back; an empty result leaves isClustered
                    // null, so the next pass queries again.
                    getHostMac();
                }
                catch (Throwable t) {
                    // Any exception in this handler is routed to failed, which records it in
                    // state.errors and still continues the chain.
                    failed(new Exception(t), operation);
                }
            }

            @Override
            public void failed(Exception ex, McpOperation operation) {
                // state.errors holds only the latest failure message; later failures anywhere in
                // the chain overwrite it.
                DeviceInfoWorker.this.state.errors = String.format(
                        "Failed to find the cluster variable: %s", ex.getMessage());
                getLogger().severeFmt(DeviceInfoWorker.this.state.errors);
                getHostMac();
            }
        };

        // Build the query
        McpOperation clusterVarRequest = McpOperation.
                create().
                setAuthUser("admin").
                setOperationType(McpOperation.McpOperationType.QUERY_SINGLE).
                addDataObject(CommonMsgsModule.QueryAll, LtmModule.DbVariable,
                        DbVariable.NAME, CLUSTERED_ENVIRONMENT).
                        setCompletion(clusterComplete);

        // Send the query
        McpRequestSender.sendRequest(clusterVarRequest);
    }

    /**
     * Runs only for clustered devices. There, the floating management IP of the cluster named
     * "default" supplies managementAddress, which getSysDeviceInfo leaves alone in that case. Its
     * handlers call nothing further, so it ends this branch of the chain.
     */
    private void getClusterMgmtIp() {
        if (!Boolean.TRUE.equals(this.state.isClustered)) {
            return;
        }

        // Prepare the completion that handles the query result.
        McpRequestCompletion mgmtIpComplete = new McpRequestCompletion() {

            @Override
            public void completed(McpOperation operation) {
                try {
                    // Sanity test
                    if ((null == operation.getQueryResult() || operation.getQueryResult().isEmpty()))
                    {
                        // the cluster address is not set yet. Queries will come back empty. We'll try again
                        return;
                    }

                    // Look for the management address, set in the DeviceInfoState instance
                    DataIpAddress mgmtIp = operation.getQueryResult().getIpAddress(
                            Cluster.FLOAT_MGMT_IP);
                    String mgmtIpStr = (null != mgmtIp ? mgmtIp.toString() : null);
                    // Only a non-null address that differs from the stored one is written and
                    // logged, so an unchanged IP is not logged every 30 seconds.
                    if ((null != mgmtIpStr) &&
                            (!mgmtIpStr.equals(DeviceInfoWorker.this.state.managementAddress))) {
                        synchronized (DeviceInfoWorker.this.state) {
                            DeviceInfoWorker.this.state.managementAddress = mgmtIpStr;
                        }
                        getLogger().infoFmt("Device is clustered with mgmt IP  %s.",
                                DeviceInfoWorker.this.state.managementAddress);
                    }

                    return;
                }
                catch (Throwable t) {
                    getLogger().severe(RestHelper.throwableStackToString(t));
                    // The exception is logged with its stack trace and also passed to failed,
                    // which records it in state.errors. Rescheduling belongs to getSysDeviceInfo,
                    // so later passes still run.
                    failed(new Exception(t), operation);
                }
            }

            @Override
            public void failed(Exception ex, McpOperation operation) {
                DeviceInfoWorker.this.state.errors = String.format(
                        "Failed to find the cluster mgmt address: %s", ex.getMessage());
                getLogger().warningFmt(DeviceInfoWorker.this.state.errors);
            }
        };

        // Build the query
        McpOperation clusterVarRequest = McpOperation.
                create().
                setAuthUser("admin").
                setOperationType(McpOperation.McpOperationType.QUERY_SINGLE).
                addDataObject(CommonMsgsModule.QueryAll, ClusterModule.Cluster,
                        Cluster.NAME, "default").
                        setCompletion(mgmtIpComplete);

        // Send the query
        McpRequestSender.sendRequest(clusterVarRequest);
    }

    /**
     * Retrieves the MAC address of the management interface as the host mac,
     * unless it is already known or the device is clustered.
     */
    private void getHostMac() {
        // Clustered devices skip this query, and a known MAC is never read again; both cases go
        // straight to getSysDeviceInfo.
        if (null != this.state.hostMac || Boolean.TRUE.equals(this.state.isClustered)) {
            getSysDeviceInfo();
            return;
        }

        // Prepare the completion that handles the query result.
        McpRequestCompletion mgmtComplete = new McpRequestCompletion() {

            @Override
            public void completed(McpOperation operation) {
                try {
                    if (null == operation.getQueryResult() ||
                            operation.getQueryResult().isEmpty()) {
                        // the interface values mayn't be populated, try again
                    } else {
                        // The MAC is stored in its string form. An empty result leaves hostMac
                        // null, so the next pass queries again.
                        DeviceInfoWorker.this.state.hostMac = operation.getQueryResult()
                                .getMacAddress(Interface.MAC_ADDR)
                                .toString();
                        getLogger().infoFmt("Got host MAC for device: %s",
                                DeviceInfoWorker.this.state.hostMac);
                    }
                    getSysDeviceInfo();
                }
                catch (Throwable t) {
                    failed(new Exception(t), operation);
                }
            }

            @Override
            public void failed(Exception ex, McpOperation operation) {
                DeviceInfoWorker.this.state.errors = String.format(
                        "Failed to find the host mac: %s", ex.getMessage());
                getLogger().severeFmt(DeviceInfoWorker.this.state.errors);
                getSysDeviceInfo();
            }
        };

        // Build the query
        McpOperation interfaceQueryRequest = McpOperation.
                create().
                setAuthUser("admin").
                setOperationType(McpOperation.McpOperationType.QUERY_SINGLE).
                addDataObject(CommonMsgsModule.QueryAll, NetModule.Interface,
                        Interface.NAME, MANAGEMENT_NAME).setCompletion(mgmtComplete);

        // Send the query
        McpRequestSender.sendRequest(interfaceQueryRequest);
    }

    /**
     * Reads all trust domain rows with a plain QUERY and keeps the GUID of the first. With no
     * rows, trustDomainGuid keeps its previous value. Failures are only logged and never touch
     * state.errors.
     */
    private void getTrustDomainInfo() {
        McpOperation infoQueryRequest = McpOperation.
                create().
                setAuthUser("admin").
                addDataObject(CommonMsgsModule.QueryAll, CentMgmtModule.TrustDomain).
                setOperationType(McpOperation.McpOperationType.QUERY).
                setCompletion(new McpRequestCompletion() {

                    @Override
                    public void completed(McpOperation operation) {
                        try {
                            DataObject[] dataSet = operation.getQueryResultArray();
                            if (dataSet.length > 0) {

                                DataObject data = dataSet[0];
                                synchronized (DeviceInfoWorker.this.state) {
                                    DeviceInfoWorker.this.state.trustDomainGuid = data
                                            .getString(TrustDomain.GUID);
                                }
                            }
                        }
                        catch (Throwable t) {
                            Exception ex = RestHelper.convertToException(t);
                            failed(ex, operation);
                        }
                    }

                    @Override
                    public void failed(Exception ex, McpOperation operation) {
                        getLogger().warningFmt("unable to get trust domain info: %s", ex);
                    }
                });
        McpRequestSender.sendRequest(infoQueryRequest);
    }

    /**
     * Runs the next pass of the discovery chain DEVICE_REFRESH_MS from now.
     */
    private void scheduleRefresh() {
        // Each pass stores its new task here, replacing the reference to the task that just ran,
        // so onShutdown cancels only the pending one.
        this.scheduledRefresh = scheduleTask(new Runnable() {

            @Override
            public void run() {
                getCoreDiscoveryInfo();
            }
        }, true, DEVICE_REFRESH_MS, 0, 1);
    }

    /**
     * Utility function which retrieves basic TM properties using the mcp worker
     */
    private void getSysDeviceInfo() {
        // Last link of the chain. Each path through the handlers below ends in exactly one
        // scheduleRefresh call, which keeps a single pass pending at a time.
        McpOperation InfoQueryRequest = McpOperation.
                create().
                setAuthUser("admin").
                addDataObject(CommonMsgsModule.QueryAll, CentMgmtModule.SysDevice).
                setOperationType(McpOperation.McpOperationType.QUERY).
                setCompletion(new McpRequestCompletion() {
                    // Set once completed() runs: its finally schedules the next pass.
                    boolean completedRan = false;

                    @Override
                    public void completed(McpOperation operation) {
                      // Set first so that a call to failed from the catch below does not schedule
                      // a second refresh on top of the one in the finally block.
                      this.completedRan = true;
                      final RestLogger logger = createLogger();
                        try {
                            DataObject[] dataSet = operation.getQueryResultArray();
                            for (DataObject data : dataSet) {
                                // Only the row whose self flag prints as "true" is copied; every
                                // other sys-device row is ignored.
                                DataNumeric isSelf = data.getSimpleDefault(SysDevice.SELF_DEVICE);
                                if (isSelf.toString().equals("true")) {
                                    synchronized (DeviceInfoWorker.this.state) {
                                        // For clustered devices the management address comes from
                                        // getClusterMgmtIp instead, so it is not overwritten here.
                                        if (!Boolean.TRUE
                                                .equals(DeviceInfoWorker.this.state.isClustered)) {
                                            DeviceInfoWorker.this.state.managementAddress = data
                                                    .getIpAddress(SysDevice.MGMT_IP).toString();
                                        }

                                        DeviceInfoWorker.this.state.baseMac = data
                                                .getMacAddress(SysDevice.BASE_MAC).toString();
                                        DeviceInfoWorker.this.state.hostname = data
                                                .getString(SysDevice.HOSTNAME);
                                        DeviceInfoWorker.this.state.product = data
                                                .getString(SysDevice.PRODUCT);
                                        DeviceInfoWorker.this.state.version = data
                                                .getString(SysDevice.VERSION);
                                        DeviceInfoWorker.this.state.build = data
                                                .getString(SysDevice.BUILD);
                                        DeviceInfoWorker.this.state.edition = data
                                                .getString(SysDevice.EDITION);
                                        DeviceInfoWorker.this.state.platform = data
                                                .getString(SysDevice.PLATFORM_ID);
                                        DeviceInfoWorker.this.state.address = WellKnownPorts
                                                .getTrafficInterfaceAddress();
                                        DeviceInfoWorker.this.state.machineId = WellKnownPorts
                                                .getMachineId();
                                        // The platform id is lower-cased before the prefix test;
                                        // for example, "Z100" gives "z100", so isVirtual is true.
                                        // This overrides the value derived from the marketing name
                                        // in onStart whenever it runs later.
                                        DeviceInfoWorker.this.state.isVirtual = DeviceInfoWorker.this.state.platform
                                                .toLowerCase().startsWith(VE_PLATFORM_PREFIX);
                                        DeviceInfoWorker.this.state.mcpDeviceName = data.getString(SysDevice.NAME);
                                    }
                                }
                            }
                            // These follow-ups run after the self row is copied, so the cluster
                            // management IP lookup sees the isClustered value set earlier in the
                            // chain. Exceptions they throw synchronously land in the catch below.
                            setHalUuid();
                            getTrustDomainInfo();
                            getClusterMgmtIp();
                        }
                        catch (Throwable t) {
                            Exception ex = RestHelper.convertToException(t);
                            failed(ex, operation);
                        }
                        finally {
                            // Schedule the next refresh and complete startup if not done yet.
                            DeviceInfoWorker.this.state.time = System.currentTimeMillis();
                            scheduleRefresh();
                            // super.onStart is called only while isStarted reports false. On TMOS
                            // the worker therefore completes startup after the first sys-device
                            // query finishes, and later passes skip this step.
                            if (!DeviceInfoWorker.super.isStarted()) {
                                try {
                                    DeviceInfoWorker.super.onStart(getServer());
                                }
                                catch (Throwable t) {
                                  Exception ex = RestHelper.convertToException(t);
                                    // Startup errors are logged together with the traffic address.
                                    // The refresh is already scheduled, so the next pass calls
                                    // super.onStart again if the worker is still not started.
                                    logger
                                            .severeFmt(
                                                    "DeviceInfoWorker startup failed[%s]: %s",
                                                    DeviceInfoWorker.this.state.address,
                                                    ex);
                                }
                            }
                        }
                    }

                    @Override
                    public void failed(Exception ex, McpOperation operation) {
                        RestLogger logger = createLogger();
                        logger
                                .severeFmt(
                                        "DeviceInfoWorker failed to retrieve all properties. Will retry in %s seconds: %s",
                                        DEVICE_REFRESH_MS / 1000,
                                        RestHelper.throwableStackToString(ex));
                        // A failed query retries here; startup completes on a later good pass.
                        if (!this.completedRan) {
                            scheduleRefresh();
                        }
                        // Prefers the message of the cause, when there is one, for state.errors.
                        if (null != ex.getCause()) {
                            DeviceInfoWorker.this.state.errors = ex.getCause().getMessage();
                        }
                        else {
                            DeviceInfoWorker.this.state.errors = ex.getMessage();
                        }
                    }

                });
        McpRequestSender.sendRequest(InfoQueryRequest);
    }

    /**
     * Waits through an availability monitor until the worker at workerPath is reported available,
     * then sends a single GET whose result goes to the caller's completion. A monitor failure logs
     * only a generic warning; the GET is then never sent and the related state fields stay unset.
     */
    public void getStateWhenAvailable(String workerPath, final RestRequestCompletion completion) {
        URI uri = RestHelper.buildLocalUriSafe(getServer(), workerPath);
        RestAvailabilityMonitor monitor = createAvailabilityMonitor(uri);
        monitor.setAllAvailableCompletion(new CompletionHandler<Void>() {

            @Override
            public void completed(Void operation) {
                RestOperation get = RestOperation.create().setUri(uri).setCompletion(completion);
                sendGet(get);
            }

            @Override
            public void failed(Exception ex, Void operation) {
                getLogger().warning("fail");
            }

        });
        monitor.start();
    }

    /**
     * Reads a collection body and returns its first item; any further rows are ignored. When items
     * is null or empty it logs the request URI and returns null.
     */
    public <T extends RestWorkerState, V extends CollectionState<T>> T getMcpSingleton(
            RestOperation operation, Class<V> collectionClass) {
        V collection = operation.getTypedBody(collectionClass);
        if (collection.items == null || collection.items.size() == 0) {
            getLogger().severe("expected a single row from mcp table: " + operation.getUri());
            return null;
        }
        return collection.items.get(0);
    }

    private void logFailedGetToMcpWorker(Exception e) {
        getLogger().warningFmt("failed GET to mcp worker: %s", RestHelper.throwableStackToString(e));
    }

    /**
     * Reads the hardware UUID at most until it succeeds: the read is skipped once the UUID is set
     * or after a failure. A non-zero exit, missing output or a parse error lands in the catch,
     * which marks the UUID unsettable for the life of the worker.
     */
    private void setHalUuid() {
      if (this.state.halUuid == null && this.halUuidIsUnsettable == false) {
            try {
                SystemShellHelper.CommandState shellRet = SystemShellHelper.execute(HAL_UUID_COMMAND, true, null);
                if (shellRet.errorCode != 0) {
                    throw new IllegalStateException(String.format("Error (%d) getting halUuid"
                        + " on device: %s", shellRet.errorCode, shellRet.stdError));
                }
                String stdOut = shellRet.stdOutput;
                // Remove newlines so that the UUID format will validate
                stdOut = stdOut.replaceAll("\\n", "");
                this.state.halUuid = UUID.fromString(stdOut);
            } catch (Throwable t) {
                getLogger().severeFmt("Unable to set halUuid: %s", t.getMessage());
                this.halUuidIsUnsettable = true;
            }
        }
    }
}
