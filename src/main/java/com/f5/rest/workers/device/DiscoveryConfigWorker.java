package com.f5.rest.workers.device;

import com.f5.rest.common.IpHelper;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestHelperOData;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.DeviceGroupCollectionState;
import com.f5.rest.workers.DeviceGroupCollectionWorker;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.DeviceGroupState;
import com.f5.rest.workers.DeviceInfoState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.adc.ltm.NetSelfCollectionState;
import com.f5.rest.workers.adc.ltm.NetSelfState;
import com.f5.rest.workers.adc.ltm.NetSelfWorker;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This singleton worker controls discovery-related configuration, such as the IP address to use for discovery.
 */
public class DiscoveryConfigWorker extends RestWorker {
	
	/**
	 * Holds the persisted discoveryAddress and the machineId it was stamped with; startThisWorker
	 * publishes the address through WellKnownPorts.setTrafficInterfaceAddress.
	 */
	DiscoveryConfigWorkerState state;
	String deviceKind;
	String groupKind;
	boolean isTestMode = false;

	/**
	 * A localhost re-add waits for the old device entry to disappear. It polls up to 10 more
	 * times, 200 ms apart, so 11 GETs over about 2 seconds, then gives up for that group.
	 */
	private static final int POST_LOCALHOST_RETRIES = 10;
	private static final int POST_LOCALHOST_RETRY_INTERVAL = 200; // ms

	@Override
	public void onStart( RestServer server ) throws Exception {
		setPublic(true);
		setPersisted(true);
		completeStart(DiscoveryConfigWorkerState.class);
	}
	
	@Override
	protected void onStartCompleted(Object stateAsLoaded, Exception stateLoadEx,
			Exception workerAvailabilityEx) throws Exception {
		
		// These kinds are used as OData filter values against the shared config index.
		deviceKind = RestHelper.makeKind("shared/resolver/device-groups", RestDeviceResolverDeviceState.class);
		groupKind = RestHelper.makeKind("shared/resolver/device-groups", DeviceGroupState.class);
		
		state = (DiscoveryConfigWorkerState) stateAsLoaded;
		// A null discoveryAddress is persisted when discovery fails, so every later start tries
		// discovery again until an address is found.
		if( state == null || state.discoveryAddress == null ) {
			
			// If we didn't load state or discoveryAddress was null for some reason,
			// dynamically detect the discovery address
			state = new DiscoveryConfigWorkerState();
			discoverAddressAndStartWorker();
		}
		else {
			// The self-PUT in saveConfigAndStartWorker goes through onPut, which stamps the
			// current machineId. The stored address is unchanged and machineId goes from null to
			// set, so the state is persisted. On a BIG-IQ product a null machineId falls through
			// to loadAddressAndStartWorker instead.
			if( state.machineId == null && !WellKnownPorts.isBigIqProduct() ) {
				// If this is an upgrade case, we need to save the address in state
				saveConfigAndStartWorker();
				return;
			}
			
			if( state.machineId != null && state.machineId.equals(WellKnownPorts.getMachineId()) ) {
				// If the state's machineId matches our machine id, we can start this worker directly.
				// This should be the usual case during reboots and such.
				startThisWorker();
			}
			else {
				// It's possible that our state no longer reflects what we expect.  We need to load the device 
				// resolver state and then figure out what to do.
				loadAddressAndStartWorker();
			}
		}
	}
	
	/**
	 * Discovery failures of any Throwable are only logged. The worker still starts with a null
	 * traffic address.
	 */
	private void discoverAddressAndStartWorker() {
		try{
			getLogger().info("Starting traffic address discovery through shell execution");
			state.discoveryAddress = isTestMode ? WellKnownPorts.getTrafficInterfaceAddress() : IpHelper.discoverTrafficInterfaceAddress();
		}catch(Throwable e){
			// The discovery may not be available here.
			// So simply log the error and move on
			getLogger().severe(RestHelper.throwableStackToString(e));
			state.discoveryAddress = null;
		}
		saveConfigAndStartWorker();
	}

