/*
 * Runs one software-volume install task as a chain of asynchronous REST calls on the local server.
 * A POST, or a later PATCH to STARTED, stores the task state and starts the chain. The chain
 * fetches the chosen image, checks the image collection for conflicts and hotfix base images,
 * finds the target volume, sets the volume's desired software if it differs, then polls the status
 * collection with a 5000 ms wait between polls until the installer finishes, and may then run a
 * boot action. Each step runs only after notifyStateChange has sent the updated state to
 * statusUpdateUri and assigned it to the shared state field. A terminal state ends the chain and
 * unregisters the worker.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.VersionUtil;
import com.f5.rest.workers.adc.ltm.SysSoftwareDesiredCollectionState;
import com.f5.rest.workers.adc.ltm.SysSoftwareDesiredState;
import com.f5.rest.workers.adc.ltm.SysSoftwareDesiredWorker;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusCollectionState;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusState;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * This class describes a pending asynchronous task to install software onto a volume
 */
public class SoftwareVolumeInstallTaskWorker extends RestWorker {
	/**
	 * The task's current state, read by every step (id for logging, softwareVolumeName,
	 * postInstallAction, subState). POST replaces it outright; afterwards it changes only inside
	 * the notifyStateChange callbacks, so steps edit clones rather than this object.
	 */
	private SoftwareVolumeInstallTaskItemState state = new SoftwareVolumeInstallTaskItemState();
	/**
	 * Target of every status update sent by notifyStateChange. It is set once, from the client's
	 * selfLink in onPost; a PATCH keeps the value the POST set.
	 */
	private URI statusUpdateUri;

	/**
	 * Coarse result of the installer status string, produced by getSoftwareInstallStatus and
	 * switched on in monitorSoftwareStatus.
	 */
	private enum SoftwareInstallStatus {
		IN_PROGRESS, SUCCEEDED, FAILED
	}

	/**
	 * Delay before each poll of the status collection; scheduleMonitorSoftwareStatus schedules one
	 * run per cycle with it.
	 */
	private static int INSTALL_POLL_DELAY_MILLISECONDS = 5000;
	/**
	 * Matched with startsWith, so any status that begins with this text counts as a failure; the
	 * other two strings must match exactly.
	 */
	private static String INSTALL_STATUS_FAILED_PREFIX = "failed";
	private static String INSTALL_STATUS_CANCELED = "cancelled";
	private static String INSTALL_STATUS_COMPLETE = "complete";

	@Override
	public void onStart(RestServer server) throws Exception {
		// Fills kind and selfLink on the initial empty state; onPost later copies both into the
		// posted body so a client cannot set them.
		super.makeKind(getUri().getPath(), state);
		state.selfLink = super.makePublicUri(getUri());
		super.onStart(getServer());
	}

	// Validate post params and return error message if fail
	private String validatePostParams(
			SoftwareVolumeInstallTaskItemState params) {
		// Checks run in a fixed order and only the first failing check's message is returned, so a
		// body with several problems reports just one.
		if (state.id != null) {
			return "POST not supported on a pre-existing task. Use PATCH to alter state.";
		}

		if (RestReference.isNullOrEmpty(params.softwareImageReference)) {
			return "You must specify a softwareImageReference";
		}

		if (params.softwareVolumeName == null || params.softwareVolumeName.isEmpty()) {
			return "You must specify a softwareVolumeName";
		}

		// Null is later defaulted to STARTED in onPost; CREATED stores the task without running it
		// until a PATCH arrives.
		if (params.status != null
				&& (params.status != TaskItemState.Status.CREATED && params.status != TaskItemState.Status.STARTED)) {
			return "You may only specify a status of null, STARTED, or CREATED";
		}

		// The remaining fields are written only by the worker while processing, so a client may
		// not preset them.
		if (params.startTime != null) {
			return "You may not specify the startTime";
		}

		if (params.endTime != null) {
			return "You may not specify the endTime";
		}

		if (params.errorMessage != null) {
			return "You may not specify the errorMessage";
		}

		if (params.progress != null) {
			return "You may not specify the progress";
		}

		if (params.numericProgress != null) {
			return "You may not specify the numericProgress";
		}

		if (params.taskWorkerReference != null) {
			return "You may not specify the taskWorkerReference";
		}

		// Null tells onPost the body passed every check.
		return null;
	}

