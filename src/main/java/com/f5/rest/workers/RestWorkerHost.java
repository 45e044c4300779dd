/*
 * Two roles share this class: launching a host JVM and being that JVM. createProcess fills a
 * RestWorkerHostParameters with a shell command and runs it without blocking, keeping the Process.
 * Production builds add defaults and checks, then reuse buildShellCommand. The command names this
 * class as main class with flags such as --port and --workerJarDirectory. main passes these to
 * CommandArgumentParser, and start reads the annotated static fields, configures WellKnownPorts
 * and related statics, starts a RestServer and registers workers on it. start then blocks on the
 * instance monitor until the shutdown hook stops the server and notifies it.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestServerWorker;
import com.f5.rest.common.RestThreadManager;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.SystemShellHelper;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.device.DiscoveryConfigWorker;
import com.f5.rest.workers.indexing.ConfigIndexWorker;
import com.f5.rest.workers.storage.StorageWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hosts a REST server with its core workers, and builds the shell command
 * used to start a host JVM process.
 */
public class RestWorkerHost {

    private final static Logger LOGGER = new RestLogger(RestWorkerHost.class, "");
    /**
     * Appended to java.home after a separator to give the launcher, e.g. java.home /opt/jre gives
     * /opt/jre/bin/java.
     */
    private final static String JVM_EXECUTABLE_RELATIVE_PATH = "bin/java";
    private final static String PRODUCTION_NODE_WORKER_SHARED_JAR_DIRECTORY = "/usr/share/java";
    private final static String JVM_XSS_ARGUMENTS = "-Xss256k";
    // The folder of the host's settings files; a host started elsewhere than a device names its own.
    private final static String CONF_DIRECTORY = System.getProperty("restjavad.confDirectory", "/etc");
    /**
     * Built once at class load, so the launching JVM's CONF_DIRECTORY decides where the child
     * reads its logging config, and the last flag passes that same folder on to the child.
     */
    private final static String JVM_LOGGING_ARGUMENTS = "-Djava.util.logging.config.file=" + CONF_DIRECTORY + "/restjavad.log.conf -Dlog4j.defaultInitOverride=true -Drestjavad.confDirectory=" + CONF_DIRECTORY;
    private final static String JVM_MAIN_CLASS_ARGUMENT = RestWorkerHost.class.getName();
    private final static String JVM_DEBUG_ARGUMENTS_FORMAT_STRING = "-Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=%d";
    /**
     * Used only when nativeLibraryPath is set; otherwise an empty string takes its slot in the
     * command.
     */
    private final static String JVM_NATIVE_LIBRARY_PATH_FORMAT_STRING = "-Djava.library.path=\"%s\"";;
    private final static String JVM_QUARTZ_ARGUMENT = "-Dorg.quartz.properties=" + CONF_DIRECTORY + "/quartz.properties";
    /**
     * Fixed flags for a child using the default main class; the last slot is filled from
     * isProductionInstance, so a dev host starts with isTmosPlatform=false.
     */
    private final static String REST_WORKER_HOST_ARGUMENTS_FORMAT_STRING = "--port=%d --workerJarDirectory=%s --product=%s --isTmosPlatform=%s";
    /**
     * Together with LOG_FILE_COUNT_LIMIT, a sandbox log rotates over 10 files of about 10,000,000
     * bytes each.
     */
    private final static int LOG_FILE_BYTE_LIMIT = 10000000;
    private final static int LOG_FILE_COUNT_LIMIT = 10;
    /**
     * Prefix, sandbox id and suffix join into a FileHandler pattern in which %g becomes the
     * rotation generation, 0 through 9 here.
     */
    private final static String LOG_FILE_PATTERN_PREFIX = "/var/log/restjavad.";
    private final static String LOG_FILE_PATTERN_SUFFIX = ".%g.log";

    // command arguments

    @CommandArgumentParser.CommandArgument
    public static int port;

    @CommandArgumentParser.CommandArgument
    public static int httpsPort = WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER;

    /**
     * Zero skips RestWorkerHostValidation; a positive value runs it that many iterations after all
     * workers are registered.
     */
    @CommandArgumentParser.CommandArgument
    public static int validationIterationCount = 0;

