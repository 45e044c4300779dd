/*
 * Drives a single device through a root-access framework upgrade as an asynchronous state machine.
 * The step field selects what handleRootAccessFrameworkUpgradeStep runs, and each step's
 * completion calls transition and then the handler again, so control hops from callback to
 * callback until FINISHED or FAILED. Device facts are read over iControl with the admin
 * credentials, while files are pushed with Ant Scp and commands run with Ant SSHExec using the
 * root credentials; all of these are scheduled on the worker rather than run inline. Flags set by
 * the remote checks decide which optional steps transition picks. Passwords are kept only in
 * fields, and the task state is reported to the task collection worker at start and at the end,
 * after which the worker unregisters itself.
 */
package com.f5.rest.workers;

import com.f5.em.icontrol.Interfaces;
import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.icontrol.IControlCompletion;
import com.f5.rest.icontrol.IControlOperation;
import com.f5.rest.icontrol.IControlRequestSender;
import com.f5.rest.icontrol.IControlTask;
import com.f5.rest.icontrol.IControlUserPassOperation;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.ssh.SSHBase;
import org.apache.tools.ant.taskdefs.optional.ssh.SSHExec;
import org.apache.tools.ant.taskdefs.optional.ssh.Scp;

/**
 * Workflow worker to upgrade the framework using a root account
 */
public class RootAccessFrameworkUpgradeTaskWorker extends RestWorker {

    /** The step represents the current steps the upgrade must go through */
    enum RootAccessFrameworkUpgradeStep {
        /**
         * Steps run in declaration order, with these exceptions: transition skips the DCOEP steps
         * for devices not on 11.3, and it skips UPGRADE_DCOEP, UPDATE_TMM_IRULE with RESTART_TMM,
         * and FIX_SCIM_LINK when the matching check finds nothing to do.
         */
        GET_BIGIP_MANAGEMENT_ADDRESS,
        GET_BIGIP_VERSION,
        GET_FRAMEWORK_UPGRADE_FILE_PATHS,
        PREPARE_BIGIP,
        GET_DCOEP_VERSION,
        UPGRADE_DCOEP,
        GET_TMM_IRULE_VERSION,
        UPDATE_TMM_IRULE,
        RESTART_TMM,
        CHECK_FOR_BROKEN_SCIM_LINK,
        FIX_SCIM_LINK,
        UPLOAD_REST_FRAMEWORK,
        INSTALL_REST_FRAMEWORK,
        RESTART_REMOTE_SERVER,
        WAIT_FOR_FRAMEWORK_AVAILABLE,
        /**
         * FINISHED and FAILED are terminal: transition leaves them unchanged, and the handler runs
         * the remount-and-report path for them.
         */
        FINISHED,
        FAILED
    };

    /** The time to wait for the workflow against an individual device to finish */
    public static final long TIMEOUT_MILLIS = TimeUnit.HOURS.toMillis(2);

    /** The directory on BIG-IP where installation bits should be uploaded */
    private static final String UPLOAD_DIR = "/shared/mgmt/ep/rpms";
    /**
     * Staging directory on the device for the DCOEP tarball, and the directory where the unpack
     * command runs; CLEAN_UP_SOLAR_UPDATE removes everything here that matches the tarball prefix.
     */
    private static final String SHARED_TMP_DIR = "/shared/tmp";

    /** Generic poll interval in milliseconds */
    private static final int POLL_INTERVAL_MS = 1000;

    /** Number of retries when polling if remote RPM task worker is available */
    private static final int RPM_TASK_POLL_RETRIES = 30;

    /** The time to wait for the Ssh shell command to finish executing */
    private static final long SSH_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /** Generic Ssh retry interval in milliseconds */
    private static final int SSH_INTERVAL_MS = 1000;

    /** The number of times to retry a failed ssh operation */
    private static final int SSH_RETRIES = 3;

    /** The number of scp operations to allow simultaneously */
    private static final int MAX_CONCURRENT_SCP = 10;

    /** Local location of the dcoep upgrade tarball */
    private static final File DCOEP_UPGRADE_FILE = new File(RestHelper.buildUriPath(
            WellKnownPorts.REST_SHARED_PACKAGE_DIR.getAbsolutePath(), "11_3_dcoep_update.tar.gz"));

    /** Tmm management IRule file and remote location */
    private static final File TMM_MGMT_IRULE_FILE = new File("/usr/lib/tmm/tmm_mgmt.tcl");

    /** The scim folder path */
    private static final String SCIM_LINK = "/service/scim/run";

    /** Prefix of the error message when a remote command exits with a non-zero status */
    public static final String REMOTE_COMMAND_FAILED_MESSAGE = "Remote command failed with exit status ";

    /** Permissions for the /usr folder */
    private static final String READ_ONLY_MOUNT_PERMISSIONS = "ro";
    /**
     * Used as the option in 'mount -o remount,<permissions> /usr'. rw is set in PREPARE_BIGIP and
     * again after the DCOEP update so files under /usr can be written, and ro is restored on both
     * the success and the failure path.
     */
    private static final String READ_WRITE_MOUNT_PERMISSIONS = "rw";

    /** Command to determine if jobs file is in csyncd.conf */
    private static final String GREP_FOR_UP_TO_DATE_JOBS_FILE = "grep -q 'monitor file /shared/mgmt/ep/jobs' /etc/csyncd.conf";

    /** Command to clean up the solar update package */
    private static final String CLEAN_UP_SOLAR_UPDATE = "rm -rf " + SHARED_TMP_DIR + "/11_3_dcoep_update*";

    /** Command to unpack and run the solar bundle  */
    private static final String UNPACK_AND_RUN_SOLAR_UPDATE_FMT = "cd " + SHARED_TMP_DIR + " && tar -xzf %s && cd 11_3_dcoep_update && ./11_3_dcoep_update.sh -u";

    /** Command to determine if tmm iRule is out of date */
    private static final String GREP_FOR_TMM_IRULE_OUT_OF_DATE = "grep -q 'set .*MAX_CONTENT_LENGTH 104857600' ";

    /** Command to restart tmm */
    private static final String BIGSTART_RESTART_TMM = "bigstart restart tmm";

    /** Commands to check and fix the scim link */
    private static final String GREP_FOR_BROKEN_LINK_FILE_TYPE = "grep -q 'broken symbolic'";
    /**
     * Lists every symbolic link under the given directory and runs file on each; file's output
     * names broken links with the text 'broken symbolic link to'.
     */
    private static final String FILE_TYPE_FMT = "find %s -type l | xargs file";
    /**
     * Rewrites each line so that only the quoted target remains, e.g. "/service/scim/run/x: broken
     * symbolic link to `/a/b'" becomes "'/a/b'", which xargs then reads as one argument.
     */
    private static final String SED_BROKEN_SYMBOLIC_LINK_TARGET = "sed -e 's/.*broken symbolic link to `/'\\''/g'";
    /**
     * Creates each target read from the input as an empty file, so a link that pointed at a
     * missing file points at an existing one afterwards.
     */
    private static final String TOUCH_INPUT = "xargs touch";

    /** The command to restart restjavad */
    private static final String BIGSTART_RESTART_RESTJAVAD = "bigstart restart restjavad";