	/**
	 * Persists state by sending a PUT to this worker's own URI. The worker is started whether or
	 * not the PUT succeeds.
	 */
	private void saveConfigAndStartWorker() {
		
		RestRequestCompletion completion = new RestRequestCompletion() {
			
			@Override
			public void completed( RestOperation request ) {
				startThisWorker();
			}
			
			@Override
			public void failed( Exception exception, RestOperation request ) {
				// Best effort, no failure is expected
				getLogger().warningFmt("Unexplained failure saving %s: %s", getUri(), RestHelper.throwableStackToString(exception));
				
				startThisWorker();
			}
		};
		
		RestOperation request = RestOperation.create()
			.setUri(getUri())
			.setBody(state)
			.setCompletion(completion);
		sendPut(request);
	}

	/**
	 * The traffic address must be published before super.onStart. A start exception is logged and
	 * not rethrown.
	 */
	private void startThisWorker() {
		
		WellKnownPorts.setTrafficInterfaceAddress(state.discoveryAddress);
		getLogger().info(String.format("trafficAddress = %s",state.discoveryAddress));
			
		try {
			super.onStart(getServer()); // "continue" starting this worker
		} catch (Exception exception) {
			// Best effort, no failure is expected
			getLogger().warningFmt("Unexplained failure starting %s: %s", getUri(), RestHelper.throwableStackToString(exception));
		}
	}

	/**
	 * Looks up this machine's entry in the shared BIG-IQ device group and adopts its address.
	 * Loading through the storage query means this does not depend on the resolver worker being
	 * started.
	 */
	private void loadAddressAndStartWorker() {
		
		final String GROUP_NAME = "cm-shared-all-big-iqs";
		
		String storageKey = RestHelper.buildUriPath("shared/resolver/device-groups", GROUP_NAME, DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX, WellKnownPorts.getMachineId().toString());
		URI storageUri = WellKnownPorts.getStorageQueryUri(storageKey.substring(1), false, null, getServer().getStorageUri());
		RestRequestCompletion completion = new RestRequestCompletion() {
			
			@Override
			public void completed( RestOperation request ) {
				
				RestDeviceResolverDeviceState deviceState = request.getTypedBody(RestDeviceResolverDeviceState.class);
				getLogger().infoFmt("Found device machineId %s address %s", deviceState.machineId, deviceState.address);
				state.discoveryAddress = deviceState.address;
				saveConfigAndStartWorker();
			}
			
			@Override
			public void failed( Exception exception, RestOperation request ) {
				getLogger().warningFmt("Failed to load device state: %s", RestHelper.throwableStackToString(exception));

				// A null machineId only reaches here on a BIG-IQ product (see onStartCompleted).
				if (state.machineId == null) {
					// if we don't have a machine id, then we are an old state file, and it is probably not correct to auto-discover
					// just start the worker
					saveConfigAndStartWorker();
				} else {
					// Doesn't matter if we fail to load or not found -- either way we will dynamically discover
					discoverAddressAndStartWorker();
				}
			}
		};
		
		RestOperation request = RestOperation.create()
			.setUri(storageUri)
			.setCompletion(completion);
		sendGet(request);
	}
	
	@Override
	protected void onGet( RestOperation request ) {
		request.setBody(state);
		request.complete();
	}
	
