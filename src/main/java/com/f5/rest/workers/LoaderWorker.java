package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestThreadManager;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.LoaderWorkerState.LoadWorkerEntry;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Given folders containing jars, loads and registers the workers in them. Workers must
 * implement a public static field called WORKER_URI_PATH for automatic start. Workers can also
 * be started explicitly by POSTing the class name and URI path to the loader.
 */
public class LoaderWorker extends RestWorker {

    static final String WORKER_URI_PATH = "shared/loader";
    public static final String F5_REST_COMMON_JAR_FILENAME = "f5.rest.jar";
    // Jar entries whose names contain this are skipped.
    private static final String GSON_CLASS_NAMESPACE_PREFIX = "gson";

    private static final String CLASS_NAME_SUFFIX_FOR_JAR_ENTRY = ".class";
    // Entries containing this character are nested or generated classes and are skipped.
    private static final String GENERATED_CLASS_NAME_SPECIAL_CHAR = "$";

    static final String REST_FRAMEWORK_CLASS_NAME_PREFIX =
            RestOperation.class.getCanonicalName().replace(
                    RestOperation.class.getSimpleName(), "");
    private final String[] workerJarDirectories;
    private final LoaderWorkerState state;

    public LoaderWorker(String workerJarDirectory, boolean isImplicitLoadingEnabled)
            throws IOException {
        this.createLogger();
        List<String> workerJarList = new ArrayList<String>();
        if (workerJarDirectory == null || workerJarDirectory.isEmpty()) {
            // No jar directory was specified.  Default to the current directory
            workerJarList.add(new File(".").getCanonicalPath());
        } else {
            String[] tempWorkerJarDirectories = workerJarDirectory.split(":");
            for (int i = 0; i < tempWorkerJarDirectories.length; i++) {
                String path = new File(tempWorkerJarDirectories[i]).getCanonicalPath();
                tempWorkerJarDirectories[i] = path;

                if(!(new File(path).exists())){
                    getLogger().warningFmt(
                            "workerJarDirectory contains a path that does not exist, so we are skipping it: %s",
                            path);
                } else {
                    workerJarList.add(path);
                }
            }
        }

        //Ensure some paths actually exist
        if (workerJarList.size() == 0) {
            throw new IllegalArgumentException(
                    "workerJarDirectory does not contain any paths that actually exist: " +
                    workerJarDirectory);
        }

        workerJarDirectories = new String[workerJarList.size()];
        workerJarList.toArray(workerJarDirectories);

        state = new LoaderWorkerState();
        state.isImplicitLoadingEnabled = isImplicitLoadingEnabled;
        state.entries = new HashMap<String, LoadWorkerEntry>();
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        super.setIndexed(false);
        super.setPersisted(false);
        super.makeKind(WORKER_URI_PATH, state);
        this.state.selfLink = this.makePublicUri(this.getUri());
        if (WellKnownPorts.isTmosPlatform()) {
            completeStart(null, this.getStorageUri(),
                    this.makeLocalUri(WellKnownPorts.DEVICE_CONFIG_WORKER_URI_PATH));
        } else {
            completeStart(null, this.getStorageUri());
        }
    }

    @Override
    public void onStartCompleted(Object state, Exception loadEx, Exception availabilityEx)
            throws Exception {
        super.onStart(this.getServer());
        if (this.state.isImplicitLoadingEnabled) {
            JarFileLoader customLoader = new JarFileLoader();
            enumerateWorkersInJarFiles(customLoader, null);
        }
    }

    @Override
    protected void onGet(RestOperation request) {
        // Hand the state to the response while holding the state lock.
        synchronized (this.state) {
            request.setBody(this.state);
        }
        request.complete();
    }