	@Override
	public void onPost(RestOperation postRequest) {
		// The whole parsed body becomes the new task state once it passes validation, after the
		// server-owned fields are overwritten.
		SoftwareVolumeInstallTaskItemState startParams = postRequest
				.getTypedBody(SoftwareVolumeInstallTaskItemState.class);

		String error = validatePostParams(startParams);
		if (error != null) {
			postRequest.fail(new IllegalArgumentException(error));
			return;
		}

		// Must be read before selfLink is overwritten on the next lines, because the
		// client-supplied link is where status updates go.
		statusUpdateUri = makeLocalUri(startParams.selfLink);

		// Force these as not user-settable
		startParams.selfLink = state.selfLink;
		startParams.kind = state.kind;
		startParams.startTime = null;
		startParams.endTime = null;
		startParams.errorMessage = null;
		startParams.subState = null;
		// Special 'start' state; processing is kicked off below.
		startParams.progress = "Initialized";
		startParams.numericProgress = 0.0;

		if (startParams.status == null) {
			startParams.status = TaskItemState.Status.STARTED;
		}
		// Replaces the entire state, so client fields such as id, softwareVolumeName and
		// postInstallAction are taken from the body as sent.
		state = startParams;

		// The POST is answered before any install work starts; everything later happens in
		// callbacks.
		postRequest.complete();

		// A CREATED task stops here and waits for onPatch to start it.
		if (state.status == TaskItemState.Status.STARTED) {
			state.startTime = new Date();

			// Null resends the current state as-is; processTaskAsync runs only once that update
			// has been answered, whether it succeeded or failed.
			notifyStateChange(null, new Runnable() {
				@Override
				public void run() {
					processTaskAsync();
				}
			});
		}
	}

	@Override
	/*
	 * Only status is PATCHable -- move from CREATED to STARTED
	 */
	protected void onPatch(RestOperation patchRequest) {
		SoftwareVolumeInstallTaskItemState patchState = patchRequest
				.getTypedBody(SoftwareVolumeInstallTaskItemState.class);

		// The state check comes first, so a PATCH to a task that is already running or finished
		// fails even when its body says STARTED.
		if (state.status != TaskItemState.Status.CREATED) {
			patchRequest.fail(new IllegalArgumentException(
					"May only PATCH when in the CREATED state"));
			return;
		}

		if (patchState.status != TaskItemState.Status.STARTED) {
			patchRequest.fail(new IllegalArgumentException(
					"May only PATCH the status to STARTED"));
			return;
		}

		// The new status must be STARTED. Processing is then kicked off after the
		// status update, as it is for a POST.
		state.status = patchState.status;
		// Start time for tasks that began as CREATED; onPost stamps it for tasks that start at
		// once.
		state.startTime = new Date();

		patchRequest.complete();
		notifyStateChange(null, new Runnable() {
			@Override
			public void run() {
				processTaskAsync();
			}
		});
	}

	@Override
	protected void onPut(RestOperation request) {
		// The parsed body is passed to completePut as both arguments; unlike POST and PATCH, a PUT
		// starts no processing.
		SoftwareVolumeInstallTaskItemState putState = request
				.getTypedBody(SoftwareVolumeInstallTaskItemState.class);

		completePut(request, putState, putState);
	}

	private String getTaskId() {
		// Used as the prefix of the log lines written by the processing steps.
		return state.id.toString();
	}

	/**
	 * First step of the chain: the progress message is published before the image details are
	 * fetched.
	 */
	private void processTaskAsync() {
		updateProgress("Getting software image details", new Runnable() {
			@Override
			public void run() {
				getSoftwareDetails();
			}
		});
	}