    /**
     * When true, start registers DiscoveryConfigWorker, read back through WellKnownPorts after it
     * is set.
     */
    @CommandArgumentParser.CommandArgument
    public static boolean isTmosPlatform = true;

    @CommandArgumentParser.CommandArgument
    public static boolean isSslEnabled = true;

    /**
     * Inverted before use: RestRequestSender.setReUseConnections receives its negation.
     */
    @CommandArgumentParser.CommandArgument
    public static boolean isConnectionReUseDisabled = false;

    /**
     * Default is the current socket timeout in whole seconds, truncated; start multiplies it back,
     * so 30500 ms becomes 30 and then 30000 ms.
     */
    @CommandArgumentParser.CommandArgument
    public static int outboundConnectionTimeoutSeconds = (int)(RestHelper.getSocketTimeoutMillis() / 1000);

    /**
     * Passed to server.setPublic; when true, start logs a warning naming the HTTP port.
     */
    @CommandArgumentParser.CommandArgument
    public static boolean isPublic = false;

    /**
     * Handed to LoaderWorker; the launcher may pass a colon-separated list here.
     */
    @CommandArgumentParser.CommandArgument
    public static String workerJarDirectory;

    /**
     * Spelled the same as the field below; buildShellCommand writes the flag under this name.
     */
    public final static String COMMAND_ARGUMENT_NAME_CONFIG_INDEX_DIRECTORY = "configIndexDirectory";
    @CommandArgumentParser.CommandArgument
    public static String configIndexDirectory;

    public final static String COMMAND_ARGUMENT_NAME_STORAGE_DIRECTORY = "storageDirectory";
    @CommandArgumentParser.CommandArgument
    public static String storageDirectory;

    /**
     * buildShellCommand never writes this flag; it only reaches WellKnownPorts when given some
     * other way.
     */
    @CommandArgumentParser.CommandArgument
    public static String storageConfFile;

    @CommandArgumentParser.CommandArgument
    public static String product;

    /**
     * buildShellCommand forwards the launching JVM's own WellKnownPorts machine id under this
     * name.
     */
    public final static String COMMAND_ARGUMENT_NAME_MACHINE_ID = "machineId";
    /**
     * The only host flag appended when a custom main class is used.
     */
    private final static Object COMMAND_ARGUMENT_NAME_PORT = "port";
    @CommandArgumentParser.CommandArgument
    public static String machineId;

    /**
     * When set, logging moves to a per-sandbox file and SandboxCollectionWorker is not registered.
     */
    @CommandArgumentParser.CommandArgument
    public static String sandboxId;

    /**
     * An int field, so it is 0 when the flag is absent, and start still passes that value to
     * RestThreadManager.
     */
    @CommandArgumentParser.CommandArgument
    public static int threadPoolCoreCount;

    @CommandArgumentParser.CommandArgument
    public static boolean useNonBlockingConnectionThreadPool;

    @CommandArgumentParser.CommandArgument
    public static int connectionThreadPoolMaxThreads = RestThreadManager.getMaxThreadsPerPoolAllowed();

    /**
     * Set by main before start; the static shutdown dereferences it, so it needs main to have run.
     */
    public static RestWorkerHost host = null;

    /**
     * Created in start; the shutdown hook and the static shutdown both stop it.
     */
    private RestServer server;

    /**
     * Fills the command into instanceParams, launches it without waiting, and returns the same
     * object with process set.
     */
    public static RestWorkerHostParameters createProcess(RestWorkerHostParameters instanceParams) throws Throwable {

        if (instanceParams.isProductionInstance) {
            // get correct shell cmd for prod
            buildProductionShellCommand(instanceParams);
        } else {
            // build typical shell command
            buildShellCommand(instanceParams);
        }

        LOGGER.info("Creating JVM process using command\n\t" + instanceParams.jvmShellExecCommand);

        // create the host JVM process
        SystemShellHelper.CommandState state = SystemShellHelper.executeNonBlocking(instanceParams.jvmShellExecCommand);

        // Stored before the error checks, so the caller's instanceParams keeps the Process even
        // when this method throws.
        instanceParams.process = state.process;

        if (state.error != null) {
            throw state.error;
        }

        // A nonzero code is reported with the captured standard error text.
        if (state.errorCode != 0) {
            throw new RuntimeException(String.format("Failed creating JVM process with %d: %s", state.errorCode, state.stdError));
        }

        return instanceParams;
    }