    /** The current upgrade step */
    private RootAccessFrameworkUpgradeStep    step                  = RootAccessFrameworkUpgradeStep.GET_BIGIP_MANAGEMENT_ADDRESS;
    /**
     * The task state returned to the POST caller and sent to the task collection worker; it starts
     * empty until onPost or a state loaded on start replaces it.
     */
    private RootAccessFrameworkUpgradeState   task                  = new RootAccessFrameworkUpgradeState();

    /** The rpm packages of this REST framework that we will install on BIG-IP */
    private List<File>                        restFrameworkPackagesLocal      = null;

    /** The root password for this device to be used for SSH access */
    private String                            rootPassword          = null;

    /** The admin password for this device to be used for iControl access */
    private String                            adminPassword         = null;

    /** The version of BIG-IP we detected through iControl */
    private String                            version               = null;

    /** The management address that the bigip is associated with */
    private String                            managementAddress     = null;

    /** True if the device runs 11.3 (Solar), in which case the dcoep tarball is applied */
    private boolean isSolar = true;

    /** Results of the remote checks, which decide the next steps */
    private boolean isTmmMgmtIRuleOutOfDate = true;
    /**
     * Each of these flags defaults to true and is cleared only when its check proves the step
     * unnecessary, so a check that ends with a non-zero exit status leaves the corresponding fix
     * scheduled.
     */
    private boolean isBrokenScimLink  = true;
    private boolean isDcoepOutOfDate = true;

    @Override
    public void onStart(RestServer server) throws Exception {
        // Starts loading any stored state of type RootAccessFrameworkUpgradeState, passing no
        // URIs; the outcome arrives in onStartCompleted.
        completeStart(RootAccessFrameworkUpgradeState.class, (URI[])null);
    }

    @Override
    protected void onStartCompleted(
            Object loadedState,
            Exception stateLoadEx,
            Exception availabilityEx) throws Exception {

        // The kind and selfLink are set on the fresh task before super.onStart, so they exist even
        // when no stored state is loaded; a loaded state replaces this object below.
        super.makeKind(getUri().getPath(), this.task);
        this.task.selfLink = super.makePublicUri(getUri());

        super.onStart(this.getServer());

        // A stored state means the worker came up again after an earlier run, and the task is
        // forced to FAILED rather than resumed from its old step.
        if (loadedState != null) {
            this.task = (RootAccessFrameworkUpgradeState)loadedState;

            this.step = RootAccessFrameworkUpgradeStep.FAILED;
            task.errorMessage = "Unable to restart this root access framework upgrade task after restart.";

            // passwords are never expected in the persisted state
            if ((this.task.adminPassword != null && !this.task.adminPassword.isEmpty()) ||
                (this.task.rootPassword != null && !this.task.rootPassword.isEmpty())) {
                task.errorMessage += " Unexpected storage contents!";
                task.adminPassword = null;
                task.rootPassword = null;
            }
            // With step FAILED this runs remountAndHandleFailure, and handleFailure is reached
            // whether or not the remount succeeds.
            handleRootAccessFrameworkUpgradeStep();
        }
    }

    /** Transitions the state to the next step given the existing step */
    private void transition() {
        RootAccessFrameworkUpgradeStep oldStep = this.step;

        // Only moves the step; the caller must then call handleRootAccessFrameworkUpgradeStep to
        // act on it. Branching steps read flags set by the preceding check. For example, after
        // PREPARE_BIGIP a device reporting version 12.1.0 has cleared isSolar, so the DCOEP steps
        // are skipped and the next step is GET_TMM_IRULE_VERSION.
        switch (this.step) {
        case GET_BIGIP_MANAGEMENT_ADDRESS:
            this.step = RootAccessFrameworkUpgradeStep.GET_BIGIP_VERSION;
            break;
        case GET_BIGIP_VERSION:
            this.step = RootAccessFrameworkUpgradeStep.GET_FRAMEWORK_UPGRADE_FILE_PATHS;
            break;
        case GET_FRAMEWORK_UPGRADE_FILE_PATHS:
            this.step = RootAccessFrameworkUpgradeStep.PREPARE_BIGIP;
            break;
        case PREPARE_BIGIP:
            this.step = this.isSolar ? RootAccessFrameworkUpgradeStep.GET_DCOEP_VERSION
                                     : RootAccessFrameworkUpgradeStep.GET_TMM_IRULE_VERSION;
            break;
        case GET_DCOEP_VERSION:
            this.step = this.isDcoepOutOfDate ? RootAccessFrameworkUpgradeStep.UPGRADE_DCOEP
                                              : RootAccessFrameworkUpgradeStep.GET_TMM_IRULE_VERSION;
            break;
        case UPGRADE_DCOEP:
            this.step = RootAccessFrameworkUpgradeStep.GET_TMM_IRULE_VERSION;
            break;
        case GET_TMM_IRULE_VERSION:
            this.step = this.isTmmMgmtIRuleOutOfDate ? RootAccessFrameworkUpgradeStep.UPDATE_TMM_IRULE
                                                     : RootAccessFrameworkUpgradeStep.CHECK_FOR_BROKEN_SCIM_LINK;
            break;
        case UPDATE_TMM_IRULE:
            this.step = RootAccessFrameworkUpgradeStep.RESTART_TMM;
            break;
        case RESTART_TMM:
            this.step = RootAccessFrameworkUpgradeStep.CHECK_FOR_BROKEN_SCIM_LINK;
            break;
        case CHECK_FOR_BROKEN_SCIM_LINK:
            this.step = this.isBrokenScimLink ? RootAccessFrameworkUpgradeStep.FIX_SCIM_LINK
                                              : RootAccessFrameworkUpgradeStep.UPLOAD_REST_FRAMEWORK;
            break;
        case FIX_SCIM_LINK:
            this.step = RootAccessFrameworkUpgradeStep.UPLOAD_REST_FRAMEWORK;
            break;
        case UPLOAD_REST_FRAMEWORK:
            this.step = RootAccessFrameworkUpgradeStep.INSTALL_REST_FRAMEWORK;
            break;
        case INSTALL_REST_FRAMEWORK:
            this.step = RootAccessFrameworkUpgradeStep.RESTART_REMOTE_SERVER;
            break;
        case RESTART_REMOTE_SERVER:
            this.step = RootAccessFrameworkUpgradeStep.WAIT_FOR_FRAMEWORK_AVAILABLE;
            break;
        case WAIT_FOR_FRAMEWORK_AVAILABLE:
            this.step = RootAccessFrameworkUpgradeStep.FINISHED;
            break;
        // Reached for FINISHED and FAILED; the step stays unchanged, so calling transition at a
        // terminal step does nothing beyond logging.
        default:
            this.getLogger().warning("Should never transition from " + this.step.toString());
            break;
        }

        this.getLogger().infoFmt("Transitioned from %s to %s.", oldStep.toString(), this.step.toString());
    }