    private String getClassJarLocation(Class<?> clzz) {
        ProtectionDomain protectionDomain = clzz.getProtectionDomain();
        if (null != protectionDomain) {
            CodeSource codeSource = protectionDomain.getCodeSource();
            if (null != codeSource) {
                URL urlLocation = codeSource.getLocation();
                if (null != urlLocation) {
                    return urlLocation.toString();
                }
            }
        }

        return "Unknown";
    }
    @Override
    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    protected void onPost(RestOperation post) {
        LoadWorkerEntry body = (LoadWorkerEntry) post.getBody(LoadWorkerEntry.class);
        String workerClassName = body.className;
        body.uriPath = RestHelper.normalizeUriPath(body.uriPath);
        String workerUriPath = body.uriPath;
        this.getLogger().fine(
                String.format("Starting load and registration for worker %s with uri path %s",
                        workerClassName, workerUriPath));
        JarFileLoader customLoader = new JarFileLoader();
        enumerateWorkersInJarFiles(customLoader, post);
        //This is just for logging purposes, we want it to be empty string if unknown, not null
        String jarLocation = "";
        try {
            if (null != body.isCloningRequest && body.isCloningRequest) {
                if (!validateAndProcessCloningRequest(body, post)) {
                    // Operation is already failed
                    return;
                }

                workerClassName = body.className;
            }

            LoadWorkerEntry validatedEntry = createLoadEntryFromClass(customLoader,  null,
                    workerClassName);
            if (null == validatedEntry) {
                // For file enumeration, createLoadEntryFromClass filters out classes that aren't
                // RestWorker's. However, users can post arbitrary class names and some of these
                // classes will fail here.
                post.fail(new IllegalArgumentException("className: " + workerClassName
                        + " is not a valid, worker class\n"
                        + "Worker class implementations must be:\n"
                        + " 1) declared public\n" + " 2) implement a public static string field named "
                        + "WORKER_URI_PATH"));
                return;
            }

            // Instantiate the worker class before registering it.
            RestWorker worker = (RestWorker) customLoader.loadClass(workerClassName).newInstance();
            jarLocation = getClassJarLocation(worker.getClass());

            // Register the worker at its URI path. This will throw if the path is
            // already taken.
            this.getServer().registerWorkerUri(workerUriPath, worker);

            // Add the entry to the state and respond to the POST.
            LoaderWorkerState clonedState = null;
            // clone the state under the lock so the response does not share it.
            synchronized (this.state) {
                this.state.entries.put(body.uriPath, body);
                clonedState = (LoaderWorkerState) RestHelper.clone(this.state,
                        LoaderWorkerState.class);
            }
            this.completePost(post, body, clonedState);
        } catch (IllegalArgumentException ex) {
            if (ex.getMessage().contains("already registered")) {
                getLogger()
                        .warningFmt(
                                "Unable to register Java worker %s:%s at URI path %s because another worker is already registered at that URI path.",
                                jarLocation, workerClassName, workerUriPath);
            } else {
                this.getLogger().severeFmt(
                        "Failure loading worker %s for path %s from jar:%s:\n %s",
                        workerClassName, workerUriPath, jarLocation,
                        RestHelper.throwableStackToString(ex));
            }
            post.fail(ex);
        } catch (Throwable e) {
            this.getLogger().severeFmt(
                    "Failure loading worker %s for path %s from jar:%s:\n %s", workerClassName,
                    workerUriPath, jarLocation, RestHelper.throwableStackToString(e));
            post.fail(e);
        }
    }

    /**
     * Set the referred workers class name to be cloned.
     */
    private boolean validateAndProcessCloningRequest(LoadWorkerEntry body, RestOperation post) {
        // In case of cloning the class name will be used from the reference path.
        // Reference must be one of the previously registered workers.
        // a invalid path will result in null entry and will fail the request.
        if (null == body.sourceWorkerReference || null == body.sourceWorkerReference.link) {
            post.fail(new IllegalArgumentException("sourceWorkerReference"));
            return false;
        }

        String path = RestHelper.normalizeUriPath(body.sourceWorkerReference.link.getPath());
        if (!this.getServer().checkIsWorkerRegistered(path)) {
            post.fail(new IllegalArgumentException(
                    "sourceWorkerReference: worker not registered"));
            return false;
        }

        synchronized (this.state) {
            LoadWorkerEntry existingWorkerEntry = this.state.entries.get(path);
            if (null == existingWorkerEntry) {
                post.fail(new IllegalArgumentException(
                        "sourceWorkerReference: worker not enumerated from a file, not cloneable"));
                return false;
            }

            body.className = existingWorkerEntry.className;
        }

        return true;
    }