	/**
	 * machineId, kind and selfLink are restamped on every PUT. Of the body, only discoveryAddress
	 * and validateGroupsOnly are read. With no address change, state is persisted only when the
	 * machineId changed; otherwise the request completes without writing.
	 */
	@Override
	protected void onPut( final RestOperation request ) {

		final DiscoveryConfigWorkerState putState = request.getTypedBody(DiscoveryConfigWorkerState.class);

		UUID oldMachineId = state.machineId;

		state.machineId = WellKnownPorts.getMachineId();
		state.kind = RestHelper.makeKind(getUri().getPath(), state.getClass());
		state.selfLink = makePublicUri(getUri());

		if (!isAddressChange(putState)) {
			if (isMachineIdChange(oldMachineId, state.machineId)) {
				completePut(request, state, state);
			}
			else {
				request.complete();
			}
			return;
		}

		// We are about to change addresses, we need to disallow if we have added/imported any hosts.
		// we need to verify:
		// 	a) the address specified in the PUT exists in configuration (i.e. NetSelfs or locally)
		// 	b) if we have any devices other than localhost that can communicated with this device, we must reject the change.

		// if we clear the state, we skip the check
		if (putState.discoveryAddress == null || (putState.validateGroupsOnly != null && putState.validateGroupsOnly ))
		{
			getAutoManagedGroups(request);
			return;
		}

		RestOperation selfIpQuery = RestOperation.create()
										   .setUri(buildLocalUri(NetSelfWorker.WORKER_URI_PATH))
										   .setCompletion(new RestRequestCompletion() {
											   @Override
											   public void completed(RestOperation operation) {
												   NetSelfCollectionState selfIps = operation.getTypedBody(NetSelfCollectionState.class);

												   // An address that is not a self-IP is accepted only
												   // if it equals the management address.
												   if (!selfIpExists(selfIps, putState.discoveryAddress)) {
													   checkForAddressInDeviceInfo(request, putState.discoveryAddress);
												   } else {
													   getAutoManagedGroups(request);
												   }
											   }

											   @Override
											   public void failed(Exception ex, RestOperation operation) {
												   request.fail(ex);
											   }
		                                   });

		sendGet(selfIpQuery);
	}

	private void checkForAddressInDeviceInfo(final RestOperation request, final String newDiscoveryAddress) {
		// we didn't find a self-ip, so if it's a change, check that it is equal to device info's management address
		RestOperation deviceInfo = RestOperation.create()
										   .setUri(buildLocalUri(DeviceInfoWorker.WORKER_URI_PATH))
										   .setCompletion(new RestRequestCompletion() {
											   @Override
											   public void completed(RestOperation operation) {
												   DeviceInfoState deviceInfo = operation.getTypedBody(DeviceInfoState.class);

												   if (!isMgmtIp(deviceInfo.managementAddress, newDiscoveryAddress)) {
													   request.fail(new IllegalArgumentException("discoveryAddress does not match a configured self-ip or the management address"));
												   } else {
													   getAutoManagedGroups(request);
												   }
											   }

											   @Override
											   public void failed(Exception ex, RestOperation operation) {
												   request.fail(ex);
											   }
										   });

		sendGet(deviceInfo);
	}

	/**
	 * Builds groupName to description for auto-managed groups. Null items are skipped, and a
	 * repeated groupName keeps the last description.
	 */
	void getAutoManagedGroups(final RestOperation request) {
		// first get a list of all device groups that we autoManage
		final Map<String, String> groups = new HashMap<String, String>();
		RestOperation autoManagedGroupsQuery = RestOperation.create().setUri(getAutoManagedGroupsQuery())
											      .setBasicAuthorization("admin", "")
										          .setCompletion(new RestRequestCompletion() {
									                  @Override
					                                  public void completed(RestOperation operation) {
									                	  DeviceGroupCollectionState managedGroups = operation.getTypedBody(DeviceGroupCollectionState.class);

									                	  for( DeviceGroupState group : managedGroups.items ) {
									                		  if( group != null ) {
									                			  groups.put(group.groupName, group.description);
									                		  }
									                	  }

									                	  getDevicesToDelete(request, groups);
									                  }

									                  @Override
									                  public void failed(Exception ex, RestOperation operation) {
									                      request.fail(ex);
										                   					 }
									              });

		sendGet(autoManagedGroupsQuery);
	}

	void getDevicesToDelete(final RestOperation request, final Map<String, String> groups) {
		RestOperation allDevicesQuery = RestOperation.create().setUri(getAllDevicesQuery(groups))
					                        .setBasicAuthorization("admin", "")
					                        .setCompletion(new RestRequestCompletion() {
						                        @Override
						                        public void completed(RestOperation operation) {
						                            DeviceGroupDeviceCollectionState allDevices = operation.getTypedBody(DeviceGroupDeviceCollectionState.class);
							                        validateAndDeleteLocalhost(request, groups, allDevices);
						                        }

						                        @Override
						                        public void failed(Exception ex, RestOperation operation) {
						                            request.fail(ex);
							                   						 }
					                        });

		sendGet(allDevicesQuery);
	}