    /** Performs an action based on the current root upgrade framework step */
    private void handleRootAccessFrameworkUpgradeStep() {
        this.getLogger().finestFmt("handling %s.", this.step);
        // Each case only starts its work. The step methods finish asynchronously and call
        // transition plus this method again, so this method is re-entered once per step rather
        // than looping.
        switch (this.step) {
            case GET_BIGIP_MANAGEMENT_ADDRESS:
                getBigipManagementAddress();
                break;
            case GET_BIGIP_VERSION:
                getBigipVersion();
                break;
            case GET_FRAMEWORK_UPGRADE_FILE_PATHS:
                getFrameworkUpgradeFilePaths();
                break;
            case PREPARE_BIGIP:
                prepareBigip();
                break;
            case GET_DCOEP_VERSION:
                getDcoepVersion();
                break;
            case UPGRADE_DCOEP:
                upgradeDcoep();
                break;
            case GET_TMM_IRULE_VERSION:
                getTmmIRuleVersion();
                break;
            case UPDATE_TMM_IRULE:
                updateTmmIRule();
                break;
            case RESTART_TMM:
                restartTmm();
                break;
            case CHECK_FOR_BROKEN_SCIM_LINK:
                checkForBrokenScimLink();
                break;
            case FIX_SCIM_LINK:
                fixBrokenScimLink();
                break;
            case UPLOAD_REST_FRAMEWORK:
                uploadRestFrameworkPackages();
                break;
            case INSTALL_REST_FRAMEWORK:
                upgradeRestFramework();
                break;
            case RESTART_REMOTE_SERVER:
                restartRemoteServer();
                break;
            case WAIT_FOR_FRAMEWORK_AVAILABLE:
                waitForRestFrameworkAvailable();
                break;
            // Both terminal cases remount /usr read-only before reporting the final status.
            case FAILED:
                remountAndHandleFailure();
                break;
            case FINISHED:
                remountAndHandleSuccess();
                return;
            default:
                break;
        }
    }

    @Override
    public void onPost(RestOperation incomingPostRequest) {
        // A status means this worker already accepted its creation POST, so later POSTs go to the
        // default RestWorker handling instead of restarting the workflow.
        if (this.task.status != null) {
            super.onPost(incomingPostRequest);
            return;
        }

        RootAccessFrameworkUpgradeState incomingPostState = incomingPostRequest
                .getTypedBody(RootAccessFrameworkUpgradeState.class);

        // isValidPost writes the reason into errorMessage, which becomes the failure message; the
        // worker then unregisters itself so a rejected request leaves no worker behind.
        if (!RootAccessFrameworkUpgradeTaskWorker.isValidPost(incomingPostState)) {
            incomingPostRequest.fail(new IllegalArgumentException(incomingPostState.errorMessage));
            this.getServer().unRegisterWorker(this);
            return;
        }

        // The posted body becomes the task and keeps internalAddress, the user names, slotId and
        // product as sent; it gets a start time, CREATED status and a cleared errorMessage.
        this.task = incomingPostState;
        this.task.startTime = new Date();
        this.task.status = TaskItemState.Status.CREATED;
        this.task.errorMessage = null;

        // delete the passwords from the post body so they remain only in memory
        this.rootPassword = this.task.rootPassword;
        this.adminPassword = this.task.adminPassword;
        this.task.rootPassword = null;
        this.task.adminPassword = null;

        // The caller gets the response, without passwords, as soon as the task is accepted; the
        // workflow then begins at the initial step, GET_BIGIP_MANAGEMENT_ADDRESS.
        incomingPostRequest.setBody(this.task);
        incomingPostRequest.complete();

        handleRootAccessFrameworkUpgradeStep();

    }

    /**
     * Validate incoming Post Request
     */
    public static boolean isValidPost(RootAccessFrameworkUpgradeState incomingPostState) {
        // Fields are checked in this order, and only the first failing one is reported. On failure
        // the method mutates the given state by setting errorMessage and returns false; on success
        // it returns true without touching the state.
        if (RestHelper.isEmpty(incomingPostState.internalAddress)) {
            incomingPostState.errorMessage = "Must include 'internalAddress' in POST body.";
            return false;
        }
        if (RestHelper.isEmpty(incomingPostState.adminUser)) {
            incomingPostState.errorMessage = "Admin credentials required: missing 'adminUser'.";
            return false;
        }
        if (RestHelper.isEmpty(incomingPostState.rootUser)) {
            incomingPostState.errorMessage = "Root credentials required: missing 'rootUser'.";
            return false;
        }
        if (RestHelper.isEmpty(incomingPostState.adminPassword)) {
            incomingPostState.errorMessage = "Admin credentials required: missing 'adminPassword'.";
            return false;
        }
        if (RestHelper.isEmpty(incomingPostState.rootPassword)) {
            incomingPostState.errorMessage = "Root credentials required: missing 'rootPassword'.";
            return false;
        }
        return true;
    }

    /**
     * Runs when the step is GET_FRAMEWORK_UPGRADE_FILE_PATHS, after the version step has set
     * task.product; it marks the task STARTED before reading any files.
     */
    private void getFrameworkUpgradeFilePaths() {
        this.startTask();
        // Disk reads run in a task scheduled with no delay instead of on the calling thread; both
        // success and failure continue the state machine from inside that task.
        Runnable fileIOTask = new Runnable() {
            @Override
            public void run() {
                List<File> rpms = new ArrayList<File>();
                try {
                    // Packages from the shared directory come first, in their install-list.json
                    // order. BIG-IP-specific packages are appended only when the product parsed
                    // from the version string is exactly 'BIG-IP'.
                    rpms.addAll(FrameworkUpgradeTaskWorker.getInstallOrderedPackages(WellKnownPorts.REST_SHARED_PACKAGE_DIR,
                            "install-list.json", getLogger()));

                    if ("BIG-IP".equals(task.product)) {
                        rpms.addAll(FrameworkUpgradeTaskWorker.getInstallOrderedPackages(WellKnownPorts.REST_BIG_IP_PACKAGE_DIR,
                                "install-list.json", getLogger()));
                    }
                } catch (Throwable ex) {
                    step = RootAccessFrameworkUpgradeStep.FAILED;
                    task.errorMessage = ex.getMessage();
                    handleRootAccessFrameworkUpgradeStep();
                    return;
                }

                // The list is built only after both reads succeed, so the upload and install steps
                // always see it complete. Packages whose file name starts with
                // 'f5-rest-prepare-framework-update' are dropped, and every other file is kept in
                // install order.
                restFrameworkPackagesLocal = new ArrayList<File>();
                for (File rpm : rpms) {
                    if (!rpm.getName().startsWith("f5-rest-prepare-framework-update")) {
                        restFrameworkPackagesLocal.add(new File(rpm.getAbsolutePath()));
                    }
                }

                transition();
                handleRootAccessFrameworkUpgradeStep();
            }
        };

        scheduleTaskOnce(fileIOTask, 0);
    }

    /** Set's this tasks status to started, and send's a notification to the host task worker */
    private void startTask() {
        // Changes status from CREATED to STARTED and pushes the whole task to the local URI
        // derived from selfLink.
        this.task.status = TaskItemState.Status.STARTED;
        TaskCollectionWorker.sendStatusUpdate(makeLocalUri(this.task.selfLink), task);
    }

