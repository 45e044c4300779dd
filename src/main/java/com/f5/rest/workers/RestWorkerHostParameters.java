package com.f5.rest.workers;

import java.util.UUID;

/**
 * Parameters used to create a RestWorkerHost process.
 */
public class RestWorkerHostParameters {

    // indicates if the host that is being created is a dev/test host
    // or a production host
    public boolean isProductionInstance;

    public Integer port;
    public Integer httpsPort;
    public Integer debugPort;
    public String javaClassPath;
    public String workerJarDirectory;
    public String sharedJarDirectory;
    public String nativeLibraryPath;
    /**
     * Null means the host runs without a sandbox.
     */
    public UUID sandboxId;
    public String customMainClassWithArguments;
    /**
     * Set by createProcess even when startup fails; transient keeps it out of serialization.
     */
    public transient Process process;
    public String jvmShellExecCommand;
    public String storageDirectory;
    public String configIndexDirectory;

}