    /**
     * Fills production defaults only where fields are null, then checks inputs; instanceParams is
     * already changed when a check throws.
     */
    public static void buildProductionShellCommand(RestWorkerHostParameters instanceParams) {

        // specialize for production node worker rest host

        if (instanceParams.workerJarDirectory == null) {
            instanceParams.workerJarDirectory = "/usr/share/java/rest";
            if (instanceParams.sandboxId != null) {
                // For sandbox id abc this gives /usr/share/java/rest:<root>/abc/restworkers, so
                // both folders reach the classpath.
                instanceParams.workerJarDirectory += ":" + WellKnownPorts.getRootDirectory() + "/" + instanceParams.sandboxId + "/restworkers";
            }
        }

        if (instanceParams.sharedJarDirectory == null) {
            instanceParams.sharedJarDirectory = PRODUCTION_NODE_WORKER_SHARED_JAR_DIRECTORY;
        }

        if (instanceParams.storageDirectory == null) {
            // For sandbox id abc this yields /var/config/rest/abc/storage; the index path below
            // follows the same form.
            instanceParams.storageDirectory = String.format("%s/%s%s", "/var/config/rest", instanceParams.sandboxId, "/storage");
        }

        if (instanceParams.configIndexDirectory == null) {
            instanceParams.configIndexDirectory = String.format("%s/%s%s", "/var/config/rest", instanceParams.sandboxId, "/index");
        }

        // Only production hosts must have a nonzero httpsPort.
        if (instanceParams.httpsPort == null || instanceParams.httpsPort == 0) {
           throw new IllegalArgumentException("httpsPort");
        }

        if (instanceParams.customMainClassWithArguments != null) {
            throw new IllegalArgumentException("customMainClassWithArguments not supported for production shell commands");
        }

        // Production checks passed, the shared builder writes jvmShellExecCommand.
        buildShellCommand(instanceParams);
    }

