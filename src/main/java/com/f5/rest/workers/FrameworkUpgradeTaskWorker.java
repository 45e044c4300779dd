/*
 * Runs a one-shot REST task that upgrades the REST framework packages, and optionally extras
 * packages, on a remote device, then reports the outcome to a task collection and unregisters
 * itself. A POST supplies the device address, optional credentials and whether to update
 * automatically. The worker then walks the FrameworkUpgradeStep states: transition() picks the
 * next step and handleFrameworkUpgradeStep() starts the work for the current one. Each step's
 * asynchronous callback either calls both again on success or sets FAILED first, so the workflow
 * advances as a chain of callbacks rather than a loop. The step, the task state, the package path
 * lists and the password are fields shared by all these callbacks.
 */
package com.f5.rest.workers;

import com.f5.em.icontrol.Interfaces;
import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.DiscoveredDeviceFinder;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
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
import com.f5.rest.workers.device.IControlIdentifiedDeviceRequestSender;
import com.f5.rest.workers.device.IControlResolverDeviceOperation;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance serves a single upgrade task: a second POST goes to the base class, and the worker
 * unregisters itself after posting the final status.
 */
public class FrameworkUpgradeTaskWorker extends RestWorker {

	// Used to determine the state of the workflows that control the upgrade of
	// the framework and extras
	enum FrameworkUpgradeStep {
		/**
		 * Starting step. Declaration order is not run order: with automaticallyUpdateFramework
		 * false, transition() goes GET_BIGIP_PRODUCT, GET_FRAMEWORK_UPGRADE_FILE_PATHS,
		 * UPGRADE_FRAMEWORK, FINISHED, and CLEANUP_ADC runs after UPGRADE_EXTRAS, not before it.
		 */
		GET_BIGIP_PRODUCT,
		GET_FRAMEWORK_UPGRADE_FILE_PATHS,
		PREPARE_ADC,
		UPGRADE_FRAMEWORK,
		WAIT_FOR_FRAMEWORK_AVAILABLE,
		CLEANUP_ADC,
		GET_EXTRAS_UPGRADE_FILE_PATHS,
		UPGRADE_EXTRAS,
		FINISHED,
		FAILED
	};
	
	/**
	 * The names of the RPM packages handled by the framework upgrade.
	 */
	public static class RpmPackageNames
	{
		public static final String restJavaLibs = "f5-rest-java-libs";
		public static final String restJavaLibsAdcBigip = "f5-rest-java-libs-adc-bigip";
        public static final String restJavaLibsIndexing = "f5-rest-java-libs-indexing";
        public static final String restMcpSchema = "f5-rest-mcp-schema";
		public static final String restNode = "f5-rest-node";
		public static final String restPresentationLibs = "f5-rest-presentation-libs";
        public static final String restJavaHost = "f5-rest-java-host";
		/**
		 * Files whose names start with this prefix are split off from the framework list, deployed
		 * alone in PREPARE_ADC, and uninstalled by this name in CLEANUP_ADC.
		 */
		public static final String restPrepareFrameworkUpdate = "f5-rest-prepare-framework-update";
	}

	/**
	 * Two hours, which is 7,200,000 milliseconds.
	 */
	public static final long TIMEOUT_MILLIS = TimeUnit.HOURS.toMillis(2);

	/**
	 * Delay before every poll of the remote RPM task worker, the first one included.
	 */
	private static final int POLL_INTERVAL_MS = 1000;
	/**
	 * Five minutes in seconds, 300, used as a retry count; with the one-second poll interval it
	 * bounds polling of an uninstall task to about five minutes.
	 */
	private static final long RPM_TASK_POLL_RETRIES = TimeUnit.MINUTES.toSeconds(5);
	
	/**
	 * Name of the JSON file inside each package directory whose 'packages' array lists RPM file
	 * names in install order.
	 */
	public static final String ORDERED_RPM_INSTALL_LIST = "install-list.json";
	
	/**
	 * Current workflow step; transition() changes it on success, failure paths set FAILED
	 * directly, and handleFrameworkUpgradeStep() acts on it.
	 */
	private FrameworkUpgradeStep step = FrameworkUpgradeStep.GET_BIGIP_PRODUCT;

	/**
	 * State reported to the task collection; replaced by the POST body, or by the loaded state
	 * after a restart.
	 */
	private FrameworkUpgradeState task = new FrameworkUpgradeState();

	/**
	 * Absolute RPM paths for the next deployment; filled with framework packages first, then
	 * overwritten with extras packages.
	 */
	private List<String> packageUpgradeFilePaths = null;

	/**
	 * Absolute path of the preparatory package, or null when no listed file starts with its
	 * prefix.
	 */
	private String restFrameworkPrepareUpdateFilePath = null;

	// password is kept outside of the task state so that it is not persisted
	private String password = null;

	/**
	 * Self link of the discovered device, used for iControl requests when no password was
	 * supplied.
	 */
	private URI identifiedDeviceUri = null;

	@Override
	public void onStart(RestServer server) throws Exception {
		// Asks the base class to load any persisted FrameworkUpgradeState; the result arrives in
		// onStartCompleted.
		completeStart(FrameworkUpgradeState.class, (URI[]) null);
	}

