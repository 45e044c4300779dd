/*
 * Runs a one-shot migration on start. It reads every stored identified-device record, and for each
 * record that matches the local host and is ACTIVE it posts that record's iControl certificate and
 * private key as a device-group key pair, then deletes the record. Control moves through chained
 * asynchronous callbacks: getIdentifiedDevices, then getGroupNames, then processIdentifiedDevices
 * and deleteIdentifiedDevice alternating until the list is empty. groupNameMap is filled before
 * the first device is processed and is read for each posted key pair. Every path ends in
 * unregisterThisWorker, which removes the worker from the server.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.DeviceAuthToken;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.DeviceGroupCollectionState;
import com.f5.rest.workers.DeviceGroupState;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IdentifiedDevicesUpgradeWorker extends RestWorker {
	public static final String WORKER_URI_PATH = "shared/identified-devices-upgrade";
	/**
	 * Shape used to read stored identified-device records; only these fields plus the inherited
	 * selfLink are consumed by the migration.
	 */
	private static class IdentifiedDeviceStorageState extends RestWorkerState {
		public UUID machineId;
		public Integer httpsPort;
		public IdentifiedDeviceState.State state;
		public String iControlKey;
		public String iControlCert;
		public String iControlCertId;
	}

	private static class IdentifiedDeviceCollectionState
			extends CollectionState<IdentifiedDeviceStorageState> {
	}

	/**
	 * Maps the ipv4FromString form of each group name back to the group name; written once in
	 * getGroupNames before any device is processed.
	 */
	private Map<String, String> groupNameMap;

	@Override
    public void onStart(RestServer restServer) throws Exception {
    	setHelper(true);
    	// The device-groups path given here is the same collection that getGroupNames later
    	// queries.
    	super.completeStart(null, makeLocalUri("shared/resolver/device-groups"));
    }

	@Override
	protected void onStartCompleted(Object startState, Exception stateLoadEx,
			Exception availEx) throws Exception {
		super.onStartCompleted(startState, stateLoadEx, availEx);
		// Starts the migration chain only after the base start handling has run.
		getIdentifiedDevices();
	}

	private void getIdentifiedDevices() {
		URI storageUri = WellKnownPorts.getStorageQueryUri("shared/identified-devices", true, null, getServer().getStorageUri());
		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation request) {
				IdentifiedDeviceCollectionState collectionState = request.getTypedBody(IdentifiedDeviceCollectionState.class);
				if (null != collectionState && null != collectionState.items && !collectionState.items.isEmpty()) {
					getGroupNames(collectionState.items);
				} else {
					// A missing body or an empty item list means nothing to migrate, so the worker
					// removes itself at once.
					unregisterThisWorker();
				}
			}

			@Override
			public void failed(Exception exception, RestOperation request) {
				// A failed storage query is treated as having no records, hence the fine-level log
				// rather than a warning.
				getLogger().fineFmt("Nothing to upgrade. %s", exception);
				unregisterThisWorker();
			}
		};
		RestOperation request = RestOperation.create()
													.setUri(storageUri)
													.setCompletion(completion);
		sendGet(request);
	}

	private void getGroupNames(final List<IdentifiedDeviceStorageState> items) {
		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation request) {
				DeviceGroupCollectionState collectionState = request.getTypedBody(DeviceGroupCollectionState.class);
				if (null != collectionState && null != collectionState.items) {
					Map<String, String> nameMap = new HashMap<String, String>();
					for (DeviceGroupState state : collectionState.items) {
						String key = state.groupName;
						// Duplicate converted keys overwrite earlier entries, so the last group
						// with a given converted name wins.
						String value = DeviceAuthToken.ipv4FromString(key);
						nameMap.put(value, key);
					}
					groupNameMap = nameMap;
					// The map must be assigned before processing, because processIdentifiedDevices
					// reads it for every local ACTIVE device.
					processIdentifiedDevices(items);
				} else {
					unregisterThisWorker();
				}
			}

			@Override
			public void failed(Exception exception, RestOperation request) {
				getLogger().warningFmt("Failed to get device-groups: %s",
						RestHelper.throwableStackToString(exception));
				unregisterThisWorker();
			}
		};
		RestOperation request = RestOperation.create()
													.setUri(makeLocalUri("shared/resolver/device-groups"))
													.setCompletion(completion);
		sendGet(request);
	}

	private void processIdentifiedDevices(final List<IdentifiedDeviceStorageState> items) {
		if (items.isEmpty()) {
			unregisterThisWorker();
			return;
		}
		// Consumes the list from the front, so each callback continues with the shrinking list and
		// only one request is in flight at a time.
		final IdentifiedDeviceStorageState item = items.remove(0);
		if (RestHelper.isLocalHost(item.machineId, item.httpsPort)
				&& item.state == IdentifiedDeviceState.State.ACTIVE) {
			final DeviceGroupKeyPairState state = new DeviceGroupKeyPairState();
			// Looks up by certificate id; with no matching group the posted groupName is null.
			state.groupName = groupNameMap.get(item.iControlCertId);
			state.certificate = item.iControlCert;
			state.privateKey = item.iControlKey;

			RestRequestCompletion completion = new RestRequestCompletion() {
				@Override
				public void completed(RestOperation request) {
					getLogger().fineFmt("posted device-group key-pair %s", state.groupName);
					deleteIdentifiedDevice(item, items);
				}

				@Override
				public void failed(Exception exception, RestOperation request) {
					getLogger().warningFmt("Failed to post device-group key-pair %s: %s",
							state.groupName, RestHelper.throwableStackToString(exception));
					// A failed post still deletes the record and moves on, so one bad device does
					// not stop the remaining ones.
					deleteIdentifiedDevice(item, items);
				}
			};

			RestOperation request = RestOperation.create()
														.setUri(makeLocalUri("shared/device-group-key-pairs"))
														.setBody(state)
														.setCompletion(completion);
			sendPost(request);
		} else {
			deleteIdentifiedDevice(item, items);
		}
	}

	private void deleteIdentifiedDevice(final IdentifiedDeviceStorageState item, final List<IdentifiedDeviceStorageState> items) {
		String localPath = RestHelper.makeLocalPath(item.selfLink.getPath());
		// Strips one leading slash to form the storage key, e.g. "/a/b" becomes "a/b".
		final String storageKey = localPath.startsWith("/") ? localPath.substring(1) : localPath;
		URI storageUri = WellKnownPorts.getStorageQueryUri(storageKey, false, null, getServer().getStorageUri());
		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation request) {
				getLogger().infoFmt("Successfully upgraded resource %s", storageKey);
				processIdentifiedDevices(items);
			}

			@Override
			public void failed(Exception exception, RestOperation request) {
				getLogger().warningFmt("Failed to delete %s: %s", storageKey,
						RestHelper.throwableStackToString(exception));
				// Deletion failures are logged and skipped; the chain always advances to the next
				// item.
				processIdentifiedDevices(items);
			}
		};
		RestOperation request = RestOperation.create()
													.setUri(storageUri)
													.setCompletion(completion);
		sendDelete(request);
	}

	private void unregisterThisWorker() {
		getServer().unRegisterWorker(this);
	}
}