    /**
     * Builds the full launch command into instanceParams.jvmShellExecCommand, choosing a port
     * first if none is set.
     */
    public static void buildShellCommand(RestWorkerHostParameters instanceParams) {
        if (instanceParams.port == null) {
            // Chosen here so the same number lands in the command and stays in instanceParams for
            // the caller.
            instanceParams.port = RestServer.findAvailableSocketPort();
        }

        String classPath = instanceParams.javaClassPath;

        // even if we are overriding the classpath, we still need to specify the worker jar directory and the shared jar directory
        if (instanceParams.workerJarDirectory == null) {
            throw new IllegalArgumentException("workerJarDirectory");
        }

        if (instanceParams.sharedJarDirectory == null) {
            throw new IllegalArgumentException("sharedJarDirectory");
        }

        if (classPath == null) {
            // for each dir in build worker dir, add it to classpath
            String[] dirs = instanceParams.workerJarDirectory.split(":");
            classPath = "";
            for (String dir : dirs) {
                classPath += dir + File.separatorChar + "*" + ":";
            }
            // add the shared jar dir if not already added
            if (!Arrays.asList(dirs).contains(instanceParams.sharedJarDirectory)) {
                classPath += instanceParams.sharedJarDirectory + File.separatorChar + "*";
            }
        }

        // create the command line arguments for the host JVM process
        String product = WellKnownPorts.getLocalProductDescription();
        // The launching JVM's product description is forwarded, falling back to BIG-IQ when it has
        // none.
        if (product == null) {
            product = "BIG-IQ";
        }

        // if set, add the native library path to the java library path
        String nativeLibraryPath = "";
        if (instanceParams.nativeLibraryPath != null) {
            nativeLibraryPath = String.format(JVM_NATIVE_LIBRARY_PATH_FORMAT_STRING, instanceParams.nativeLibraryPath);
        }

        String restWorkerHostArgs = String.format(REST_WORKER_HOST_ARGUMENTS_FORMAT_STRING, instanceParams.port, instanceParams.workerJarDirectory, product, instanceParams.isProductionInstance);
        // httpsPort and sandboxId are passed only when set
        if (instanceParams.httpsPort != null) {
            // Any non-null value is sent, including 0, which only production builds reject.
            restWorkerHostArgs += String.format(" --httpsPort=%d", instanceParams.httpsPort);
        }
        if (instanceParams.sandboxId != null) {
            restWorkerHostArgs += String.format(" --sandboxId=%s", instanceParams.sandboxId);
        }
        // add storage directory if set
        if (instanceParams.storageDirectory != null) {
            restWorkerHostArgs += String.format(" --%s=%s", COMMAND_ARGUMENT_NAME_STORAGE_DIRECTORY, instanceParams.storageDirectory);
        }
        if (instanceParams.configIndexDirectory != null) {
            restWorkerHostArgs += String.format(" --%s=%s", COMMAND_ARGUMENT_NAME_CONFIG_INDEX_DIRECTORY, instanceParams.configIndexDirectory);
        }
        // Read from the launching JVM, so a child inherits its parent's machine id.
        if (WellKnownPorts.getMachineId() != null) {
            restWorkerHostArgs += String.format(" --%s=%s", COMMAND_ARGUMENT_NAME_MACHINE_ID, WellKnownPorts.getMachineId());
        }

        // The child runs on the same JRE as the launching JVM.
        String jreJvmPath = System.getProperty("java.home");
        jreJvmPath += File.separator + JVM_EXECUTABLE_RELATIVE_PATH;

        String jvmShellExecCommand = null;
        String mainClassWithArguments = null;

        if (instanceParams.customMainClassWithArguments != null) {
            // A custom main class receives only --port; storage, sandbox and other host flags are
            // left out.
            mainClassWithArguments = instanceParams.customMainClassWithArguments;
            mainClassWithArguments += String.format(" --%s=%s", COMMAND_ARGUMENT_NAME_PORT, instanceParams.port);
        } else {
            mainClassWithArguments = String.format("%s %s", JVM_MAIN_CLASS_ARGUMENT, restWorkerHostArgs);
        }

        // add the debug arguments if applicable
        if (instanceParams.debugPort != null) {
            // JVM options stay before -classpath and the main class, because java treats anything
            // after the main class as program arguments.
            String debugArgs = String.format(JVM_DEBUG_ARGUMENTS_FORMAT_STRING, instanceParams.debugPort);

            jvmShellExecCommand = String.format("%s %s %s %s %s %s -classpath %s %s", jreJvmPath, JVM_LOGGING_ARGUMENTS, JVM_QUARTZ_ARGUMENT,
                        nativeLibraryPath, debugArgs, JVM_XSS_ARGUMENTS, classPath, mainClassWithArguments);
        } else {
            // Same layout as the debug form, without its debug arguments.
            jvmShellExecCommand = String.format("%s %s %s %s %s -classpath %s %s", jreJvmPath, JVM_LOGGING_ARGUMENTS, JVM_QUARTZ_ARGUMENT,
                        nativeLibraryPath, JVM_XSS_ARGUMENTS, classPath, mainClassWithArguments);
        }

        instanceParams.jvmShellExecCommand = jvmShellExecCommand;

    }

    /**
     * Parses the flags into this class, then runs start; any failure is logged and the process
     * exits with status 1 after a one-second pause.
     */
    public static void main(String[] args) throws Throwable {
        CommandArgumentParser.parse(RestWorkerHost.class, args);

        try {
            host = new RestWorkerHost();
            host.start();
        } catch (Throwable t) {
            LOGGER.severe(RestHelper.throwableStackToString(t));
            Thread.sleep(1000);
            System.exit(1);
        }
    }

    /**
     * Polls up to 1000 times, 50 ms apart, so about 50 seconds at most; returns false on timeout
     * and keeps polling after an interrupt.
     */
    private boolean waitForAvailable(List<RestWorker> workers) {
        boolean allAvailable = false;

        for (int i = 0; i < 1000; i++) {
            boolean thisPassAllAvailable = true;
            for (RestWorker worker : workers) {
                if (!worker.isAvailable()) {
                    thisPassAllAvailable = false;
                    break;
                }
            }
            if (thisPassAllAvailable) {
                allAvailable = true;
                break;
            }
            // some workers are not yet available - wait 50 ms for them to start up
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {}
        }
        return allAvailable;
    }