	@Override
	protected void onStartCompleted(Object loadedState,
			Exception stateLoadEx, Exception availabilityEx) throws Exception {
		// Kind and selfLink are set on the fresh state object, before a loaded state may replace
		// it below.
		super.makeKind(getUri().getPath(), this.task);
		this.task.selfLink = super.makePublicUri(this.getUri());
		super.onStart(getServer());

		// A loaded state means the task was interrupted by a restart.
		// Tasks that used explicit credentials cannot continue, since the
		// password was not stored, so they are failed cleanly; otherwise the
		// task is reset to CREATED and run again.
		if (loadedState != null) {
			this.task = (FrameworkUpgradeState) loadedState;
			if (!RestHelper.isEmpty(this.task.adminUser)) {
				this.task.errorMessage = "Unable to restart this framework upgrade task after restart.";
				// Clear the unexpected content for security
				if (!RestHelper.isEmpty(this.task.adminPassword)) {
					this.task.adminPassword = null;
					this.task.errorMessage += " Unexpected storage contents!";
				}
				step = FrameworkUpgradeStep.FAILED;
				// The FAILED step only logs, posts the final status and unregisters, so no remote
				// call is made for this task.
				handleFrameworkUpgradeStep();
			} else {
				this.task.errorMessage = null;
				this.task.status = TaskItemState.Status.CREATED;
				// A stored device reference avoids a new lookup by address.
				if (!RestReference.isNullOrEmpty(this.task.discoveredDeviceReference)) {
					this.identifiedDeviceUri = this.task.discoveredDeviceReference.link;
					handleFrameworkUpgradeStep();
				} else {
					// find the discovered device to use for iControl requests
					DiscoveredDeviceFinder.findDiscoveredDevice(this.task.internalAddress, new CompletionHandler<RestDeviceResolverDeviceState>() {
						@Override
						public void completed(RestDeviceResolverDeviceState device) {
							identifiedDeviceUri = device.selfLink;
							handleFrameworkUpgradeStep();
						}
						@Override
						public void failed(Exception ex, RestDeviceResolverDeviceState device) {
							failTask(ex);
						}
					});
				}
			}
		}
	}

	@Override
	public void onPost(RestOperation incomingPostRequest) {
		
		if (task.status != null) {
			// If task status is initialized, then we've already been POSTed
			super.onPost(incomingPostRequest);
			return;
		}
		
		final FrameworkUpgradeState post = incomingPostRequest.getTypedBody(FrameworkUpgradeState.class);
		// Validation writes its reason into post.errorMessage, which becomes the failure message.
		// The worker is then unregistered, so a rejected POST leaves no task running.
		if (!isValidPost(post)) {
			incomingPostRequest.fail(new IllegalArgumentException(post.errorMessage));
			getServer().unRegisterWorker(this);
			return;
		}

		// if we have the password, or we were given the identified device URI
		// then we have enough information to continue; if not, find the device
		if (!RestHelper.isEmpty(post.adminPassword)) {
			cacheStateAndCompletePost(incomingPostRequest);
		} else {
			if (!RestReference.isNullOrEmpty(post.discoveredDeviceReference)) {
				this.identifiedDeviceUri = post.discoveredDeviceReference.link;
				cacheStateAndCompletePost(incomingPostRequest);
			} else {
			
				// find the discovered device to use for iControl requests
				DiscoveredDeviceFinder.findDiscoveredDevice(post.internalAddress, new CompletionHandler<RestDeviceResolverDeviceState>() {
					@Override
					public void completed(RestDeviceResolverDeviceState device) {
						getLogger().fineFmt("for device %s, use %s", post.internalAddress, device.selfLink);
						identifiedDeviceUri = device.selfLink;
						cacheStateAndCompletePost(incomingPostRequest);
					}
					@Override
					public void failed(Exception ex, RestDeviceResolverDeviceState device) {
						// A lookup failure fails the POST itself, since that request has not yet
						// been completed.
						incomingPostRequest.fail(ex);
						getServer().unRegisterWorker(FrameworkUpgradeTaskWorker.this);
					}
				});
				
			}
		}
	}

	/**
	 * Adopts the POST body as the task state, replies to the POST, then starts the workflow at the
	 * current step, which is GET_BIGIP_PRODUCT for a new worker.
	 */
	private void cacheStateAndCompletePost(RestOperation incomingPostRequest) {
		final FrameworkUpgradeState post = incomingPostRequest.getTypedBody(FrameworkUpgradeState.class);
		task = post;
		task.startTime = new Date();
		task.status = TaskItemState.Status.CREATED;
		task.errorMessage = null;

		// extract password for use outside of task instance
		password = task.adminPassword;
		task.adminPassword = null;

		// The caller gets its reply before any remote work starts; later progress is seen only
		// through status updates.
		incomingPostRequest.complete();
		handleFrameworkUpgradeStep();
	}