	/**
	 * The PUT body is read again here rather than passed along. Any remote device rejects the
	 * change, including validate-only requests.
	 */
	void validateAndDeleteLocalhost(final RestOperation request, final Map<String, String> groups, final DeviceGroupDeviceCollectionState allDevices) {
		DiscoveryConfigWorkerState putState = request.getTypedBody(DiscoveryConfigWorkerState.class);

		// first, ensure that there aren't any other devices.  If that's the case, fail with a message listing
		// those devices and then dismiss.  Otherwise, complete the change of address
		List<RestDeviceResolverDeviceState> remoteDevices = getDiscoveredDevices(allDevices);

		if (remoteDevices.size() > 0) {
			request.fail(new IllegalArgumentException(getDevicesErrorMessage(remoteDevices, groups)));
		} else {
			if( putState.validateGroupsOnly != null && putState.validateGroupsOnly ) {
				request.complete();
				return;
			}

			// Now, we need to delete the old localhost address from the auto-managed groups
			final String localHostToDelete = state.discoveryAddress;

			// we need to make sure that we set the discoveryAddress to the new address, otherwise we might delete the localhost from a group we're trying to add it to
			state.discoveryAddress = putState.discoveryAddress == null ? null : IpHelper.trimCIDR(putState.discoveryAddress);
			WellKnownPorts.setTrafficInterfaceAddress(state.discoveryAddress);
			final List<URI> deleteUris = deleteLocalhostFromAllGroups(allDevices, localHostToDelete);
			// The PUT response is sent before the deletes and re-adds finish, so the caller does
			// not see their outcome.
			completePut(request, state, state);

			// we need to wait for all devices to be deleted, before adding back, otherwise -- if another thread adds devices
			// that are currently being removed in another thread, the add may fail.
			for (final URI deleteUri : deleteUris) {
				waitForDeletedAndAddLocalhost(deleteUri, POST_LOCALHOST_RETRIES);
			}
		}
	}

	/**
	 * A successful GET means the device still exists, so it polls again. Any failure, 404 or not,
	 * is taken as deleted and localhost is re-added.
	 */
	private void waitForDeletedAndAddLocalhost(final URI deviceUri, final int triesLeft) {
		RestOperation checkDeleteOperation = RestOperation.create()
												     .setUri(deviceUri)
													 .setCompletion(new RestRequestCompletion() {
														 @Override
		                                                 public void completed(RestOperation operation) {
															 if (triesLeft > 0) {
																 scheduleTask(new Runnable() {
																	 @Override
																	 public void run() {
																		 waitForDeletedAndAddLocalhost(deviceUri, triesLeft - 1);
																	 }
																 }, false, POST_LOCALHOST_RETRY_INTERVAL, 1, 1);
															 } else {
																 getLogger().warning(String.format("timed out waiting for device %s to be deleted", deviceUri));
															 }
														 }

														 @Override
														 public void failed(Exception ex, RestOperation operation) {
															 // any error other than not found is logged; either way, add localhost back to the group
															 if (operation.getStatusCode() != 404) {
																 getLogger().warning(String.format("unexpected error waiting for %s to be deleted: %s",
																										  deviceUri, RestHelper.throwableStackToString(ex)));
															 }

															 // Drops the last segment (the device uuid) to get
															 // the group's devices collection. This mirrors the
															 // URI built in deleteLocalhostFromAllGroups.
															 String devicesPath = deviceUri.getPath();
															 int lastSlash = devicesPath.lastIndexOf("/");
															 devicesPath = devicesPath.substring(0, lastSlash);

															 final URI devicesUri = RestHelper.buildLocalUriSafe(getServer(), devicesPath);

															 RestHelper.addLocalhostToGroup(devicesUri, isTestMode);
														 }
													 });

		sendGet(checkDeleteOperation);
	}