    /** Invokes iControl Networking.AdminIP.get_list to get the management address */
    private void getBigipManagementAddress() {
        // Runs with the admin credentials against internalAddress. The first entry of the returned
        // list, if non-empty, becomes managementAddress, which later Scp and SSH targets prefer
        // over internalAddress.
        IControlTask getManagementAddressTask = new IControlTask() {
            @Override
            public void execute(IControlOperation operation, final Interfaces interfaces) throws Exception {
                String[] iControlResponse = IControlRequestSender.invokeWithRetry(new Callable<String[]>() {
                    @Override
                    public String[] call() throws Exception {
                        return interfaces.getNetworkingAdminIP().get_list();
                    }
                });

                // Returns normally instead of throwing, which leaves managementAddress null;
                // createScp and createSshExec then fall back to internalAddress.
                if (iControlResponse == null || iControlResponse.length == 0) {
                    getLogger().severe("iControl get_management_address response is null (or 0 length)");
                    return;
                }

                if (iControlResponse[0] != null && !iControlResponse[0].isEmpty()) {
                    managementAddress = iControlResponse[0];
                }
            }
        };

        IControlUserPassOperation operation = IControlUserPassOperation.create(
                getServer(),
                this.task.internalAddress,
                this.task.adminUser,
                this.adminPassword);
        // Any iControl error fails the whole task; success advances to GET_BIGIP_VERSION.
        operation.setCompletion(new IControlCompletion() {
            @Override
            public void failed(Exception ex, IControlOperation operation) {
                failTask(ex);
            }

            @Override
            public void completed(IControlOperation operation) {
                transition();
                handleRootAccessFrameworkUpgradeStep();
            }
        });

        // Errors thrown while sending, and not only those reported to the completion, also fail
        // the task.
        try {
            IControlRequestSender.sendRequest(operation, getManagementAddressTask);
        } catch (Throwable t) {
            failTask(t);
        }
    }

    /**
     * Prepares the bigip for install
     * <ol>
     *   <li>First we create the upload directory on the remote device, REST framework install will fail if it is not present.</li>
     *   <li>Second we remount /usr as read-write.</li>
     * </ol>
     */
    private void prepareBigip() {
        // mkdir -p exits zero when the directory already exists, so rerunning this step on a
        // prepared device still succeeds.
        final String createUploadDirectoryCmd = String.format("mkdir -p %s", UPLOAD_DIR);
        final SSHExec createUploadDirectory = this.createSshExec(createUploadDirectoryCmd);
        // The remount runs only after the mkdir succeeds. The default completion on the remount
        // then transitions, and a failure in either command fails the task.
        this.executeSsh(createUploadDirectoryCmd, createUploadDirectory, new RemoteOperationCompletion() {
                    @Override
                    public void completed(Void operation) {
                        remountUsr(READ_WRITE_MOUNT_PERMISSIONS, makeDefaultRemoteOperationCompletion());
                    }
                });
    }

    /** Remounts /usr on the device with the given permissions */
    private void remountUsr(String permissions, RemoteOperationCompletion completion) {
        // Builds, e.g., 'mount -o remount,rw /usr'. The completion decides what happens next, and
        // when a slot is set, createSshExec wraps the command to run on that slot.
        String remountCmd = String.format("mount -o remount,%s /usr", permissions);
        executeSsh(remountCmd, this.createSshExec(remountCmd), completion);
    }