	/**
	 * Checks required fields and records the first problem found in post.errorMessage. User and
	 * password must be both set or both empty: either one alone is rejected, and neither means the
	 * device must be found among discovered devices.
	 */
	public static boolean isValidPost(FrameworkUpgradeState post) {
		if (RestHelper.isEmpty(post.internalAddress)) {
			post.errorMessage = "Must include 'internalAddress' in POST body.";
			return false;
		}

		// automaticallyUpdateFramework is a Boolean that transition() and deployPackages unbox, so
		// null is rejected here.
		if (post.automaticallyUpdateFramework == null) {
			post.errorMessage = "Must include 'automaticallyUpdateFramework' in POST body.";
			return false;
		}

		boolean isUserSet = !RestHelper.isEmpty(post.adminUser);
		boolean isPasswordSet = !RestHelper.isEmpty(post.adminPassword);
		
		if (isUserSet != isPasswordSet) {
			post.errorMessage = String.format("If %s has not been discovered, you must provide a user and password.", post.internalAddress);
			return false;
		}

		return true;
	}

	/**
	 * Moves step along one edge of the workflow. With automaticallyUpdateFramework true the order
	 * is GET_BIGIP_PRODUCT, GET_FRAMEWORK_UPGRADE_FILE_PATHS, PREPARE_ADC, UPGRADE_FRAMEWORK,
	 * WAIT_FOR_FRAMEWORK_AVAILABLE, GET_EXTRAS_UPGRADE_FILE_PATHS, UPGRADE_EXTRAS, CLEANUP_ADC,
	 * FINISHED.
	 */
	private void transition()
	{
		FrameworkUpgradeStep oldStep = step;
		switch (step)
		{
			case GET_BIGIP_PRODUCT:
				step = FrameworkUpgradeStep.GET_FRAMEWORK_UPGRADE_FILE_PATHS;
				break;
			case GET_FRAMEWORK_UPGRADE_FILE_PATHS:
				if (task.automaticallyUpdateFramework) {
					step = FrameworkUpgradeStep.PREPARE_ADC;
				} else {
					step = FrameworkUpgradeStep.UPGRADE_FRAMEWORK;
				}
				break;
			case PREPARE_ADC:
				step = FrameworkUpgradeStep.UPGRADE_FRAMEWORK;
				break;
			case UPGRADE_FRAMEWORK:
				if (task.automaticallyUpdateFramework) {
					step = FrameworkUpgradeStep.WAIT_FOR_FRAMEWORK_AVAILABLE;
				} else {
					step = FrameworkUpgradeStep.FINISHED;
				}
				break;
			case WAIT_FOR_FRAMEWORK_AVAILABLE:
				step = FrameworkUpgradeStep.GET_EXTRAS_UPGRADE_FILE_PATHS;
				break;
			case GET_EXTRAS_UPGRADE_FILE_PATHS:
				step = FrameworkUpgradeStep.UPGRADE_EXTRAS;
				break;
			case UPGRADE_EXTRAS:
				step = FrameworkUpgradeStep.CLEANUP_ADC;
				break;
			case CLEANUP_ADC:
				step = FrameworkUpgradeStep.FINISHED;
				break;
			// FINISHED and FAILED are terminal; step stays unchanged and only a warning is logged.
			default:
				getLogger().warningFmt("Should not transition from %s.", step.toString());
				break;
		}
		getLogger().fineFmt("Transitioned from %s to %s.", oldStep.toString(), step.toString());
	}