	/**
	 * Only the self-IP side is trimmed with trimCIDR before comparing. In isMgmtIp and
	 * isAddressChange it is the PUT address that is trimmed.
	 */
	private boolean selfIpExists(NetSelfCollectionState selfIps, String address) {
		for (NetSelfState ip : selfIps.items) {
			if (IpHelper.checkIsSameAddress(IpHelper.trimCIDR(ip.address), address)) return true;
		}

		return false;
	}

	private boolean isMgmtIp(String managementAddress, String address) {
		// A missing or empty management address makes any non-self-IP address fail the PUT.
		if( null == managementAddress || managementAddress.isEmpty() ) {
			getLogger().fine("No management address is set.");
			return false;
		}

		return IpHelper.checkIsSameAddress(managementAddress, IpHelper.trimCIDR(address));
	}
	
	boolean isAddressChange(DiscoveryConfigWorkerState putState) {

		// A null PUT address counts as a change only when an address is currently set. Null to
		// null is no change.
		if (putState.discoveryAddress == null) {
			return state.discoveryAddress != null;
		}

		return !IpHelper.checkIsSameAddress(IpHelper.trimCIDR(putState.discoveryAddress), state.discoveryAddress);
	}

	/**
	 * Only entries whose address matches the old localhost address are deleted. Delete results are
	 * ignored apart from a warning. The returned URIs are the ones to wait on.
	 */
	private List<URI> deleteLocalhostFromAllGroups(DeviceGroupDeviceCollectionState allDevices, String localHostToDelete) {
		ArrayList<URI> deleteUris = new ArrayList<URI>();

		// First delete any devices from the autoManage groups. We don't care whether they succeed or not, just that
		// we issued the request.
		for (final RestDeviceResolverDeviceState device : allDevices.items) {
			if (device == null) continue;
			if (IpHelper.checkIsSameAddress(device.address, localHostToDelete)) {
				final URI deviceUri = RestHelper.extendUriSafe(WellKnownPorts.getDeviceResolverUri(), device.groupName, DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX, device.uuid.toString());
				RestOperation delete = RestOperation.create().setUri(deviceUri).setCompletion(new RestRequestCompletion() {
					@Override
					public void completed(RestOperation operation) {}

					@Override
					public void failed(Exception ex, RestOperation operation) {
						getLogger().warning(String.format("could not delete %s from %s", device.address, device.groupName));
					}
				});

				sendDelete(delete);
				deleteUris.add(deviceUri);
			}
		}

		return deleteUris;
	}

	/**
	 * Each address is listed once, with the description of the first group it was seen in. Index 0
	 * is never a duplicate, so no leading separator is written.
	 */
	private String getDevicesErrorMessage(List<RestDeviceResolverDeviceState> discoveredDevices, Map<String, String> groups) {
		StringBuilder deviceList = new StringBuilder();
		Set<String> reportedDevices = new HashSet<String>();
		
		for (int i = 0; i < discoveredDevices.size(); i++) {
			if (!reportedDevices.add(discoveredDevices.get(i).address)) {
				continue;
			}
			
			if (i > 0) {
				deviceList.append(", ");
			}
			
			deviceList.append(discoveredDevices.get(i).address);

			String groupDescription = groups.get(discoveredDevices.get(i).groupName);
			if (groupDescription != null) {
				deviceList.append(String.format(" (%s)", groupDescription));
			}
		}

		return String.format("Before changing the default self-ip, you must first delete/un-manage all devices that you have established communication with: %s", deviceList.toString());
	}