    /**
     * Enumerates the jar files in the worker jar directories and reflects them for workers.
     */
    private void enumerateWorkersInJarFiles(final JarFileLoader customLoader,
            final RestOperation explicitStartRequest) {
        try {
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (!file.getName().toLowerCase().endsWith(".jar"))
                        return false;
                    if (file.isDirectory())
                        return false;
                    return true;
                }
            };

            List<File> filesList = new ArrayList<File>();
            // The enumeration count is increased at most once per call.
            boolean didUpdateEnumeration = false;
            for (String directory : this.workerJarDirectories) {
                File directoryFile = new File(directory);
                File[] files = directoryFile
                        .listFiles(fileFilter);

                filesList.addAll(Arrays.asList(files));
                // See if jars in the directory have changed since last checked.
                long lastModifiedMicrosUtc = TimeUnit.MICROSECONDS.convert(
                        directoryFile.lastModified(),
                        TimeUnit.MILLISECONDS);
                synchronized (this.state) {
                    if (lastModifiedMicrosUtc <= this.state.jarDirectoryLastModifiedMicrosUtc) {
                        // This directory is unchanged since we last checked.
                        continue;
                    }

                    this.state.jarDirectoryLastModifiedMicrosUtc = lastModifiedMicrosUtc;
                    if (!didUpdateEnumeration) {
                        this.state.jarDirectoryEnumerationCount++;
                        didUpdateEnumeration = true;
                    }
                }
            }

            File[] files = new File[filesList.size()];

            files = filesList.toArray(files);

            Class<?> restWorkerClass = null;
            for (File file : files) {
                customLoader.addFile(file.getAbsolutePath());
                if (file.getAbsolutePath().endsWith(F5_REST_COMMON_JAR_FILENAME)) {
                    restWorkerClass = customLoader.loadClass(RestWorker.class.getCanonicalName());
                }
            }

            if (!didUpdateEnumeration) {
                // No directory changed since we last checked: the loader has the jars, which are
                // not reflected again.
                return;
            }

            final Class<?> restWorkerClassFinal = restWorkerClass;
            final AtomicInteger fileProcessedCount = new AtomicInteger(files.length);
            final int totalFileCount = files.length;
            for (final File file : files) {
                // Explicit requests reflect the jars synchronously; implicit loading
                // uses the shared non-blocking pool.
                Runnable reflectJarTask = new Runnable() {

                    @Override
                    public void run() {
                        reflectJarForRestWorker(customLoader, restWorkerClassFinal, file,
                                fileProcessedCount,
                                totalFileCount);
                    }
                };
                if (null != explicitStartRequest) {
                    reflectJarTask.run();
                } else {
                    RestThreadManager.getNonBlockingPool().execute(reflectJarTask);
                }
            }