	/**
	 * Starts the work for the current step and returns. Each action ends asynchronously, either by
	 * calling transition() and this method again or by setting FAILED and calling it.
	 */
	private void handleFrameworkUpgradeStep()
	{
		getLogger().finestFmt("handling %s.", step);
		
		switch (step)
		{
			case GET_BIGIP_PRODUCT:
				getBigipProduct();
				break;
			case GET_FRAMEWORK_UPGRADE_FILE_PATHS:
				getFrameworkUpgradeFilePaths();
				break;
			// PREPARE_ADC, UPGRADE_FRAMEWORK and UPGRADE_EXTRAS share one deploy method, which
			// chooses its arguments from step.
			case PREPARE_ADC:
				handleDeployPackages();
				break;
			case UPGRADE_FRAMEWORK:
				handleDeployPackages();
				break;
			case WAIT_FOR_FRAMEWORK_AVAILABLE:
				// A null task id turns the poll into an availability check of the restarted remote
				// framework.
				pollRemoteRpmTaskWorker(null);
				break;
			case GET_EXTRAS_UPGRADE_FILE_PATHS:
				getExtrasUpgradeFilePaths();
				break;
			case UPGRADE_EXTRAS:
				handleDeployPackages();
				break;
			case CLEANUP_ADC:
				uninstallPreparatoryRpm();
				break;
			case FINISHED:
				handleSuccess();
				break;
			case FAILED:
				handleFailure();
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the ordered framework package list on a scheduled task, then splits off the
	 * preparatory package before advancing.
	 */
	private void getFrameworkUpgradeFilePaths()
	{
		// Marks the task STARTED and posts that status before any file work.
		startTask();
		Runnable fileIOTask = new Runnable() {
			@Override
			public void run() {
				List<File> rpms = new ArrayList<>();

				try {
                    rpms.addAll(getInstallOrderedPackages(WellKnownPorts.REST_SHARED_PACKAGE_DIR,
                                                          ORDERED_RPM_INSTALL_LIST,
                                                          getLogger()));

                    // REST_BIG_IP_PACKAGE_DIR is added only when the product read from the device
                    // matches this literal exactly. It is added after the shared directory, so
                    // shared packages stay first in install order.
                    if ("BIG-IP".equals(task.product)) {
                        rpms.addAll(getInstallOrderedPackages(WellKnownPorts.REST_BIG_IP_PACKAGE_DIR,
                                ORDERED_RPM_INSTALL_LIST,
                                getLogger()));
                    }

                } catch (Throwable ex) {
                    // A missing or invalid install list, or a listed file that is absent, fails
                    // the whole task with that exception's message.
                    step = FrameworkUpgradeStep.FAILED;
                    task.errorMessage = ex.getMessage();
                    handleFrameworkUpgradeStep();
                    return;
                }

                packageUpgradeFilePaths = new ArrayList<String>();
                restFrameworkPrepareUpdateFilePath = null;
				// Example: a list of the preparatory file, A.rpm and B.rpm gives the preparatory
				// path plus paths [A, B] in that order. If several names match the prefix, the
				// last one in list order is kept.
				for (File rpm : rpms) {
					if (rpm.getName().startsWith(RpmPackageNames.restPrepareFrameworkUpdate)) {
						restFrameworkPrepareUpdateFilePath = rpm.getAbsolutePath();
					} else {
						packageUpgradeFilePaths.add(rpm.getAbsolutePath());
					}
				}

				// The preparatory package is required only for automatic update; without it,
				// PREPARE_ADC is never reached, so its absence is allowed.
				if (restFrameworkPrepareUpdateFilePath == null && Boolean.TRUE.equals(task.automaticallyUpdateFramework)) {
					task.errorMessage = String.format(
							"Automatic REST framework update requested, but no %s found.",
							RpmPackageNames.restPrepareFrameworkUpdate);
					step = FrameworkUpgradeStep.FAILED;
					handleFrameworkUpgradeStep();
					return;
				}

				transition();
				handleFrameworkUpgradeStep();
			}
		};

		// A delay of zero: the file reads run as a scheduled task rather than inside the calling
		// callback.
		scheduleTaskOnce(fileIOTask, 0);
	}

    /**
     * Parses the install list JSON into InstallList. A missing 'packages' array throws; an empty
     * one only logs a warning and is returned, so that directory contributes no packages.
     */
    private static String[] getInstallList(String installListFilePath, RestLogger logger) throws Throwable {

        try (FileInputStream fileStream = new FileInputStream(installListFilePath)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream));

            InstallList orderedInstallList = RestOperation.fromJson(reader, InstallList.class);

            if (orderedInstallList.packages == null) {
                throw new Exception(String.format("invalid install list %s", installListFilePath));
            }

            if (orderedInstallList.packages.length == 0) {
                logger.warningFmt("no packages were listed in install list %s", installListFilePath);
            }

            return orderedInstallList.packages;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * JSON shape of an install list: an object whose 'packages' array holds file names relative to
     * its directory.
     */
    private static class InstallList {
        public String[] packages;
    }

    /**
     * Returns every rpm file found in directory. It throws IOException when the listing is null or
     * empty, and callers use that to skip or fail.
     */
    private List<File> getValidPackages(File directory) throws IOException {

        // get all rpm files in a directory
        File[] rpms = getFiles(directory, "rpm", getLogger());

        // File.listFiles returns null when the path is not a directory or cannot be read.
        if (rpms ==  null) {
            throw new IOException(String.format("%s not present", directory.getAbsolutePath()));
        }

        if (rpms.length == 0) {
            throw new IOException(String.format("unable to find rpm packages at %s", directory.getAbsolutePath()));
        }

        return Arrays.asList(rpms);
    }

    /**
     * Returns the files named in the directory's install list, in list order. Files that are
     * present but unlisted are ignored, and duplicate names in the list are kept. Any listed name
     * without a file throws FileNotFoundException.
     */
    public static List<File> getInstallOrderedPackages(File directory,
                                                          String orderListName,
                                                          final RestLogger logger) throws Throwable {

        List<File> orderedFiles = new ArrayList<>();

        try {
            String installListPath = RestHelper.buildUriPath(directory.getPath(), orderListName);
            String[] wantedInstallList = getInstallList(installListPath, logger);

            for (String wantedFileName : wantedInstallList) {
                File rpmFile = new File(directory.getPath(), wantedFileName);
                if (!rpmFile.exists()) {
                    throw new FileNotFoundException(String.format("missing required install packaged %s", rpmFile.getAbsolutePath()));
                }
                orderedFiles.add(rpmFile);
            }
            return orderedFiles;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Lists the regular files in directory whose names end with searchSuffix, or returns null when
     * File.listFiles gives null. Null entries, null names and any throwable from the checks are
     * logged and that entry is skipped, so one bad entry does not stop the listing.
     */
    public static File[] getFiles(File directory, final String searchSuffix, final RestLogger logger) {

        File[] rpms = directory.listFiles(new FileFilter() {
            public boolean accept(File file)
            {
                if (file == null) {
                    logger.severeFmt("file object is null.");
                    return false;
                }

                if (file.getName() == null) {
                    logger.severeFmt("file.getName is null.");
                    return false;
                }

                try {
                    return file.isFile() && file.getName().endsWith(searchSuffix);
                } catch (Throwable e) {
                    logger.warningFmt("caught throwable while trying to accept file\n" +
                            RestHelper.throwableStackToString(e));
                    return false;
                }
            }
        });

        return rpms;
    }

	/**
	 * Collects every rpm in the extras directory, in the order File.listFiles returns them; no
	 * install list is used here.
	 */
	private void getExtrasUpgradeFilePaths()
	{
		Runnable fileIOTask = new Runnable() {
			@Override
			public void run() {
				List<File> rpms = null;
				try {
					rpms = getValidPackages(WellKnownPorts.REST_PACKAGE_EXTRAS_DIR);
					packageUpgradeFilePaths = new ArrayList<String>();
					for (File rpm : rpms) {
						packageUpgradeFilePaths.add(rpm.getAbsolutePath());
					}
				} catch (Throwable ex) {
					// A missing or empty extras directory is not an error. Forcing step to
					// UPGRADE_EXTRAS makes the transition() below go straight to CLEANUP_ADC,
					// which skips the extras deployment.
					getLogger().infoFmt(ex.getMessage());
					step = FrameworkUpgradeStep.UPGRADE_EXTRAS;
				}


				transition();
				handleFrameworkUpgradeStep();
			}
		};

		scheduleTaskOnce(fileIOTask, 0);
	}

	private void startTask()
	{
		task.status = TaskItemState.Status.STARTED;
		TaskCollectionWorker.sendStatusUpdate(makeLocalUri(task.selfLink), task);
	}

	// Deploys, depending on the current step, either the preparatory package,
	// the framework packages (restarting the remote framework when automatic
	// update is requested), or the extras packages
	private void handleDeployPackages()
	{
		switch(step)
		{
			case PREPARE_ADC:
				// Only the preparatory package; isFrameworkPackage true selects the framework
				// wording in the failure message.
				deployPackages(true, true);
				break;
			case UPGRADE_FRAMEWORK:
				deployPackages(false, true);
				break;
			case UPGRADE_EXTRAS:
				deployPackages(false, false);
				break;
			default:
				getLogger().warningFmt("Unexpectedly in handleDeployPackages from %s!", step.toString());
				break;
		}
	}

	/**
	 * Builds the completion for the deployment POST, together with the notification callback it
	 * subscribes with. The one-element arrays are mutable slots shared by the anonymous classes.
	 * The POST reply fills deploymentId, the subscription fills notificationWorkerUri, and
	 * notificationCallback is assigned below, before the caller sends the POST.
	 */
	private RestRequestCompletion handleDeployPackagePost(final boolean isFrameworkPackage) {
		final RestRequestCompletion[] notificationCallback = new RestRequestCompletion[1];
		final UUID[] deploymentId = new UUID[1];
		final URI[] notificationWorkerUri = new URI[1];
		// Guards against acting twice when more than one terminal notification arrives for the
		// deployment.
		final AtomicBoolean isFinished = new AtomicBoolean(false);
		final String upgradeFailureMessage = String.format("could not deploy %s packages",
				isFrameworkPackage ? "framework" : "extras");

		RestRequestCompletion postCompletion = new RestRequestCompletion() {
			@Override
			public void failed(Exception ex, RestOperation operation) {
				handleFailedDeploymentPost(ex, operation);
			}

			@Override
			public void completed(RestOperation operation) {

				getLogger().finest("POST to deployment worker completed.");

				final PackageDeploymentItemState deploymentState = operation.getTypedBody(PackageDeploymentItemState.class);
				// The id tells this deployment's notifications apart from others delivered to the
				// same subscription.
				deploymentId[0] = deploymentState.id;

				// Subscribes to the URI the POST was sent to, so updates to deployment items come
				// back through notificationCallback.
				RestOperation subscribe = RestOperation.create().setUri(operation.getUri());

				RestRequestCompletion subscriptionCompletion = new RestRequestCompletion() {
					@Override
					public void failed(Exception ex, RestOperation operation) {
						getLogger().severe("Subscription request failed " + RestHelper.throwableStackToString(ex));
						task.errorMessage = String.format(upgradeFailureMessage, task.internalAddress, RestHelper.throwableStackToString(ex));
						step = FrameworkUpgradeStep.FAILED;
						handleFrameworkUpgradeStep();
					}
					@Override
					public void completed(RestOperation operation) {
						getLogger().finest("Subscription request completed.");
					}
				};
				subscribe.setCompletion(subscriptionCompletion);

				try {
					notificationWorkerUri[0] = RestRequestSender.sendPostForSubscription(subscribe, getServer(), notificationCallback[0]);
				} catch (Exception e) {
					getLogger().severeFmt("exception caught sending POST for subscription.\n%s",
							RestHelper.throwableStackToString(e));
					task.errorMessage = String.format(upgradeFailureMessage, task.internalAddress, e.getMessage());
					step = FrameworkUpgradeStep.FAILED;

					handleFrameworkUpgradeStep();
				}
			}
		};

		notificationCallback[0] = new RestRequestCompletion() {
			@Override
			public void failed(Exception ex, RestOperation notification) {
				handleFailedNotification(ex);
			}

			@Override
			public void completed(RestOperation notification) {
				PackageDeploymentItemState deploymentState = notification.getTypedBody(PackageDeploymentItemState.class);
				// Only PUTs for this deployment id with a FINISHED or FAILED status pass; progress
				// updates are ignored.
				if (!isDeploymentNotificationRelevant(notification, deploymentId[0])) {
					return;
				}

				// getAndSet lets only the first terminal notification advance or fail the
				// workflow.
				if (isFinished.getAndSet(true)) {
					return;
				}

				// Unsubscribes before acting; a failed delete is only logged and does not change
				// step.
				deleteDeploymentSubscription(notificationWorkerUri[0]);
				if (deploymentState.status == TaskItemState.Status.FINISHED) {
					transition();
					handleFrameworkUpgradeStep();
				} else if (deploymentState.status == TaskItemState.Status.FAILED) {
					task.errorMessage = upgradeFailureMessage;
					step = FrameworkUpgradeStep.FAILED;
					handleFrameworkUpgradeStep();
				}
			}
		};

		return postCompletion;
	}

	/**
	 * Starts the deployment for the current step. With preparatoryPackageOnly, just
	 * restFrameworkPrepareUpdateFilePath is sent, with forceInstall true and no restart; otherwise
	 * all of packageUpgradeFilePaths is sent without forcing.
	 */
	private void deployPackages(boolean preparatoryPackageOnly, boolean isFrameworkPackage)
	{
		RestRequestCompletion postCompletion = handleDeployPackagePost(isFrameworkPackage);

		if (preparatoryPackageOnly) {
			postToDeploymentWorker(false,
								   true,
								   postCompletion,
								   restFrameworkPrepareUpdateFilePath);
		} else {
			// Example: in UPGRADE_FRAMEWORK with automatic update on, serverRestart is true; in
			// UPGRADE_EXTRAS, isFrameworkPackage is false, so it is false.
			boolean serverRestart = task.automaticallyUpdateFramework && isFrameworkPackage;
			postToDeploymentWorker(serverRestart,
								   false,
								   postCompletion,
								   packageUpgradeFilePaths.toArray(new String[packageUpgradeFilePaths.size()]));
		}
	}

	/**
	 * Fails the workflow when the deployment POST fails, recording the target URI and the stack
	 * trace.
	 */
	private void handleFailedDeploymentPost(Exception ex, RestOperation operation){
		task.errorMessage = String.format("POST to %s failed. ex=\n%s",
				operation.getUri().toString(),
				RestHelper.throwableStackToString(ex));

		getLogger().warningFmt(task.errorMessage);
		step = FrameworkUpgradeStep.FAILED;
		handleFrameworkUpgradeStep();
	}

	/**
	 * A failed notification is only logged; step is unchanged, so the workflow keeps waiting for a
	 * later terminal notification.
	 */
	private void handleFailedNotification(Exception ex){
		getLogger().severeFmt("failed notification:\n%s", ex.getMessage());
	}

	// Deploy RPM packages, notifying interested parties of completion. 
	private void postToDeploymentWorker(boolean shouldRestartRestServer, 
	                                    boolean forceInstall,
	                                    RestRequestCompletion deploymentPostCompletion, 
	                                    String... rpmPaths) {
		PackageDeploymentItemState deploymentItemState = new PackageDeploymentItemState();
		deploymentItemState.administratorUserName = task.adminUser;
		// The password comes from the field, since cacheStateAndCompletePost cleared it from the
		// task state.
		deploymentItemState.administratorPassword = password;
		deploymentItemState.deviceAddress = task.internalAddress;
		deploymentItemState.rpmFiles = new ArrayList<String>(Arrays.asList(rpmPaths));
		deploymentItemState.shouldRestartRestServer = shouldRestartRestServer;
		deploymentItemState.forceInstall = forceInstall;
		// True only when automaticallyUpdateFramework is TRUE; Boolean.TRUE.equals also treats
		// null as false.
		deploymentItemState.shouldDeploy = Boolean.TRUE.equals(task.automaticallyUpdateFramework);

		// Same local endpoint that deleteDeploymentSubscription later targets.
		URI deploymentWorkerUri = RestHelper.buildLocalUriSafe(getServer(), "shared/package-deployments");
		RestOperation post = RestOperation
				.create()
				.setUri(deploymentWorkerUri)
				.setBody(deploymentItemState)
				.setCompletion(deploymentPostCompletion);
		
		RestRequestSender.sendPost(post);
	}

	/**
	 * Removes the subscription created in handleDeployPackagePost. Both failure paths only log, so
	 * cleanup never changes the workflow.
	 */
	private void deleteDeploymentSubscription(final URI notificationWorkerUri) {
		URI deploymentWorkerUri = RestHelper.buildLocalUriSafe(getServer(), "shared/package-deployments");

		RestRequestCompletion deleteCompletion = new RestRequestCompletion() {
			@Override
			public void failed(Exception ex, RestOperation operation) {
				getLogger().severeFmt("Failed to delete subscription. ex=\n%s", RestHelper.throwableStackToString(ex));
			}
			@Override
			public void completed(RestOperation operation) {
				getLogger().finestFmt("Successfully deleted subscription to %s.", notificationWorkerUri.toString());
			}
		};

		RestOperation deleteSubscription = RestOperation.create().setUri(deploymentWorkerUri).setCompletion(deleteCompletion);
		try {
			RestRequestSender.sendDeleteForSubscription(deleteSubscription, getServer(), notificationWorkerUri);
		} catch (URISyntaxException e) {
			getLogger().severeFmt("Exception sending delete for subscription. ex=\n%s", RestHelper.throwableStackToString(e));
		}
	}

	/**
	 * Checks in order: a matching deployment id, the PUT method, and a FINISHED or FAILED status;
	 * any mismatch returns false.
	 */
	private boolean isDeploymentNotificationRelevant(RestOperation notification, UUID deploymentId) {
		PackageDeploymentItemState deploymentState = notification.getTypedBody(PackageDeploymentItemState.class);
		if (!deploymentState.id.equals(deploymentId)) {
			return false;
		}
		if (notification.getMethod() != RestOperation.RestMethod.PUT) {
			return false;
		}
		if (deploymentState.status != TaskItemState.Status.FAILED && deploymentState.status != TaskItemState.Status.FINISHED) {
			return false;
		}
		return true;
	}

	/**
	 * Polls the remote RPM task worker once per POLL_INTERVAL_MS. A null rpmTaskId means a GET on
	 * '/available' until one succeeds; otherwise it GETs that task until it reaches FINISHED or
	 * FAILED. Failed GETs, and replies showing the task still running, each use up one retry.
	 */
	private void pollRemoteRpmTaskWorker(final UUID rpmTaskId) {

		final boolean isAvailabilityCheck = (rpmTaskId == null);
		final AtomicLong retries;
		if (isAvailabilityCheck) {
			// Retry every second for 3 minutes before assuming that something went wrong
			retries = new AtomicLong(180);
		} else {
			// 300 retries at one second each, about five minutes.
			retries = new AtomicLong(RPM_TASK_POLL_RETRIES);
		}

		// Holder that lets the completion reschedule the same Runnable, which is created after the
		// completion.
		final Runnable[] pollRpmTaskWorker = new Runnable[1];

		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void failed(Exception ex, RestOperation operation) {
				// Example: with 180 retries, the 180th failed GET brings the count to zero and
				// fails the task; every earlier failure reschedules after one second.
				if (retries.decrementAndGet() <= 0) {
					task.errorMessage = String.format("Remote REST framework did not come up from restart " +
							"after %d retries; unable to GET RPM task worker:\n%s",
							RPM_TASK_POLL_RETRIES,
							RestHelper.throwableStackToString(ex));
					step = FrameworkUpgradeStep.FAILED;
					handleFrameworkUpgradeStep();
				} else {
					scheduleTaskOnce(pollRpmTaskWorker[0], POLL_INTERVAL_MS);
				}
			}

			@Override
			public void completed(RestOperation operation) {
				if (isAvailabilityCheck) {
					// A successful GET means the workers are available
					transition();
					handleFrameworkUpgradeStep();
				} else {
					// Handle the actual uninstall RPM task state
					RpmTaskState rpmTaskState = operation.getTypedBody(RpmTaskState.class);
					switch (rpmTaskState.status) {
						case FINISHED:
							transition();
							handleFrameworkUpgradeStep();
							break;
						case FAILED:
							task.errorMessage = String.format("Uninstallation of preparatory RPM failed. %s",
									rpmTaskState.errorMessage);
							step = FrameworkUpgradeStep.FAILED;
							handleFrameworkUpgradeStep();
							break;
						default:
							// task still in progress
							if (retries.decrementAndGet() <= 0) {
								task.errorMessage = "Uninstallation of preparatory RPM never completed.";
								step = FrameworkUpgradeStep.FAILED;
								handleFrameworkUpgradeStep();
							} else {
								scheduleTaskOnce(pollRpmTaskWorker[0], POLL_INTERVAL_MS);
							}
							break;
					}
				}
			}
		};

		// Remote URI: https to internalAddress under 'mgmt' plus the worker path, then extended
		// with '/available' or the task id.
		URI rpmTaskWorkerUri = RestHelper.buildUri("https", task.internalAddress, new String[]{"mgmt", RpmTaskCollectionWorker.WORKER_URI_PATH});
		rpmTaskWorkerUri = RestHelper.extendUriSafe(rpmTaskWorkerUri, isAvailabilityCheck? "/available" : rpmTaskId.toString());

		// One operation object is built here and sent again on every poll.
		final RestOperation getRpmTaskWorker = createRemoteOperation()
				.setUri(rpmTaskWorkerUri)
				.setCompletion(completion);

		pollRpmTaskWorker[0] = new Runnable() {
			@Override
			public void run() {
				RestRequestSender.sendGet(getRpmTaskWorker);
			}
		};

		// The first GET also waits one interval, giving the remote side a second before it is
		// polled.
		scheduleTaskOnce(pollRpmTaskWorker[0], POLL_INTERVAL_MS);
	}

	/**
	 * Without an admin user the request is an identified one carrying user 'admin' and an empty
	 * password; with one, it is signed and uses the stored password.
	 */
	private RestOperation createRemoteOperation() {
		if (RestHelper.isEmpty(task.adminUser)) {
			return RestOperation.createIdentified().setBasicAuthorization("admin", "");
		}
		return RestOperation.createSigned().setBasicAuthorization(task.adminUser, password);
	}

	/**
	 * Asks the remote RPM task worker to uninstall the preparatory package by name, then polls
	 * that uninstall task until it ends.
	 */
	private void uninstallPreparatoryRpm()
	{
		// Captured once. When task.errorMessage is already set, neither callback below changes
		// step; a failure is only logged.
		final Boolean shouldCompleteDiscovery = task.errorMessage == null;
		URI rpmTaskWorkerUri = RestHelper.buildUri("https", task.internalAddress, new String[]{"mgmt", RpmTaskCollectionWorker.WORKER_URI_PATH});
		RpmTaskState uninstallBody = new RpmTaskState();
		uninstallBody.operation = RpmTaskState.RpmOperation.UNINSTALL;
		uninstallBody.rpmPackages = new ArrayList<String>();
		uninstallBody.rpmPackages.add(RpmPackageNames.restPrepareFrameworkUpdate);

		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void failed(Exception ex, RestOperation operation) {
				getLogger().severeFmt("POST to RPM task worker failed. ex=\n%s", RestHelper.throwableStackToString(ex));
				if (shouldCompleteDiscovery) {
					task.errorMessage = "POST to RPM task worker failed. ex=\n" +
							RestHelper.throwableStackToString(ex);
					step = FrameworkUpgradeStep.FAILED;
					handleFrameworkUpgradeStep();
				}
			}

			@Override
			public void completed(RestOperation operation) {
				RpmTaskState taskState = operation.getTypedBody(RpmTaskState.class);
				getLogger().finestFmt("POSTed %s to RPM task worker.", operation.getBodyAsString());
				if (shouldCompleteDiscovery) {
					// The returned id picks the task to poll; its FINISHED status moves
					// CLEANUP_ADC on to FINISHED.
					pollRemoteRpmTaskWorker(taskState.id);
				}
			}
		};

		RestOperation uninstallPost = createRemoteOperation()
				.setUri(rpmTaskWorkerUri)
				.setBody(uninstallBody)
				.setCompletion(completion);

		RestRequestSender.sendPost(uninstallPost);
	}
	private void handleSuccess(){
		// FINISHED is set on the task before the final update is posted.
		task.status = TaskItemState.Status.FINISHED;
		sendUpdateAndUnregister();
	}

	private void handleFailure(){
		// Logged only when a message exists; the FAILED status is posted either way.
		if (task.errorMessage != null) {
			getLogger().severe("Failed: " + task.errorMessage);
		}

		task.status = TaskItemState.Status.FAILED;
		sendUpdateAndUnregister();
	}

	/**
	 * Sends the final task state to the collection, then unregisters this worker whether that
	 * update succeeds or fails, so the task always ends.
	 */
	private void sendUpdateAndUnregister() {
		RestRequestCompletion updateCompletion = new RestRequestCompletion() {
			@Override
			public void failed(Exception ex, RestOperation operation) {
				getLogger().warningFmt("failed to send final update to collection; unsubscribing. error = "
						+ RestHelper.throwableStackToString(ex));
				getServer().unRegisterWorker(FrameworkUpgradeTaskWorker.this);
			}
			@Override
			public void completed(RestOperation operation) {
				getServer().unRegisterWorker(FrameworkUpgradeTaskWorker.this);
			}
		};

		TaskCollectionWorker.sendStatusUpdate(makeLocalUri(task.selfLink), task, updateCompletion);
	}

	/**
	 * Reads the product name from the device over iControl into task.product, which decides
	 * whether REST_BIG_IP_PACKAGE_DIR is used. It uses the user and password when a password was
	 * supplied, and otherwise the discovered device at identifiedDeviceUri.
	 */
	private void getBigipProduct() {
		IControlTask getVersionTask = new IControlTask() {
			@Override
			public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
				String iControlResponse = IControlRequestSender.invokeWithRetry(new Callable<String>() {
					public String call() throws Exception {
						return interfaces.getManagementDevice().get_version();
					}
				});
				getLogger().fineFmt("iControl response = " + iControlResponse);

				String[] version;

				try {
					// The product is the text before the first '_v': a response of the form X_vY
					// gives X, and one without '_v' is kept whole.
					version = iControlResponse.split("_v");
				} catch (Throwable t) {
					getLogger().infoFmt("Unable to parse %s", iControlResponse);
					return;
				}

				task.product = version[0];
			}
		};

		IControlCompletion completion = new IControlCompletion() {
			@Override
			public void failed(Exception ex, IControlOperation operation) {
				failTask(ex);
			}
			@Override
			public void completed(IControlOperation operation) {
				getLogger().fineFmt("iControl reported product '%s'", task.product);
				// Advancing happens here, in the completion, after execute has set task.product.
				transition();
				handleFrameworkUpgradeStep();
			}
		};

		if(!RestHelper.isEmpty(password)) {
			IControlUserPassOperation operation = IControlUserPassOperation.
					create(getServer(), task.internalAddress, task.adminUser, password).
					setCompletion(completion);

			try {
				IControlRequestSender.sendRequest(operation, getVersionTask);
			} catch (Throwable t) {
				failTask(t);
			}
		} else {
			IControlResolverDeviceOperation operation = IControlResolverDeviceOperation.
					create(getServer(), identifiedDeviceUri).
					setCompletion(completion);

			try {
				IControlIdentifiedDeviceRequestSender.send(operation, getVersionTask);
			} catch (Throwable t) {
				failTask(t);
			}
		}
	}

	/**
	 * Records the full stack trace as the error message and runs the FAILED step, which posts the
	 * final status and unregisters.
	 */
	private void failTask(Throwable t) {
		task.errorMessage = RestHelper.throwableStackToString(t);
		step = FrameworkUpgradeStep.FAILED;
		handleFrameworkUpgradeStep();
	}
}