    /** Get the product and version of the bigip device */
    private void getBigipVersion() {
        // iControl getVersion
        IControlTask getVersionTask = new IControlTask() {
            @Override
            public void execute(IControlOperation operation, final Interfaces interfaces) throws Exception {
                String iControlResponse = IControlRequestSender.invokeWithRetry(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return interfaces.getManagementDevice().get_version();
                    }
                });

                getLogger().fineFmt("iControl response = " + iControlResponse);
                String[] version;
                // Splitting 'BIG-IP_v11.3.0' on '_v' gives product 'BIG-IP' and version '11.3.0'.
                // A null response throws inside the try; the error is logged, and product and
                // version stay unset.
                try {
                    // The form of the BIG-IP the version string is '<product>_v<version>'
                    version = iControlResponse.split("_v");
                } catch (Throwable t) {
                    getLogger().infoFmt("Unable to parse %s", iControlResponse);
                    return;
                }

                // product decides which package lists are read. version is stored in the outer
                // field, which the local array named version shadows here.
                task.product = version[0];
                RootAccessFrameworkUpgradeTaskWorker.this.version = version[1];
            }
        };

        IControlUserPassOperation operation = IControlUserPassOperation.create(
                getServer(),
                this.task.internalAddress,
                this.task.adminUser,
                this.adminPassword);
        operation.setCompletion(new IControlCompletion() {
            @Override
            public void failed(Exception ex, IControlOperation operation) {
                failTask(ex);
            }

            @Override
            public void completed(IControlOperation operation) {
                // Only a version starting with '11.3.' keeps isSolar true. If version was never
                // set, startsWith throws, the catch logs it, and the device is treated as Solar,
                // so the DCOEP check still runs.
                try {
                    if (!version.startsWith("11.3.")) {
                        // only 11.3 is Solar
                        isSolar = false;
                    }
                } catch (Throwable t) {
                    getLogger().infoFmt("Unable to parse %s,  treating %s as Solar", version, task.product);
                }

                getLogger().fineFmt("iControl reported version '%s' and product '%s'", version, task.product);

                transition();
                handleRootAccessFrameworkUpgradeStep();
            }
        });

        try {
            IControlRequestSender.sendRequest(operation, getVersionTask);
        } catch (Throwable t) {
            failTask(t);
        }
    }

    /** Determine if the installed DCOEP is up to date */
    private void getDcoepVersion() {
        // grep -q exits 0 when the csyncd.conf line is present, which is taken as DCOEP being
        // current.
        this.executeSsh(GREP_FOR_UP_TO_DATE_JOBS_FILE, this.createSshExec(GREP_FOR_UP_TO_DATE_JOBS_FILE),
                new RemoteOperationCompletion() {
                    @Override
                    public void completed(Void operation) {
                        // exit code 0, dcoep is up to date and no upgrade is needed
                        isDcoepOutOfDate = false;
                        transition();
                        handleRootAccessFrameworkUpgradeStep();
                    }

                    @Override
                    public void failed(Exception ex, Void operation) {
                        // If we got a non zero return code that means we need the dcoep upgrade
                        if (ex.getMessage().startsWith(REMOTE_COMMAND_FAILED_MESSAGE)) {
                            // isDcoepOutOfDate stays at its default true, so transition picks
                            // UPGRADE_DCOEP. Failures whose message lacks the exit-status prefix,
                            // such as connection errors, fail the task instead.
                            transition();
                            handleRootAccessFrameworkUpgradeStep();
                        } else {
                            failTask(ex);
                        }

                    }
                });
    }

    /** Perform the DCOEP upgrade on the bigip device */
    private void upgradeDcoep() {
        // The order is: upload the tarball, unpack it and run the update script with -u, delete
        // the unpacked files and tarball, then remount /usr read-write. The default completion on
        // that last remount advances to GET_TMM_IRULE_VERSION. A failure at any stage fails the
        // task and skips the later stages, including the cleanup.
        Scp uploadSolarUpgradeTarball = null;
        try {
            uploadSolarUpgradeTarball = this.createScp(DCOEP_UPGRADE_FILE, SHARED_TMP_DIR);
        } catch (Throwable t) {
            this.failTask(t);
            return;
        }

        String DCOEP_PATH = DCOEP_UPGRADE_FILE.getName();
        // Yields 'cd /shared/tmp && tar -xzf 11_3_dcoep_update.tar.gz && cd 11_3_dcoep_update &&
        // ./11_3_dcoep_update.sh -u'.
        String cmd = String.format(UNPACK_AND_RUN_SOLAR_UPDATE_FMT, DCOEP_PATH);

        // When targeting a slot, the command is run through ssh on that slot.
        if (this.task.slotId != null) {
            // need to use quotes while we build the command.
            // For the command to execute, we need it to look like: "str1 str2 ..." without any special characters
            cmd = String.format("\"" + UNPACK_AND_RUN_SOLAR_UPDATE_FMT + "\"", DCOEP_PATH);
        }

        // The quoted form is needed with a slot because createSshExec prefixes 'ssh slotN'.
        // Without the quotes, the host shell would run every part after the first && on the host
        // instead of on the slot.
        final String unpackRunSolarUpdateCmd = cmd;
        // executeScp handles the slot case by copying to the host first and then on to the slot,
        // so the commands below find the tarball in /shared/tmp on the target.
        this.executeScp(uploadSolarUpgradeTarball, new RemoteOperationCompletion() {
            @Override
            public void completed(Void operation) {
                getLogger().infoFmt("finished uploading %s/%s", SHARED_TMP_DIR, DCOEP_UPGRADE_FILE.getName());
                final RemoteOperationCompletion installationCompletion = new RemoteOperationCompletion() {
                    @Override
                    public void completed(Void operation) {
                        getLogger().infoFmt("finished executing %s", unpackRunSolarUpdateCmd);
                        final RemoteOperationCompletion cleanupCompletion = new RemoteOperationCompletion() {
                            @Override
                            public void completed(Void operation) {
                                getLogger().infoFmt("finished executing %s", CLEAN_UP_SOLAR_UPDATE);
                                remountUsr(READ_WRITE_MOUNT_PERMISSIONS, makeDefaultRemoteOperationCompletion());
                            }
                        };
                        executeSsh(CLEAN_UP_SOLAR_UPDATE, createSshExec(CLEAN_UP_SOLAR_UPDATE), cleanupCompletion);
                    }
                };
                executeSsh(unpackRunSolarUpdateCmd, createSshExec(unpackRunSolarUpdateCmd), installationCompletion);
            }
        }, DCOEP_UPGRADE_FILE.getName(), SHARED_TMP_DIR);
    }

    /** Determine if the TMM iRule is out of date */
    private void getTmmIRuleVersion() {
        // Appends the path to form "grep -q 'set .*MAX_CONTENT_LENGTH 104857600'
        // /usr/lib/tmm/tmm_mgmt.tcl"; exit 0 means the file already has that setting.
        final String getTmmIRuleVersionCmd = GREP_FOR_TMM_IRULE_OUT_OF_DATE + TMM_MGMT_IRULE_FILE.getAbsolutePath();
        final SSHExec getTmmIRuleVersionSsh = this.createSshExec(getTmmIRuleVersionCmd);
        this.executeSsh(getTmmIRuleVersionCmd, getTmmIRuleVersionSsh, new RemoteOperationCompletion() {
            @Override
            public void completed(Void operation) {
                // exit code 0, the irule is up to date and no update is needed
                isTmmMgmtIRuleOutOfDate = false;
                transition();
                handleRootAccessFrameworkUpgradeStep();
            }

            @Override
            public void failed(Exception ex, Void operation) {
                // If we got a non zero return code that means we need the update irule
                if (ex.getMessage().startsWith(REMOTE_COMMAND_FAILED_MESSAGE)) {
                    // A non-zero grep exit keeps isTmmMgmtIRuleOutOfDate true, so UPDATE_TMM_IRULE
                    // follows; any other failure ends the task.
                    transition();
                    handleRootAccessFrameworkUpgradeStep();
                } else {
                    failTask(ex);
                }
            }
        });
    }

    /** Update the IRule on the bigip */
    private void updateTmmIRule() {
        // Copies this host's own /usr/lib/tmm/tmm_mgmt.tcl to the same directory on the device,
        // which needs the read-write /usr set up in PREPARE_BIGIP; the default completion then
        // moves to RESTART_TMM.
        Scp uploadTmmMgmtIRule = new Scp();
        try {
            uploadTmmMgmtIRule = this.createScp(TMM_MGMT_IRULE_FILE, TMM_MGMT_IRULE_FILE.getParent());
        } catch (Throwable t) {
            failTask(t);
            return;
        }

        executeScp(uploadTmmMgmtIRule, makeDefaultRemoteOperationCompletion(), TMM_MGMT_IRULE_FILE.getName(), TMM_MGMT_IRULE_FILE.getParent());
    }

    /** Restart TMM */
    private void restartTmm() {
        // Runs with no retries; on completion the workflow moves to CHECK_FOR_BROKEN_SCIM_LINK.
        this.executeSsh(BIGSTART_RESTART_TMM, this.createSshExec(BIGSTART_RESTART_TMM), makeDefaultRemoteOperationCompletion());
    }

    /** Determine if we need to correct a broken scim link */
    private void checkForBrokenScimLink() {
        // A non-zero exit from stat is read as the path being absent, and any other failure, such
        // as a lost connection, is read the same way.
        String checkScimLinkCommand = "stat " + SCIM_LINK;
        this.executeSsh(checkScimLinkCommand, this.createSshExec(checkScimLinkCommand), new RemoteOperationCompletion() {
            @Override
            public void completed(Void operation) {
                // One exists, determine if its a broken link
                String scimLinkFileType = String.format(FILE_TYPE_FMT, SCIM_LINK);
                String isScimLinkBrokenCommand = String.format("%s | %s", scimLinkFileType, GREP_FOR_BROKEN_LINK_FILE_TYPE);
                // Only the failed callback is overridden. When grep -q exits 0, a broken link was
                // found, and the default completion keeps isBrokenScimLink true and moves to
                // FIX_SCIM_LINK. Any failure, including an SSH error, is treated as no broken
                // link.
                executeSsh(isScimLinkBrokenCommand, createSshExec(isScimLinkBrokenCommand), new RemoteOperationCompletion() {
                    @Override
                    public void failed(Exception ex, Void operation) {
                        // grep exit code != 0, 'broken symbolic' is not in the output, so no need to fix
                        isBrokenScimLink = false;
                        transition();
                        handleRootAccessFrameworkUpgradeStep();
                    }
                });
            }

            @Override
            public void failed(Exception ex, Void operation) {
                // No scim link exists, nothing to fix.
                isBrokenScimLink = false;
                transition();
                handleRootAccessFrameworkUpgradeStep();
            }
        });
    }

    /** Corrects a broken scim link */
    private void fixBrokenScimLink() {
        // Produces "find /service/scim/run -type l | xargs file | sed ... | xargs touch", so the
        // missing target of each broken link is created as an empty file; the default completion
        // then moves to UPLOAD_REST_FRAMEWORK.
        String scimLinkFileType = String.format(FILE_TYPE_FMT, SCIM_LINK);
        String fixBrokenScimLinkCommand = String.format("%s | %s | %s", scimLinkFileType, SED_BROKEN_SYMBOLIC_LINK_TARGET, TOUCH_INPUT);
        executeSsh(fixBrokenScimLinkCommand, this.createSshExec(fixBrokenScimLinkCommand), makeDefaultRemoteOperationCompletion());
    }

    /**
     * Upload the rest framework packages to the device
     */
    private void uploadRestFrameworkPackages() {
        // uploadIndex holds the index of the last package handed out and is also the lock for
        // claiming indexes. concurrentOps counts the started chains plus one extra from the loop
        // test that ends the loop. For three packages, the loop starts uploads 0, 1 and 2 and
        // stops with concurrentOps at 4.
        final AtomicInteger uploadIndex = new AtomicInteger(-1);
        AtomicInteger concurrentOps = new AtomicInteger(0);

        // start the maximum number of uploads allowed
        synchronized (uploadIndex) {
            while ((concurrentOps.incrementAndGet() <= MAX_CONCURRENT_SCP)
                    && (uploadIndex.incrementAndGet() < restFrameworkPackagesLocal.size())) {
                // Each initial chain gets its own cancellation flag, which the uploads it later
                // starts share.
                uploadPackageRecurse(uploadIndex, concurrentOps, new AtomicBoolean(false));
            }
        }
    }

    /** Uploads a package */
    private void uploadPackageRecurse(final AtomicInteger uploadIndex, final AtomicInteger activeOps,
            final AtomicBoolean isCancelled) {
        // On success, a chain claims the next index under the lock and uploads that package. When
        // none is left, it decrements the counter, and only the decrement that reaches 1 or below
        // advances to INSTALL_REST_FRAMEWORK. With 12 packages, ten chains start, the first two
        // completions take indexes 10 and 11, and the remaining ten completions count 11 down to
        // 1.
        RestRequestCompletion uploadCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                if (isCancelled.get()) {
                    getLogger().fineFmt("Completed file upload after task failure");
                    return;
                }
                synchronized (uploadIndex) {
                    if (uploadIndex.incrementAndGet() < RootAccessFrameworkUpgradeTaskWorker.this.restFrameworkPackagesLocal.size()) {
                        uploadPackageRecurse(uploadIndex, activeOps, isCancelled);
                    } else {
                        // this is the last operation to finish so move to next step
                        if (activeOps.decrementAndGet() <= 1) {
                            transition();
                            handleRootAccessFrameworkUpgradeStep();
                        }
                    }
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // The first failure in a chain sets its flag and fails the task; later results on
                // that chain are only logged.
                if (!isCancelled.getAndSet(true)) {
                    failTask(ex);
                } else {
                    getLogger().fineFmt("Failed file upload after task failure");
                }
            }
        };

        // Reads the index the caller claimed; the caller is still inside the synchronized block on
        // uploadIndex when this runs.
        File rpm = this.restFrameworkPackagesLocal.get(uploadIndex.get());
        final Scp scpOp;
        try {
            scpOp = createScp(rpm);
        } catch (Throwable t) {
            failTask(t);
            return;
        }

        executeScp(scpOp, uploadCompletion, rpm.getName(), UPLOAD_DIR);
    }

    /** Install RPM's on the device */
    private void upgradeRestFramework() {
        // Installs one package at a time in the list's order, each only after the previous rpm
        // command has succeeded.
        upgradePackages(restFrameworkPackagesLocal.toArray(new File[restFrameworkPackagesLocal.size()]), 0);
    }

    private void upgradePackages(final File[] packages, final int index) {
        // Once the index passes the last package, the step advances to RESTART_REMOTE_SERVER; an
        // empty array advances immediately.
        if (index == packages.length) {
            transition();
            handleRootAccessFrameworkUpgradeStep();
            return; // base case
        }

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                upgradePackages(packages, index + 1);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                failTask(ex);
            }
        };

        // rpm -Uv --force /shared/mgmt/ep/rpms/xyz.rpm
        final String remotePath = RestHelper.buildUriPath(UPLOAD_DIR, packages[index].getName());
        // --force makes rpm install even when the same package is already present; the file is
        // taken from UPLOAD_DIR, where the upload step put it.
        final String command = String.format("rpm -Uv --force %s", remotePath);

        this.getLogger().infoFmt("Deploying %s on host %s", remotePath, this.task.internalAddress);

        SSHExec sshExecUpgradePackage = this.createSshExec(command);
        executeSsh(command, sshExecUpgradePackage, completion);
    }

    /** Restart REST on the device */
    private void restartRemoteServer() {

        // Runs once without retry; the default completion moves to WAIT_FOR_FRAMEWORK_AVAILABLE as
        // soon as the restart command returns.
        SSHExec sshExecRestartServer = createSshExec(BIGSTART_RESTART_RESTJAVAD);
        executeSsh(BIGSTART_RESTART_RESTJAVAD, sshExecRestartServer, makeDefaultRemoteOperationCompletion());
    }

    /** Wait for the REST framework to be available on the device */
    private void waitForRestFrameworkAvailable() {
        // With a slot, no availability poll is made and the task finishes right after the restart
        // command; otherwise the device's RPM task worker is polled.
        if (task.slotId != null) {
            transition();
            handleRootAccessFrameworkUpgradeStep();
        } else {
            pollRemoteRpmTaskWorker();
        }
    }

    /** Poll the available URI of the remote RpmTaskCollectionWorker */
    private void pollRemoteRpmTaskWorker() {

        // Up to 30 GETs are made. The first is scheduled after 1 second, and each later one 1
        // second after the previous failure. The 30th failure brings retries to 0 and fails the
        // task, which matches the 30 seconds in the message. Any successful GET moves to FINISHED.
        final AtomicInteger retries = new AtomicInteger(RPM_TASK_POLL_RETRIES);
        // A one-element array lets the failure callback reschedule the Runnable that is created
        // after it.
        final Runnable[] pollRpmTaskWorker = new Runnable[1];

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                if (retries.decrementAndGet() <= 0) {
                    task.errorMessage = String.format("Remote REST framework did not come up from restart after %s seconds (unable to GET RPM task worker).",
                            RPM_TASK_POLL_RETRIES);
                    step = RootAccessFrameworkUpgradeStep.FAILED;
                    handleRootAccessFrameworkUpgradeStep();
                } else {
                    scheduleTaskOnce(pollRpmTaskWorker[0], POLL_INTERVAL_MS);
                }
            }

            @Override
            public void completed(RestOperation operation) {
                transition();
                handleRootAccessFrameworkUpgradeStep();
            }
        };

        URI rpmTaskWorkerUri = RestHelper.buildUri("https",
                this.task.internalAddress,
                new String[] {"mgmt", RpmTaskCollectionWorker.WORKER_URI_PATH, "/available"});

        // The same signed operation, with admin basic authorization, is resent on every attempt.
        RestOperation getRpmTaskWorker = RestOperation.createSigned()
                .setUri(rpmTaskWorkerUri)
                .setCompletion(completion)
                .setBasicAuthorization(this.task.adminUser, this.adminPassword);

        pollRpmTaskWorker[0] = new Runnable() {
            @Override
            public void run() {
                RestRequestSender.sendGet(getRpmTaskWorker);
            }
        };

        scheduleTaskOnce(pollRpmTaskWorker[0], POLL_INTERVAL_MS);
    }

    /**
     * Remounts /usr as ro (read only) and handles success
     */
    private void remountAndHandleSuccess() {
        // The remount result does not change the outcome: the task is reported FINISHED either
        // way.
        remountUsr(READ_ONLY_MOUNT_PERMISSIONS, new RemoteOperationCompletion() {
            @Override
            public void completed(Void operation) {
                handleSuccess();
            }

            @Override
            public void failed(Exception ex, Void operation) {
                // on fail, continue with cleanup
                handleSuccess();
            }
        });
    }

    /** Handles the case the task has succeeded */
    private void handleSuccess() {
        this.task.status = TaskItemState.Status.FINISHED;
        sendUpdateAndUnregister();
    }

    /**
     * Remounts /usr as ro (read only) and handles failure
     */
    private void remountAndHandleFailure() {
        // A failed remount still leads to the FAILED report, so the error message recorded before
        // it is kept.
        remountUsr(READ_ONLY_MOUNT_PERMISSIONS, new RemoteOperationCompletion() {
            @Override
            public void completed(Void operation) {
                handleFailure();
            }

            @Override
            public void failed(Exception ex, Void operation) {
                // on fail, continue with cleanup
                handleFailure();
            }
        });
    }

    /** Handles the case the task has failed */
    private void handleFailure() {
        // Logs the stored error; when failTask set it, the error is a full stack trace.
        this.getLogger().severe(this.task.errorMessage);
        this.task.status = TaskItemState.Status.FAILED;
        sendUpdateAndUnregister();
    }

    /** Send back status update and unregister ourselves as a worker*/
    private void sendUpdateAndUnregister() {

        // subscribe to the rest framework upgrade task collection worker
        final URI[] notificationWorkerUri = new URI[1];
        // notificationWorkerUri is filled only when sendPostForSubscription returns, so the
        // callbacks read it through the array after that point.
        RestRequestCompletion subscriptionCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().severeFmt("Subscription to framework upgrade task collection worker failed\n"
                        + RestHelper.throwableStackToString(ex));
                // If subscribing fails, the worker unregisters at once without sending the final
                // status update.
                getServer().unRegisterWorker(RootAccessFrameworkUpgradeTaskWorker.this);
            }

            @Override
            public void completed(RestOperation operation) {
                // send a PUT now to ensure the framework upgrade task collection worker knows the most up-to-date status.
                TaskCollectionWorker.sendStatusUpdate(
                        makeLocalUri(RootAccessFrameworkUpgradeTaskWorker.this.task.selfLink),
                        RootAccessFrameworkUpgradeTaskWorker.this.task);
            }
        };

        RestOperation subscribe = RestOperation.create().setUri(
                RestHelper.buildLocalUriSafe(this.getServer(), RootAccessFrameworkUpgradeTaskCollectionWorker.WORKER_URI_PATH))
                .setCompletion(subscriptionCompletion);
        try {
            notificationWorkerUri[0] = sendPostForSubscription(subscribe, getServer(),
                    createNotificationCallback(notificationWorkerUri));
        } catch (Exception e) {
            getLogger().severeFmt("Caught exception subscribing to framework upgrade task collection worker\n" + RestHelper.throwableStackToString(e));
            getServer().unRegisterWorker(this);
        }
    }

    private RestRequestCompletion createNotificationCallback(final URI[] notificationWorkerUri) {
        return new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation notification) {
                handleFailedNotification(ex);
            }

            @Override
            public void completed(RestOperation notification) {
                // Only PUT notifications whose body equals this task's state end the worker; the
                // comparison uses FrameworkUpgradeState.equals against the current task object.
                if (notification.getMethod() != RestOperation.RestMethod.PUT) {
                    return;
                }

                FrameworkUpgradeState notificationState = notification.getTypedBody(FrameworkUpgradeState.class);
                if (!notificationState.equals(RootAccessFrameworkUpgradeTaskWorker.this.task)) {
                    return;
                }

                // The worker unregisters first and then deletes its subscription; a failure of the
                // delete is only logged.
                getServer().unRegisterWorker(RootAccessFrameworkUpgradeTaskWorker.this);

                // delete the subscription to the framework upgrade task collection worker
                URI frameworkUpgradeTaskCollectionWorkerUri = RestHelper.buildLocalUriSafe(getServer(),
                        RootAccessFrameworkUpgradeTaskCollectionWorker.WORKER_URI_PATH);

                RestRequestCompletion deleteCompletion = new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().severeFmt("Failed to delete subscription. ex=\n%s", RestHelper.throwableStackToString(ex));
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        getLogger().finestFmt("Successfully deleted subscription to %s.", notificationWorkerUri[0]);
                    }
                };
                RestOperation deleteSubscription = RestOperation.create().setUri(frameworkUpgradeTaskCollectionWorkerUri).setCompletion(deleteCompletion);

                try {
                    RestRequestSender.sendDeleteForSubscription(deleteSubscription, getServer(), notificationWorkerUri[0]);
                } catch (Exception e) {
                    getLogger().infoFmt("caught exception sending delete for subscription.\n" + RestHelper.throwableStackToString(e));
                }
            }
        };
    }

    private void handleFailedNotification(Exception ex) {
        getLogger().severeFmt("failed notification:\n%s", ex.getMessage());
    }

    /** Create an SCP object */
    private Scp createScp(File localFile) throws Throwable {
        // Package uploads go to UPLOAD_DIR, where upgradePackages later looks for them.
        return createScp(localFile, UPLOAD_DIR);
    }

    /** Create an SCP object */
    private Scp createScp(File localFile, String destinationDirectory) throws Throwable {
        // The remote target has the form user:password@host:path. host is managementAddress when
        // known, else internalAddress, and with a slot the path gets a -slotN suffix for the
        // intermediate copy. setTrust(true) lets Ant connect without a known-hosts entry for the
        // device.
        Scp scp = new Scp();
        scp.setLocalFile(localFile.getAbsolutePath());
        String credentials = String.format("%s:%s", this.task.rootUser, this.rootPassword);
        String address = this.managementAddress == null ? this.task.internalAddress : this.managementAddress;
        String destination = getIntermediaryDestinationForCopyingToSecondarySlot(localFile.getName(), destinationDirectory);
        scp.setRemoteTofile(String.format("%s@%s:%s", credentials, address, destination));
        scp.setTrust(true);
        scp.setProject(new Project());

        getLogger().infoFmt("Uploading %s to %s:%s", localFile.getAbsolutePath(), this.task.internalAddress, destination);
        return scp;
    }

    /** Create an SSH exec object */
    private SSHExec createSshExec(String command) {
        return createSshExec(command, this.task.slotId);
    }

    /** Create an SSH exec object */
    private SSHExec createSshExec(String command, Integer slotId) {
        // For slot 2, 'bigstart restart tmm' becomes 'ssh slot2 bigstart restart tmm', run from
        // the host reached below.
        if (slotId != null) {
            // sshes to a guest slot to execute the command
            command = String.format("ssh slot%d %s", slotId, command);
        }

        // A null slotId, as executeScp passes for its second hop, runs the command on the host
        // itself.
        String address = this.managementAddress == null ? this.task.internalAddress : this.managementAddress;
        return RootAccessFrameworkUpgradeTaskWorker.createSshExec(command, address, this.task.rootUser, this.rootPassword);
    }

    /** Create an SSH exec object */
    public static SSHExec createSshExec(String command, String host, String user, String password) {
        // Each call builds a fresh SSHExec with its own Ant Project; the five-minute timeout
        // bounds how long one command may run.
        SSHExec sshExec = new SSHExec();
        sshExec.setHost(host);
        sshExec.setUsername(user);
        sshExec.setPassword(password);
        sshExec.setProject(new Project());
        sshExec.setTrust(true);

        // The command to run
        sshExec.setCommand(command);

        // The amount of time to wait for the command to finish executing
        sshExec.setTimeout(SSH_TIMEOUT_MILLIS);

        return sshExec;
    }

    /** A completion handler for remote operations */
    private abstract class RemoteOperationCompletion extends CompletionHandler<Void> {
        /**
         * The default behavior advances one step and continues. Anonymous subclasses override
         * completed or failed to record a check result or to chain another remote command first.
         */
        @Override public void completed(Void operation) {
            transition();
            handleRootAccessFrameworkUpgradeStep();
        }

        @Override public void failed(Exception ex, Void operation) {
            failTask(ex);
        }
    }

    /** Default remote operation effectively does nothing besides transition */
    private RemoteOperationCompletion makeDefaultRemoteOperationCompletion() {
        // Uses the base class behavior unchanged: transition and continue on success, failTask on
        // failure.
        return new RemoteOperationCompletion() {};
    }

    /**
     * Without a slot, the file goes straight to destinationDirectory with up to three attempts.
     * With a slot, it is first copied to the host under a -slotN name, and then an ssh on the host
     * copies it on. For example, a.rpm for slot 2 lands first at /shared/mgmt/ep/rpms/a.rpm-slot2
     * and then at slot2:/shared/mgmt/ep/rpms/a.rpm. A first-hop failure fails the task directly.
     */
    private <T> void executeScp(final Scp scp, final CompletionHandler<T> callback, final String fileName, final String destinationDirectory) {
        String scpCmd = String.format("scp %s to %s", fileName, destinationDirectory);
        if (this.task.slotId == null) {
            this.executeSsh(scpCmd, scp, callback, SSH_RETRIES);
            return;
        }

        RemoteOperationCompletion scpCompletion = new RemoteOperationCompletion() {
            @Override
            public void completed(Void operation) {
                String sshToScpToSecondarySlot = String.format("scp %s slot%d:%s",
                        getIntermediaryDestinationForCopyingToSecondarySlot(fileName, destinationDirectory), task.slotId,
                        RestHelper.buildUriPath(destinationDirectory, fileName));
                executeSsh(sshToScpToSecondarySlot, createSshExec(sshToScpToSecondarySlot, null), callback, SSH_RETRIES);
            }
        };

        this.executeSsh(scpCmd, scp, scpCompletion, SSH_RETRIES);
    }

    /**
     * createScp uses this for the first hop and executeScp uses it for the source of the second
     * hop, so both compute the same path.
     */
    private String getIntermediaryDestinationForCopyingToSecondarySlot(String fileName, String destinationDirectory) {
        if (this.task.slotId == null) {
            return RestHelper.buildUriPath(destinationDirectory, fileName);
        } else {
            return String.format("%s-slot%d", RestHelper.buildUriPath(destinationDirectory, fileName), this.task.slotId);
        }
    }

    private <T> void executeSsh(String command, final SSHBase ssh, final CompletionHandler<T> callback) {
        this.executeSsh(command, ssh, callback, 0);
    }

    private <T> void executeSsh(String command, final SSHBase ssh, final CompletionHandler<T> callback, int retries) {

        // The slot label changes only the logged text; the command that runs is whatever ssh was
        // built with.
        if (this.task.slotId != null) {
            // label the command with its slot for logging
            command = String.format("slot%d: '%s'", this.task.slotId, command);
        }

        // Retries is wrapped in an AtomicInteger that every retry of this call shares.
        executeSsh(command, ssh, callback, this, new AtomicInteger(retries), false);
    }

    public static <T> void executeSsh(final SSHBase ssh, final CompletionHandler<T> callback, RestWorker worker) {

        // No label and no retries: any failure goes straight to callback.failed.
        executeSsh(null, ssh, callback, worker, new AtomicInteger(0), false);
    }

    public static <T> void executeSsh(final String command, final SSHBase ssh, final CompletionHandler<T> callback, RestWorker worker, final AtomicInteger retries, boolean useDelay) {
        // Runs ssh.execute on a scheduled task, so blocking SSH or SCP work stays off the caller.
        // Only errors whose message mentions 'Auth fail', 'SocketException' or 'connection' are
        // retried, reusing the same ssh object after SSH_INTERVAL_MS. With retries 3, the first
        // two failures decrement to 2 and 1 and retry, and a third failure reaches 0 and is
        // reported, so three attempts in all; with retries 0, the first failure is final.
        Runnable runnableSsh = new Runnable() {
            @Override
            public void run() {
                // run the ssh or scp job
                try {
                    ssh.execute();
                    // completed runs inside the try, so an Exception thrown by the callback's own
                    // follow-up work is handled as a failure of this command, including the retry
                    // check.
                    callback.completed(null);
                } catch (Exception ex) {
                    String message = ex.getMessage();
                    if (retries.decrementAndGet() > 0
                            && (message != null
                            && (message.contains("Auth fail")
                                || message.contains("SocketException")
                                || message.contains("connection")))) {
                        worker.getLogger().fineFmt("retrying failed command '%s'. failed: %s", command, message);
                        executeSsh(command, ssh, callback, worker, retries, true);
                        return;
                    }
                    // Calls without a label, from the public three-argument overload, fail without
                    // a warning log.
                    if (command != null) {
                        worker.getLogger().warningFmt("'%s' failed: %s", command, ex.getMessage());
                    }
                    callback.failed(ex, null);
                }
            }
        };

        // The first attempt is scheduled with no delay; retries wait SSH_INTERVAL_MS.
        worker.scheduleTaskOnce(runnableSsh, useDelay ? SSH_INTERVAL_MS : 0);
    }

    /** Set the internal error message, task status stats and handle */
    private void failTask(Throwable t) {
        // Stores the full stack trace as the error, forces FAILED and immediately runs the failure
        // path, which remounts /usr read-only and reports.
        this.task.errorMessage = RestHelper.throwableStackToString(t);
        this.step = RootAccessFrameworkUpgradeStep.FAILED;
        handleRootAccessFrameworkUpgradeStep();
    }

}