    /**
     * The worker is listed before registration so waitForAvailable checks it even if registration
     * throws.
     */
    private void startWorker(String path, RestWorker worker, List<RestWorker> waitForWorkers) throws Exception {
        waitForWorkers.add(worker);
        server.registerWorkerUri(path, worker);
    }

    void start() throws Throwable {
        // Runs first so later messages from this host already go to the sandbox log file.
        initializeLogging();

        // configure WellKnownPorts before the server starts
        WellKnownPorts.setTmosPlatform(isTmosPlatform);
        WellKnownPorts.configure(port);
        WellKnownPorts.setSslEnabled(isSslEnabled);
        WellKnownPorts.setPublicHttpsPort(httpsPort);
        WellKnownPorts.setConfigIndexDirectory(configIndexDirectory);
        WellKnownPorts.setStorageDirectory(storageDirectory);
        WellKnownPorts.setStorageConfFile(storageConfFile);
        WellKnownPorts.setLocalProductDescription(product);
        WellKnownPorts.setSandboxId(sandboxId);
        WellKnownPorts.setUseNonBlockingConnectionThreadPool(useNonBlockingConnectionThreadPool);
        WellKnownPorts.setConnectionThreadPoolMaxThreads(connectionThreadPoolMaxThreads);
        RestRequestSender.setReUseConnections(!isConnectionReUseDisabled);
        // Seconds become milliseconds in int arithmetic, so values above 2147483 overflow.
        RestHelper.setSocketTimeoutMillis(outboundConnectionTimeoutSeconds * 1000);
        RestThreadManager.overrideAvailableProcessorCount(threadPoolCoreCount);

        try {
            // An invalid machineId is only logged; startup continues.
            WellKnownPorts.setMachineId(machineId);
        } catch (Exception e) {
            LOGGER.severe("Invalid machineId argument '" + machineId + "':" + e.getMessage());
        }

        // The server starts before any worker is registered on it.
        server = new RestServer(port);
        server.setPublic(isPublic);
        server.start();

        if (isPublic) {
            LOGGER.warning(String.format("Allowing communication with the outside using HTTP using port %d", server.getPort()));
        }
        LOGGER.info(String.format("isTmosPlatform = %s, isSslEnabled = %s, isConnectionReUseDisabled = %s, outboundConnectionTimeoutSeconds = %d isPublic = %s",
                isTmosPlatform, isSslEnabled, isConnectionReUseDisabled, outboundConnectionTimeoutSeconds, isPublic));

        List<RestWorker> waitForWorkers = new ArrayList<RestWorker>();

         // create storage
        startWorker("shared/storage", new StorageWorker(), waitForWorkers);

        // start forwarder
        startWorker("forwarder", new ForwarderWorker(), waitForWorkers);

        // create the config index worker
        startWorker("shared/index/config", new ConfigIndexWorker(), waitForWorkers);

        // Covers storage, forwarder and config index; on timeout startup continues after a
        // warning.
        boolean keyWorkersAvailable = waitForAvailable(waitForWorkers);
        // Cleared so the list holds no workers after this wait.
        waitForWorkers.clear();

        if (!keyWorkersAvailable) {
            LOGGER.warning("Storage & Forwarder workers are not yet available but continuing to start the system anyway.");
        }

        // register the config index worker URI as public
        RestHelper.registerPublicUri(server.getConfigIndexUri(), "shared/index/config", false, null);

        // Create this worker class automatically to provide diagnostics
        server.registerWorkerUri("shared/diagnostics", new RestServerDiagnosticsWorker());

        server.registerWorkerUri("shared/inflate", new InflateWorker());

        // the file transfer workers: uploads land in the downloads directory, presentation files
        // and UCS archives are served from their own
        server.registerWorkerUri(WellKnownPorts.FILE_TRANSFER_UPLOADS_WORKER_URI_PATH, new FileTransferWorker(WellKnownPorts.getFileDownloadDirectory(), WellKnownPorts.getFileDownloadTempDirectory()));
        // The downloads path serves presentation files; the remaining workers each serve one
        // directory, and the UCS upload also gets a temp directory.
        server.registerWorkerUri(WellKnownPorts.FILE_TRANSFER_DOWNLOADS_WORKER_URI_PATH, new FileTransferWorker(WellKnownPorts.getPresentationFileDirectory()));
        server.registerWorkerUri(WellKnownPorts.FILE_MADM_DOWNLOADS_WORKER_URI_PATH, new FileTransferWorker(WellKnownPorts.getMadmDownloadsDirectory()));
        server.registerWorkerUri(WellKnownPorts.FILE_ECM_DOWNLOADS_WORKER_URI_PATH, new FileTransferWorker(WellKnownPorts.getEcmDownloadsDirectory()));
        server.registerWorkerUri(WellKnownPorts.FILE_UCS_DOWNLOADS_WORKER_URI_PATH, new FileTransferWorker(WellKnownPorts.UCS_DIRECTORY));
        server.registerWorkerUri(WellKnownPorts.FILE_UCS_UPLOADS_WORKER_URI_PATH, new FileTransferWorker(WellKnownPorts.UCS_DIRECTORY, WellKnownPorts.UCS_TEMP_DIRECTORY));

        // Register the discovery config worker on TMOS platforms.
        if (WellKnownPorts.isTmosPlatform()) {
            DiscoveryConfigWorker discoveryConfigWorker = new DiscoveryConfigWorker();
            // Registered through registerWorker rather than registerWorkerUri, unlike the other
            // workers here.
            server.registerWorker(WellKnownPorts.DEVICE_CONFIG_WORKER_URI_PATH, discoveryConfigWorker);
        }

        // Only create the sandbox collection worker when not running in a sandbox.
        if (sandboxId == null) {
            server.registerWorkerUri("shared/sandboxes", new SandboxCollectionWorker());
        }

        // Create the server worker
        server.registerWorkerUri(RestHelper.buildUriPath("shared/", "server", Integer.toString(server.getPort())), new RestServerWorker());

        // Create the loading worker
        LoaderWorker loaderWorker = new LoaderWorker(workerJarDirectory, true);
        // Given the parsed workerJarDirectory, the colon-separated list built by the launcher.
        server.registerWorkerUri("shared/loader", loaderWorker);

        // now run the validation cases
        if (validationIterationCount > 0) {
            new RestWorkerHostValidation(server).validate(validationIterationCount);
        }

        // register shutdown and wait until shutdown hook is called
        registerShutdownHook();
        synchronized (this) {
            // Blocks the main thread on this instance's monitor; the shutdown hook notifies the
            // same monitor.
            this.wait();
        }
    }