            if (null != explicitStartRequest) {
                logDoneProcessingFiles(files.length);
            }

        } catch (Throwable e) {
            this.getLogger().severeFmt("Load failed with %s",
                    RestHelper.throwableStackToString(e));
        }
    }

    private void logDoneProcessingFiles(int jarCount) {
        this.getLogger().infoFmt("Done processing jars for loading.  Processed %d jars.", jarCount);
    }

    private LoadWorkerEntry createLoadEntryFromClass(JarFileLoader customLoader,
            Class<?> restWorkerClass, String className) throws Exception {
        try {
            Class<?> entryClass = customLoader.loadClass(className);

            if (entryClass == null) {
                return null;
            }

            if (!Modifier.toString(entryClass.getModifiers()).contains("public")) {
                // The class isn't public, skip it
                return null;
            }

            if (!RestWorker.class.isAssignableFrom(entryClass)
                    && null != restWorkerClass
                    && !restWorkerClass.isAssignableFrom(entryClass)) {
                //The two classes aren't related
                return null;
            }

            if (RestWorker.class == entryClass
                    || restWorkerClass == entryClass) {
                // Skip the RestWorker base class itself
                return null;
            }

            LoadWorkerEntry loadEntry = new LoadWorkerEntry();
            loadEntry.className = entryClass.getCanonicalName();
            Field uriPathField = entryClass.getField("WORKER_URI_PATH");

            int modifiers = uriPathField.getModifiers();
            if ((modifiers & Modifier.STATIC) != Modifier.STATIC) {
                this.getLogger().finestFmt("Skipping worker %s: WORKER_URI_PATH is not static.",
                        className);
                return null;
            }

            loadEntry.uriPath = (String) uriPathField.get(null);
            if (null == loadEntry.uriPath) {
                return null;
            }

            getLogger().finest(
                    String.format("Found worker class:%s. Uri path: %s", loadEntry.className,
                            loadEntry.uriPath));
            return loadEntry;
        } catch (NoClassDefFoundError e) {
            if (!e.getMessage().endsWith("junit/framework/TestCase")
                    &&
                    !e.getMessage().endsWith("junit/textui/TestRunner")) {
                this.getLogger().fineFmt("Error while loading worker %s: %s", className,
                        RestHelper.throwableStackToString(e));
            }
        } catch (ClassNotFoundException e) {
            this.getLogger().fineFmt("Error while loading worker %s: %s", className,
                    RestHelper.throwableStackToString(e));
        } catch (NoSuchFieldException e) {
            this.getLogger().finestFmt("Skipping worker %s: WORKER_URI_PATH not set.", className);
        } catch (Exception e) {
            this.getLogger().fineFmt("Error while loading worker %s: %s", className,
                    RestHelper.throwableStackToString(e));
        }

        return null;
    }

    public void reflectJarForRestWorker(JarFileLoader customLoader, Class<?> restWorkerClass,
            File file,
            AtomicInteger fileProcessedCount, int totalFileCount) {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(file);
            this.getLogger().infoFmt("Reflecting jar:%s size:%d bytes lastModified:%s",
                    file.getAbsolutePath(), file.length(),
                    RestLogger.formatDateUTC(file.lastModified()));
            for (Enumeration<JarEntry> allEntries = jarFile.entries(); allEntries
                    .hasMoreElements();) {
                JarEntry entry = allEntries.nextElement();
                String name = entry.getName();
                if (name.contains(GENERATED_CLASS_NAME_SPECIAL_CHAR)) {
                    continue;
                }
                if (!name.endsWith(CLASS_NAME_SUFFIX_FOR_JAR_ENTRY)) {
                    continue;
                }
                if (name.contains(GSON_CLASS_NAMESPACE_PREFIX)) {
                    continue;
                }
                String className = name.substring(0, name.lastIndexOf(
                        CLASS_NAME_SUFFIX_FOR_JAR_ENTRY))
                        .replace('/', '.')
                        .replace('\\', '.');
                LoadWorkerEntry loadEntry = createLoadEntryFromClass(customLoader,
                        restWorkerClass, className);
                if (loadEntry == null)
                    continue;

                // Send the load POST to self
                sendPost(RestOperation.create()
                    .setUri(this.getUri())
                    .setBody(loadEntry));
            }
        } catch (Throwable t1) {
            this.getLogger().warning(RestHelper.throwableStackToString(t1));

        } finally {
            try {
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (Throwable t2) {
                this.getLogger().warning(RestHelper.throwableStackToString(t2));
            }
        }

        // Check if we are the last one to enumerate this jar. If so, log
        // that we are done now that we are.
        if (fileProcessedCount.decrementAndGet() <= 0) {
            logDoneProcessingFiles(totalFileCount);
        }
    }

    /**
     * Loads classes from the jar files added to it. Parent first, so classes the framework already
     * has (RestWorker among them) come from the framework's own loader.
     */
    public static class JarFileLoader extends URLClassLoader {

        public JarFileLoader() {
            super(new URL[0], LoaderWorker.class.getClassLoader());
        }

        public void addFile(String path) throws MalformedURLException {
            addURL(new File(path).toURI().toURL());
        }
    }
}