	private void getSoftwareDetails() {
		// First step: GET the software image details used by the
		// subsequent steps.
		RestRequestCompletion getSoftwareStatusCompletion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				// This image's product, version, build and checksum are used by every later
				// comparison in the chain.
				final SoftwareImageState imageState = operation
						.getTypedBody(SoftwareImageState.class);

				getLogger().fineFmt(
						"%s: Succeeded getting software image details: product:%s, version:%s, build:%s, checksum:%s, verification:%s",
						getTaskId(), imageState.product, imageState.version,
						imageState.build, imageState.checksum,
						imageState.verificationState);

				// Only VERIFY_SUCCEEDED lets the install continue; any other verification state
				// ends the task as FAILED.
				if (imageState.verificationState != SoftwareImageState.VerificationState.VERIFY_SUCCEEDED) {
					failTask(
							"The supplied software image has not been verified. Cannot install.",
							null);
					return;
				}

				updateProgress("Checking for software conflict",
						new Runnable() {
							@Override
							public void run() {
								verifySoftware(imageState);
							}
						});
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				failTask("Could not get software image details", ex);
			}
		};

		// The reference link was checked non-empty by validatePostParams and is turned into a
		// local URI here.
		URI getUri = RestHelper.makeLocalUri(state.softwareImageReference.link,
				null);
		RestOperation getOp = RestOperation.create().setUri(getUri)
				.setCompletion(getSoftwareStatusCompletion);
		getLogger().fineFmt("%s: Getting software image details from: %s",
				getTaskId(), getUri);
		RestRequestSender.sendGet(getOp);
	}

	private void verifySoftware(final SoftwareImageState chosenImage) {
		// Fetches the whole image collection so the chosen image can be compared with every image
		// on the device.
		RestRequestCompletion getSoftwareStatusCompletion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				getLogger().fineFmt("%s: Succeeded getting software image collection",
						getTaskId());

				SoftwareImageCollectionState collection = operation
						.getTypedBody(SoftwareImageCollectionState.class);

				// hasSoftwareImageProblems has already called failTask when it returns true, so
				// returning here only stops the chain.
				if (hasSoftwareImageProblems(collection.items, chosenImage)) {
					// verify failed
					return;
				}

				updateProgress("Getting target software volume", new Runnable() {
					public void run() {
						checkTargetVolume(chosenImage);
					};
				});
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				failTask("Could not get software image collection", ex);
			}
		};
		URI getUri = RestHelper.buildLocalUriSafe(getServer(), SoftwareImageWorker.WORKER_URI_PATH);
		RestOperation getOp = RestOperation.create().setUri(getUri).setCompletion(getSoftwareStatusCompletion);
		getLogger().fineFmt("%s: Getting software image collection from: %s", getTaskId(), getUri);
		RestRequestSender.sendGet(getOp);
	}

	/**
	 * Checks run in order: no exact product/version/build match fails the task; any such match
	 * with a different checksum fails it with IMAGE_CONFLICT; a hotfix then needs a valid base
	 * image. For example, two matches with one differing checksum give numMatches 2 and
	 * numMismatchedChecksums 1, and the message reports "Found 1 software image(s)".
	 */
	private boolean hasSoftwareImageProblems(List<SoftwareImageState> items, SoftwareImageState chosenImage) {
		ImageMatches matches = countImageMatches(items, chosenImage);

		if (matches.numMatches == 0) {
			failTask("Could not find the requested software image on the device.", null);
			return true;
		}

		if (matches.numMismatchedChecksums > 0) {
			// Conflict
			String message = String
					.format("Found %d software image(s) with product,version,build matching that of the requested image, but with wrong checksum.",
							matches.numMismatchedChecksums);
			failTask(message, SoftwareVolumeInstallTaskItemState.SubState.IMAGE_CONFLICT, null);
			return true;
		}

		if (chosenImage.hotfixId != null) {
			return hasHotfixProblem(items, chosenImage);
		}

		return false;
	}

	/**
	 * Picks, among non-hotfix images with the chosen product and version, the one that
	 * VersionUtil.compareBuild ranks highest; an image replaces the current pick only when
	 * compareBuild(pick, image) is negative.
	 */
	private boolean hasHotfixProblem(List<SoftwareImageState> items, SoftwareImageState chosenImage) {
		SoftwareImageState bestBaseImage = null;

		for (SoftwareImageState image : items) {
			if (!chosenImage.product.equals(image.product)) {
				continue;
			}

			if (!chosenImage.version.equals(image.version)) {
				continue;
			}

			if (image.hotfixId != null) {
				continue;
			}

			if (bestBaseImage == null
					|| VersionUtil.compareBuild(bestBaseImage.build, image.build) < 0) {
				bestBaseImage = image;
			}
		}

		if (bestBaseImage == null) {
			failTask("Could not find a base image corresponding to the requested hotfix.", null);
			return true;
		}

		// The base image goes through the same checksum conflict check as the chosen image;
		// numMatches is at least 1 here because the base image came from items.
		ImageMatches matches = countImageMatches(items, bestBaseImage);

		if (matches.numMismatchedChecksums > 0) {
			// Conflict
			String message = String.format(
					"Found %d base image(s) for the requested hotfix with conflicting checksum.",
					matches.numMismatchedChecksums);
			failTask(message, SoftwareVolumeInstallTaskItemState.SubState.IMAGE_CONFLICT, null);
			return true;
		}

		// The hotfix is rejected only when the best base build compares higher than the hotfix
		// build; equal or higher hotfix builds pass.
		if (VersionUtil.compareBuild(bestBaseImage.build, chosenImage.build) > 0) {
			String message = String
					.format("The best base image found is build %s, but the requested hotfix is an older build, %s",
							bestBaseImage.build, chosenImage.build);
			failTask(message, null);
			return true;
		}

		return false;
	}

	/**
	 * Result of countImageMatches: images equal in product, version and build, and how many of
	 * those have a different checksum.
	 */
	private static class ImageMatches{
		private int numMatches;
		private int numMismatchedChecksums;
	}

	/**
	 * All three identity fields must be equal to count as a match; the checksum affects only the
	 * second counter. Example: three matching images with checksums X, X and Y, searched with X,
	 * give numMatches 3 and numMismatchedChecksums 1.
	 */
	private static ImageMatches countImageMatches(List<SoftwareImageState> items, SoftwareImageState toFind) {
		ImageMatches ret = new ImageMatches();

		for (SoftwareImageState image : items) {
			if (!toFind.product.equals(image.product)) {
				continue;
			}

			if (!toFind.version.equals(image.version)) {
				continue;
			}

			if (!toFind.build.equals(image.build)) {
				continue;
			}

			++ret.numMatches;

			if (!toFind.checksum.equals(image.checksum)) {
				++ret.numMismatchedChecksums;
			}
		}

		return ret;
	}

	private void checkTargetVolume(final SoftwareImageState chosenImage) {
		// Read from state before the request is sent, so the completion compares against this
		// value.
		final String targetVolumeName = state.softwareVolumeName;
		RestRequestCompletion getSoftwareVolumeCompletion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				getLogger().fineFmt("%s: Succeeded getting software volume collection",
						getTaskId());

				SysSoftwareStatusCollectionState collectionState = operation
						.getTypedBody(SysSoftwareStatusCollectionState.class);

				SysSoftwareStatusState foundEntry = null;
				// Stops at the first entry for the target volume; if that volume already runs the
				// chosen software, this only logs a warning and the install still proceeds.
				for (SysSoftwareStatusState entry : collectionState.items) {
					if (!entry.volume.equals(targetVolumeName)) {
						continue;
					}
					foundEntry = entry;
					getLogger().infoFmt("%s: Found target software volume in collection: %s", getTaskId(), foundEntry.volume);

					if (    entry.product.equals(chosenImage.product)
					     && entry.version.equals(chosenImage.version)
					     && entry.build.equals(chosenImage.build)) {
						getLogger().warningFmt(
								"The desired software (product:%s, version:%s, build:%s) is already installed on the target volume, %s",
								chosenImage.product, chosenImage.version, chosenImage.build, foundEntry.volume);
					}

					break;
				}

				// A missing volume and the active volume both end the task; only an existing
				// inactive volume moves on.
				if (foundEntry == null) {
					failTask("Could not find the target volume", null);
				} else if (foundEntry.active) {
					failTask("You may not install onto the currently active volume", null);
				} else {
					// made it through validation checks
					final String volume = foundEntry.volume;

					updateProgress("Initializing installation",
						new Runnable() {
							@Override
							public void run() {
								getSoftwareDesiredAndChangeIfNecessary(volume, chosenImage);
							}
						});
				}
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				failTask("Could not get software volume collection", ex);
			}
		};
		URI getUri = RestHelper.buildLocalUriSafe(getServer(), SysSoftwareStatusWorker.WORKER_URI_PATH);
		RestOperation getOp = RestOperation.create().setUri(getUri).setCompletion(getSoftwareVolumeCompletion);
		getLogger().fineFmt("%s: Getting software volume collection from: %s", getTaskId(), getUri);
		RestRequestSender.sendGet(getOp);
	}

	/**
	 * Reads the desired-software collection to find the entry for the target volume, whose link is
	 * used for every later PATCH and monitoring GET.
	 */
	private void getSoftwareDesiredAndChangeIfNecessary(final String volume, final SoftwareImageState chosenImage) {
		RestRequestCompletion getSoftwareDesiredCompletion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				getLogger().fineFmt("%s: Succeeded getting software desired collection",
						getTaskId());
				final SysSoftwareDesiredCollectionState collectionState = operation
						.getTypedBody(SysSoftwareDesiredCollectionState.class);

				SysSoftwareDesiredState desiredState = null;
				for (SysSoftwareDesiredState entry : collectionState.items) {
					if (entry.volume.equals(volume)) {
						desiredState = entry;
						break;
					}
				}

				if (desiredState == null) {
					failTask("Could not find the target volume in the software desired collection", null);
					return;
				}

				// This local URI is reused by updateSoftwareDesired, monitorSoftwareDesired and
				// setActiveBootVolume.
				final URI softwareDesiredUri = makeLocalUri(desiredState.selfLink);

				// When the entry already names the chosen product, version and build, no PATCH is
				// sent and monitoring starts at once.
				if (    desiredState.product.equals(chosenImage.product)
				     && desiredState.version.equals(chosenImage.version)
				     && desiredState.build.equals(chosenImage.build)) {
					getLogger().warningFmt("%s: Software desired already matches, proceeding to monitor", getTaskId());

					monitorSoftwareDesired(volume, softwareDesiredUri, chosenImage);
				} else {
					updateSoftwareDesired(volume, softwareDesiredUri, chosenImage);
				}
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				failTask("Could not get software desired collection", ex);
			}
		};
		URI getUri = RestHelper.buildLocalUriSafe(getServer(), SysSoftwareDesiredWorker.WORKER_URI_PATH);
		RestOperation getOp = RestOperation.create().setUri(getUri).setCompletion(getSoftwareDesiredCompletion);
		getLogger().fineFmt("%s: Getting software desired collection from: %s", getTaskId(), getUri);
		RestRequestSender.sendGet(getOp);
	}

	private void updateSoftwareDesired(
			final String targetVolume,
			final URI softwareDesiredUri,
			final SoftwareImageState chosenImage) {
		RestRequestCompletion patchSoftwareDesiredCompletion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				getLogger().fineFmt("%s: Succeeded updating software desired at: %s",
						getTaskId(), softwareDesiredUri);

				monitorSoftwareDesired(targetVolume, softwareDesiredUri, chosenImage);
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				failTask("Could not update software desired", ex);
			}
		};
		// Only product, version and build are filled, so the PATCH body carries just the software
		// to install on this volume.
		SysSoftwareDesiredState input = new SysSoftwareDesiredState();
		input.product = chosenImage.product;
		input.version = chosenImage.version;
		input.build = chosenImage.build;
		RestOperation patchOp = RestOperation.create().setUri(softwareDesiredUri)
				.setBody(input)
				.setCompletion(patchSoftwareDesiredCompletion);
		getLogger().fineFmt("%s: Updating software desired at: %s", getTaskId(), softwareDesiredUri);
		RestRequestSender.sendPatch(patchOp);
	}

	/**
	 * Start of each poll cycle: confirms the volume's desired software still names the chosen
	 * image before the next status poll. If something else has changed it, the task fails with
	 * SUPERCEDED instead of waiting on an install that is no longer requested.
	 */
	private void monitorSoftwareDesired(
			final String targetVolume,
			final URI softwareDesiredUri,
			final SoftwareImageState chosenImage) {
		RestRequestCompletion getSoftwareDesiredCompletion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				getLogger().fineFmt("%s: Succeeded getting current software desired for monitoring at: %s",
						getTaskId(), softwareDesiredUri);

				SysSoftwareDesiredState desiredState =
						operation.getTypedBody(SysSoftwareDesiredState.class);

				if (    desiredState.product.equals(chosenImage.product)
				     && desiredState.version.equals(chosenImage.version)
				     && desiredState.build.equals(chosenImage.build)) {
					// desired state still in sync, proceed to monitor install
					scheduleMonitorSoftwareStatus(targetVolume, softwareDesiredUri, chosenImage);
				} else {
					failTask("The current software desired for the target volume changed unexpectedly", 
							SoftwareVolumeInstallTaskItemState.SubState.SUPERCEDED, null);
				}
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				failTask("Could not get current software desired for monitoring", ex);
			}
		};
		RestOperation getOp = RestOperation.create().setUri(softwareDesiredUri)
			.setCompletion(getSoftwareDesiredCompletion);
		getLogger().fineFmt("%s: Getting current software desired for monitoring, at: %s",
				getTaskId(), softwareDesiredUri);
		RestRequestSender.sendGet(getOp);
	}

	/**
	 * scheduleTaskOnce runs the poll a single time after the delay; the cycle repeats only because
	 * each poll leads back through monitorSoftwareDesired to here.
	 */
	private void scheduleMonitorSoftwareStatus(
			final String targetVolume,
			final URI softwareDesiredUri,
			final SoftwareImageState chosenImage) {
		Runnable scheduledRun = new Runnable() {
			@Override
			public void run() {
				monitorSoftwareStatus(targetVolume, softwareDesiredUri, chosenImage);
			}
		};
		scheduleTaskOnce(scheduledRun, INSTALL_POLL_DELAY_MILLISECONDS);
	}

	private void monitorSoftwareStatus(
			final String targetVolume,
			final URI softwareDesiredUri,
			final SoftwareImageState chosenImage) {
		// Read from state before the request; the loop below matches status entries against this
		// name.
		final String targetVolumeName = state.softwareVolumeName;
		RestRequestCompletion getSoftwareStatusCompletion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				getLogger().fineFmt("%s: Succeeded getting software status collection for monitoring",
						getTaskId());

				SysSoftwareStatusCollectionState collectionState = operation
						.getTypedBody(SysSoftwareStatusCollectionState.class);

				SysSoftwareStatusState softwareState = null;
				for (SysSoftwareStatusState entry : collectionState.items) {
					if (entry.volume.equals(targetVolumeName)) {
						softwareState = entry;
						break;
					}
				}

				// Until the volume reports the chosen product, version and build, the install is
				// taken as not yet begun: subState becomes WAITING_FOR_INSTALL and the cycle
				// repeats.
				if (    softwareState.product.equals(chosenImage.product)
						&& softwareState.version.equals(chosenImage.version)
						&& softwareState.build.equals(chosenImage.build)) {
					// For example, "complete" gives SUCCEEDED, "cancelled" or any string starting
					// with "failed" gives FAILED, and any other string gives IN_PROGRESS and is
					// shown as "Installing: " followed by that string.
					final SoftwareInstallStatus installStatus = getSoftwareInstallStatus(softwareState.status);
					switch (installStatus) {
					case IN_PROGRESS:
						// Each in-progress poll publishes the raw installer status and then starts
						// another cycle through monitorSoftwareDesired.
						updateProgress(
								"Installing: " + softwareState.status,
								SoftwareVolumeInstallTaskItemState.SubState.INSTALL_IN_PROGRESS,
								new Runnable() {
									@Override
									public void run() {
										monitorSoftwareDesired(targetVolume, softwareDesiredUri, chosenImage);
									}
								});
						break;
					case SUCCEEDED:
						performPostInstallAction(targetVolume, softwareDesiredUri);
						break;
					case FAILED:
						failTask("Installer failed: " + softwareState.status, null);
						break;
					default: throw new IllegalStateException("Unknown enum value: " + installStatus);
					}
				} else {
					updateProgress("Waiting for install to begin", SoftwareVolumeInstallTaskItemState.SubState.WAITING_FOR_INSTALL,
							new Runnable() {
								public void run() {
									monitorSoftwareDesired(targetVolume, softwareDesiredUri, chosenImage);
								}
							});
				}
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				failTask("Could not get software status collection for monitoring", ex);
			}
		};
		URI getUri = RestHelper.buildLocalUriSafe(getServer(), SysSoftwareStatusWorker.WORKER_URI_PATH);
		RestOperation getOp = RestOperation.create().setUri(getUri).setCompletion(getSoftwareStatusCompletion);
		getLogger().fineFmt("%s: Getting software status collection for monitoring, at: %s", getTaskId(), getUri);
		RestRequestSender.sendGet(getOp);
	}

	private void performPostInstallAction(
			final String targetVolume,
			final URI softwareDesiredUri) {
		// With no postInstallAction the task finishes as soon as the installer reports success.
		if (state.postInstallAction == null) {
			completeTask();
			return;
		}

		// SET_DEFAULT_BOOT_VOLUME patches the default-boot-volume worker with the volume name;
		// REBOOT_INTO_VOLUME patches the desired-software entry with active set to true.
		switch (state.postInstallAction) {
		case SET_DEFAULT_BOOT_VOLUME:
			updateProgress("Setting as default boot volume", SoftwareVolumeInstallTaskItemState.SubState.SET_DEFAULT_BOOT_VOLUME, new Runnable() {
				public void run() {
					setDefaultBootVolume(targetVolume);
				}
			});
			break;
		case REBOOT_INTO_VOLUME:
			updateProgress("Rebooting into volume", SoftwareVolumeInstallTaskItemState.SubState.REBOOTING, new Runnable() {
				public void run() {
					setActiveBootVolume(softwareDesiredUri);
				}
			});
			break;
		default: throw new IllegalStateException("Unknown enum value: " + state.postInstallAction);
		}
	}

	private void setDefaultBootVolume(
			final String targetVolume) {
		RestRequestCompletion patchDefaultBootVolumeCompletion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				getLogger().fineFmt("%s: Succeeded setting default boot volume to: %s",
						getTaskId(), targetVolume);

				completeTask();
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				failTask("Could not set default boot volume", ex);
			}
		};
		URI patchUri = RestHelper.buildLocalUriSafe(getServer(), DefaultBootVolumeWorker.WORKER_URI_PATH);
		DefaultBootVolumeState input = new DefaultBootVolumeState();
		// Only the volume name is sent; the task finishes once this PATCH is answered.
		input.defaultVolume = targetVolume;
		RestOperation patchOp = RestOperation.create().setUri(patchUri)
				.setBody(input)
				.setCompletion(patchDefaultBootVolumeCompletion);
		getLogger().fineFmt("%s: Updating default boot volume to %s", getTaskId(), targetVolume);
		RestRequestSender.sendPatch(patchOp);
	}

	private void setActiveBootVolume(
			final URI softwareDesiredUri) {
		RestRequestCompletion patchSoftwareDesiredCompletion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				getLogger().fineFmt("%s: Succeeded setting active volume", getTaskId());

				completeTask();
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				failTask("Could not set active volume", ex);
			}
		};
		SysSoftwareDesiredState input = new SysSoftwareDesiredState();
		// Only active is set in the body; the task finishes once this PATCH is answered.
		input.active = true;
		RestOperation patchOp = RestOperation.create().setUri(softwareDesiredUri)
				.setBody(input)
				.setCompletion(patchSoftwareDesiredCompletion);
		getLogger().fineFmt("%s: Setting active volume at: %s", getTaskId(), softwareDesiredUri);
		RestRequestSender.sendPatch(patchOp);
	}

	private void updateProgress(String message, final Runnable followUpAction) {
		// Keeps whatever subState the task already has.
		updateProgress(message, state.subState, followUpAction);
	}

	private void updateProgress(String message, SoftwareVolumeInstallTaskItemState.SubState subState, final Runnable followUpAction) {
		// Changes go to a clone, so the shared state stays unchanged until notifyStateChange's
		// callback assigns it and then runs followUpAction.
		SoftwareVolumeInstallTaskItemState newState = cloneCurrentState();
		newState.progress = message;
		newState.subState = subState;

		notifyStateChange(newState, followUpAction);
	}

	private void completeTask() {
		getLogger().infoFmt("%s: Task completed successfully", getTaskId());

		// subState is cleared on success, whatever step the task was in.
		SoftwareVolumeInstallTaskItemState newState = cloneCurrentState();
		newState.progress = "Finished";
		newState.status = TaskItemState.Status.FINISHED;
		newState.subState = null;

		finishProcessing(newState);
	}

	private void failTask(String shortMessage, Exception exception) {
		failTask(shortMessage, null, exception);
	}

	/**
	 * Without an exception the message gets " (no Exception provided)" appended; with one, a
	 * newline and the stack trace follow. subState is replaced by the given value, so the
	 * two-argument form clears any in-progress subState.
	 */
	private void failTask(String shortMessage, SoftwareVolumeInstallTaskItemState.SubState subState, Exception exception) {
		SoftwareVolumeInstallTaskItemState stateCopy = cloneCurrentState();
		String errorMessage;
		if (exception == null) {
			errorMessage = String.format("%s (no Exception provided)",
					shortMessage);
		} else {
			errorMessage = String.format("%s\n%s", shortMessage,
					RestHelper.throwableStackToString(exception));
		}

		getLogger().severeFmt("%s: %s", getTaskId(), errorMessage);

		stateCopy.errorMessage = errorMessage;
		stateCopy.progress = "Failed";
		stateCopy.status = TaskItemState.Status.FAILED;
		stateCopy.subState = subState;

		finishProcessing(stateCopy);
	}

	// Maps an installer status string to an install status; anything not
	// recognized as failed or complete is treated as in progress
	private static SoftwareInstallStatus getSoftwareInstallStatus(String status) {
		// The prefix check runs before the exact comparisons; any string matching none of them
		// counts as still in progress.
		if(status.startsWith(INSTALL_STATUS_FAILED_PREFIX)) {
			return SoftwareInstallStatus.FAILED;
		}

		if(status.equals(INSTALL_STATUS_CANCELED)) {
			return SoftwareInstallStatus.FAILED;
		}

		if(status.equals(INSTALL_STATUS_COMPLETE)) {
			return SoftwareInstallStatus.SUCCEEDED;
		}

		return SoftwareInstallStatus.IN_PROGRESS;
	}

	/**
	 * CANCELED, FAILED and FINISHED end the task; CREATED and STARTED do not.
	 */
	private static boolean isTerminalTaskStatus(TaskItemState.Status status) {
		return (status == TaskItemState.Status.CANCELED || status == TaskItemState.Status.FAILED || status == TaskItemState.Status.FINISHED);
	}

	private SoftwareVolumeInstallTaskItemState cloneCurrentState() {
		// Callers change the returned copy, never state itself, before passing it to
		// notifyStateChange.
		return (SoftwareVolumeInstallTaskItemState) RestHelper.clone(state, SoftwareVolumeInstallTaskItemState.class);
	}

	private void finishProcessing(SoftwareVolumeInstallTaskItemState newState) {

		// Only completeTask and failTask call this, with FINISHED or FAILED; endTime is stamped
		// and the update is sent with no follow-up.
		if (!isTerminalTaskStatus(newState.status)) {
			throw new IllegalArgumentException("Invalid final status: "
					+ newState.status);
		}

		newState.endTime = new Date();

		notifyStateChange(newState, null);
	}

	private void notifyStateChange(SoftwareVolumeInstallTaskItemState newState, final Runnable followUpAction) {
		// A null newState resends the current state, which is how POST and PATCH publish the start
		// before processing.
		final SoftwareVolumeInstallTaskItemState stateToUse = newState != null ? newState
				: state;

		// A terminal state may not carry a follow-up, so any chain that reaches a terminal update
		// goes no further.
		if (isTerminalTaskStatus(stateToUse.status) && followUpAction != null) {
			throw new IllegalArgumentException(
					"You may not specify a followUpAction if you are moving to a terminal state.");
		}

		// Both completion paths below act the same way, so processing continues whether or not the
		// status update was delivered.
		SoftwareVolumeInstallTaskCollectionWorker.sendStatusUpdate(statusUpdateUri, stateToUse, new RestRequestCompletion() {
			private void unRegister() {
				getLogger().infoFmt("Worker moved to status '%s', unregistering '%s'",
						state.status, getUri());
				getServer().unRegisterWorker(SoftwareVolumeInstallTaskWorker.this);
			}

			@Override
			public void completed(RestOperation operation) {
				// state is assigned only once the update is answered, so code that runs before
				// then still sees the previous state.
				state = stateToUse;

				if (followUpAction != null) {
					followUpAction.run();
				} else if (isTerminalTaskStatus(stateToUse.status)) {
					// With no follow-up and a terminal status, the worker removes itself from the
					// server.
					unRegister();
				}
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				// The failure is only logged; the new state is still adopted and the chain carries
				// on as if the update had succeeded.
				getLogger().severeFmt("failed to update status to %s : %s", state.status,
						RestHelper.throwableStackToString(ex));

				state = stateToUse;

				if (followUpAction != null) {
					followUpAction.run();
				} else if (isTerminalTaskStatus(stateToUse.status)) {
					unRegister();
				}
			}
		});
	}
}