    /**
     * Raises every root handler to FINEST; inside a sandbox, the first root FileHandler is
     * replaced by one writing the per-sandbox file in append mode.
     */
    private void initializeLogging() {
        // over-ride default console log level - be able to see all log messages
        FileHandler fh = null;
        for (Handler h : Logger.getLogger("").getHandlers()) {
            h.setLevel(Level.FINEST);
            if (sandboxId != null && h instanceof FileHandler && fh == null) {
                fh = (FileHandler)h;
            }
        }

        if (fh != null) {
            fh.close();
            Logger.getLogger("").removeHandler(fh);
            try {
                // If this fails, the root logger has no file handler left and the warning goes
                // only to the remaining handlers.
                fh = new FileHandler(LOG_FILE_PATTERN_PREFIX + sandboxId + LOG_FILE_PATTERN_SUFFIX, LOG_FILE_BYTE_LIMIT, LOG_FILE_COUNT_LIMIT, true);
                Logger.getLogger("").addHandler(fh);
            } catch (Exception e) {
                LOGGER.warning(RestHelper.throwableStackToString(e));
            }
        }
    }

    /**
     * The hook thread runs at JVM shutdown, stops the server, then wakes start from its wait.
     */
    void registerShutdownHook() {
        Thread shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LOGGER.info("Received shutdown, host exiting");
                server.shutdown();
                synchronized (RestWorkerHost.this) {
                    RestWorkerHost.this.notify();
                }
            }
        });
        Runtime.getRuntime().addShutdownHook(shutdownThread);
    }

    /**
     * Stops the server; only with isRestartRequired does it exit with status 0, which also runs
     * the shutdown hook, stopping the server again.
     */
    public static void shutdown(boolean isRestartRequired) {
        host.server.shutdown();
        if (isRestartRequired)
            System.exit(0);
    }
}