	/**
	 * A group counts only if it has at least 2 entries and contains the current discoveryAddress.
	 * Every other address in it is reported. For example, a group holding localhost plus one peer
	 * reports that peer and blocks the address change.
	 */
	private List<RestDeviceResolverDeviceState> getDiscoveredDevices(DeviceGroupDeviceCollectionState allDevices) {
		// we need to build a map of device groups -> devices before we can determine how many devices exist per group. We'll then filter
		// those to see if they contain the discoveryAddress
		HashMap<String, List<RestDeviceResolverDeviceState>> devicesByGroup = new HashMap<String, List<RestDeviceResolverDeviceState>>();

		for (RestDeviceResolverDeviceState device : allDevices.items) {
			if (device == null) continue;

			if (!devicesByGroup.containsKey(device.groupName)) {
				devicesByGroup.put(device.groupName, new ArrayList<RestDeviceResolverDeviceState>());
			}

			devicesByGroup.get(device.groupName).add(device);
		}

		// iterate through
		ArrayList<RestDeviceResolverDeviceState> discoveredDevices = new ArrayList<RestDeviceResolverDeviceState>();
		for (String group : devicesByGroup.keySet()) {
			List<RestDeviceResolverDeviceState> currentGroupDevices = devicesByGroup.get(group);
			if (currentGroupDevices.size() < 2) continue; // only 1 device in this group
			if (!groupContainsDiscoveryAddress(currentGroupDevices)) continue; // group doesn't have localhost

			for (RestDeviceResolverDeviceState device : currentGroupDevices) {
				// not localhost, so this must have been discovered
				if (!IpHelper.checkIsSameAddress(device.address, state.discoveryAddress)) {
					discoveredDevices.add(device);
				} // else -- group has devices, and this is localhost, which is normal
			}
		}

		return discoveredDevices;
	}

	/**
	 * Indicates whether {@code devices} contains the known discoveryAddress, as best as we can tell.
	 */
	boolean groupContainsDiscoveryAddress(List<RestDeviceResolverDeviceState> devices) {
		for (RestDeviceResolverDeviceState device : devices) {
			// Matching here is by exact string equality, so differently written forms of the same
			// address do not count as a match.
			if (device.address.equals(state.discoveryAddress)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Selects device groups of groupKind with autoManageLocalhost true, through the shared config
	 * index.
	 */
	private URI getAutoManagedGroupsQuery() {
		String kindExpression = RestHelperOData.buildFilterExpression("kind", "eq", groupKind);
		String autoManagedExpression = RestHelperOData.buildFilterExpression("autoManageLocalhost", "eq", Boolean.toString(true));
		
		String filter =
			RestHelperOData.combineFilterExpressions(
				"and",
				kindExpression,
				autoManagedExpression
				);
		
		URI configIndexUri = RestHelper.buildLocalUriSafe(getServer(), "shared/index/config");
	    return RestHelper.buildUriWithQuerySafe(configIndexUri, "$filter", filter);
	}

	/**
	 * With no groups, the filter is by kind only and every resolver device is returned. With
	 * groups a and b, the groupName clauses are joined as "<a> or <b>" and then and-ed with the
	 * kind clause.
	 */
	private URI getAllDevicesQuery(Map<String, String> groups) {
		String filter = RestHelperOData.buildFilterExpression("kind", "eq", deviceKind);

		// the reason we need groups, is because we don't want to return the localhost itself, which is also in the
		// configCache. We will filter them after they are returned, but we need to filter as many as possible.
		List<String> groupList = new ArrayList<String>(groups.keySet());

		// if there aren't any groups, we won't filter by them. If there are, filter to just get devices that are
		// contained in them.
		if (groupList.size() > 0) {
			StringBuilder groupsExpression = new StringBuilder();

			for (int i = 0; i < groupList.size(); i++) {
				groupsExpression.append(RestHelperOData.buildFilterExpression("groupName", "eq", groupList.get(i)));
				if (i < groupList.size() - 1) {
					groupsExpression.append(" or ");
				}
			}

			filter =
					RestHelperOData.combineFilterExpressions(
							"and",
							filter,
							groupsExpression.toString()
					);
		}

		URI configIndexUri = RestHelper.buildLocalUriSafe(getServer(), "shared/index/config");
		return RestHelper.buildUriWithQuerySafe(configIndexUri, "$filter", filter);
	}

	public void setTestMode(boolean isTestMode){
		this.isTestMode = isTestMode;
	}
	
	/**
	 * Null to non-null counts as a change. Both null does not.
	 */
	private boolean isMachineIdChange(UUID oldMachineId, UUID machineId) {
		if (oldMachineId == null) {
			return machineId != null;
		}

		return !oldMachineId.equals(machineId);
	}
}
