package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.ODataFilterBuilder;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestMultiRequestSender;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerStats;
import com.f5.rest.common.RestWorkerUriNotFoundException;
import com.f5.rest.common.Stat;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.device.DeviceHealthStats;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Helper worker that rolls up the device health stats of a device group.
 */

public class DeviceGroupStatsHelper extends RestWorker {
    private final RestWorker parent;

    public static final String CM_GUI_MODULE_PROPERTY_NAME = "cm:gui:module";
    public static final String CM_GUI_SYSTEM_MODULE_NAME = "system";

    /**
     * Group whose device list names the peer devices that are left out of most rollups.
     */
    public static final String ALL_BIGIQS_GROUP = RestHelper.makeDeviceResolverGroupName("cm/shared/", "all-big-iqs");

    /**
     * A null parent fails construction at once; the parent's logger serves every later failure and
     * warning.
     */
    public DeviceGroupStatsHelper(RestWorker parent) {
        this.setHelper(true);
        if (null == parent) {
            throw new IllegalArgumentException("parent may not be null");
        }
        this.parent = parent;
    }

    @Override
    public void onGet(RestOperation request) {
        getDeviceGroupHealth(request);
    }

    /**
     * Accumulates values to be averaged, along with their descriptions.
     */
    @SuppressWarnings("unused")
    private static class RunningTotal {
        public long nItems;
        public double total;

        private List<String> descriptionList;

        public RunningTotal() {
            descriptionList = new ArrayList<>();
            nItems = 0;
            total = 0;
        }

        @SuppressWarnings("SameParameterValue")
        public void addValue(double d, String description) {
            total += d;
            nItems += 1;
            if (description != null) {
                descriptionList.add(description);
            }
        }

        /**
         * Add a value to the running total without a description
         */
        public void addValue(double d) {
            addValue(d, null);
        }

        /**
         * Average of the added values, or 1 when nothing was added
         */
        public double avg() {
            // A group with no children and no devices that report health averages to 1, not 0 and
            // not NaN.
            if (nItems > 0) {
                return total / (double)nItems;
            } else {
                return 1;
            }
        }

        /**
         * Get a string representing the union of descriptions added to the totals object.
         */
        public String getCumulativeDescription() {
            return DeviceGroupHealthStats.aggregateDescriptions(descriptionList);
        }

    }

    /**
     * given a devicegroup's stats uri, query all children and roll-up the stats
     * @param request original request
     */
    private void getDeviceGroupHealth(RestOperation request) {
        String requestPath = request.getUri().getPath();

        // Drops the last segment (the stats suffix), then keeps the group segment with its leading
        // slash. For example, "/x/device-groups/g1/stats" gives "/g1". A path with no "/" throws
        // StringIndexOutOfBoundsException here.
        String deviceGroupPath = requestPath.substring(0, requestPath.lastIndexOf("/"));
        String deviceGroupName = deviceGroupPath.substring(deviceGroupPath.lastIndexOf("/"));

        final URI groupUri = RestHelper.extendUriSafe(
            WellKnownPorts.getDeviceResolverUri(),
            deviceGroupName
        );

        RestRequestCompletion localCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                DeviceGroupState groupState = operation.getTypedBody(DeviceGroupState.class);
                if (groupState != null) {
                    // One fresh accumulator per request. Child groups and this group's own devices
                    // all feed it, so each counts as one item.
                    getChildDeviceGroupHealth(request, groupState, new RunningTotal());
                } else {
                    request.fail(new IllegalStateException("null groupState"));
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                request.fail(ex);
            }
        };

        RestOperation getOp = ((RestOperation) request.clone())
            .setUri(groupUri)
            .setCompletion(localCompletion);
        this.sendGet(getOp);
    }

    /**
     * send GET to device resolver query for child device groups
     * @param request original request
     * @param groupState discovered device group state to get children of
     * @param runningTotal accumulator for device group health rollup
     */
    private void getChildDeviceGroupHealth(final RestOperation request, final DeviceGroupState groupState, final RunningTotal runningTotal) {
        // Matches only direct children: groups whose parent link equals this group's selfLink.
        String filter = ODataFilterBuilder.create()
                .fieldEq("parentGroupReference/link", groupState.selfLink.toString())
                .build();

        final URI queryUri = RestHelper.buildUriWithQuerySafe(
                WellKnownPorts.getDeviceResolverUri(),
                "$filter", filter);

        RestRequestCompletion localCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                RestQueryInflatedResponse rsp = operation.getTypedBody(RestQueryInflatedResponse.class);
                if (rsp != null) {
                    // peer devices are excluded unless this is the system module group
                    boolean excludePeers = true;
                    // The module property is read as a list. Any entry whose text is "system"
                    // keeps peer devices in the rollup.
                    if (groupState.properties != null && groupState.properties.containsKey(CM_GUI_MODULE_PROPERTY_NAME)) {
                        for (Object value : (List<?>) groupState.properties.get(CM_GUI_MODULE_PROPERTY_NAME)) {
                            if (CM_GUI_SYSTEM_MODULE_NAME.equals(value.toString())) {
                                excludePeers = false;
                                break;
                            }
                        }
                    }

                    if (excludePeers) {
                        // Peers must be fetched before any health stats are read, because the
                        // device loop filters against that list.
                        getPeerDevices(request, groupState, rsp, runningTotal);
                    } else {
                        getDeviceHealthStats(request, groupState, rsp, runningTotal, null);
                    }
                } else {
                    request.fail(new IllegalStateException("null query response"));
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                request.fail(ex);
            }
        };

        RestOperation getOp = ((RestOperation) request.clone())
                .setUri(queryUri)
                .setCompletion(localCompletion);
        this.sendGet(getOp);
    }

    /**
     * get list of peer-devices so they can be excluded from device group aggregations
     */
    private void getPeerDevices(final RestOperation request,
                                final DeviceGroupState requestGroupState,
                                final RestQueryInflatedResponse queryResponse,
                                final RunningTotal runningTotal) {
        URI groupStatsUri = RestHelper.extendUriSafe(WellKnownPorts.getDeviceResolverUri(),
                                                     ALL_BIGIQS_GROUP,
                                                     DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX);

        RestOperation getOp = ((RestOperation)request.clone())
            .setUri(groupStatsUri)
            .setCompletion(new RestRequestCompletion() {
                @Override
                public void completed(RestOperation operation) {
                    DeviceGroupDeviceCollectionState groupState = operation.getTypedBody(DeviceGroupDeviceCollectionState.class);
                    // A null body leaves the list empty, so no device is skipped.
                    List<UUID> peerDeviceList = new ArrayList<>();
                    if (groupState != null) {
                        for (RestDeviceResolverDeviceState deviceState : groupState.items) {
                            peerDeviceList.add(deviceState.machineId);
                        }
                    }
                    getDeviceHealthStats(request, requestGroupState, queryResponse, runningTotal, peerDeviceList);
                }
                @Override
                public void failed(Exception ex, RestOperation operation) {
                    // A missing peer group is expected and not logged. Any failure here still
                    // continues with no peers excluded rather than failing the request.
                    if(!(ex instanceof RestWorkerUriNotFoundException)) {
                        parent.getLogger().warningFmt("unable to get peer device list: %s", ex);
                    }
                    // if there was an error getting the list of registered devices,
                    // treat this as if there were no peer-devices
                    getDeviceHealthStats(request, requestGroupState, queryResponse, runningTotal, null);
                }
            });
        this.sendGet(getOp);
    }

    /**
     * Process results of a getChildDeviceGroupHealth query response.
     * For each child device group, add its health summary to the running total.
     * Once all of them complete, roll up the devices of the requested group.
     * @param request              original request from client
     * @param requestGroupState    the device group associated with the stats request
     * @param queryResponse        the response from getChildDeviceGroupHealth
     * @param runningTotal         the accumulator for children groups
     * @param peerDevices          list of peer devices
     */
    private void getDeviceHealthStats(final RestOperation request,
                                      final DeviceGroupState requestGroupState,
                                      RestQueryInflatedResponse queryResponse,
                                      final RunningTotal runningTotal,
                                      final List<UUID> peerDevices) {
        // Runs once every child group's stats GET has finished. Only then are this group's own
        // devices rolled up into the same total. One failed child fails the whole request.
        RestMultiRequestSender batchSender = RestMultiRequestSender.create(
            new CompletionHandler<Void>() {
                @Override
                public void completed(Void operation) {
                    getDeviceHealthStats(request, requestGroupState.groupName, runningTotal, peerDevices);
                }

                @Override
                public void failed(Exception ex, Void operation) {
                    request.fail(ex);
                }
            },
            parent.getLogger()
        );

        for (Object item : queryResponse.items) {
            // Query items arrive untyped; routing each one through a body round trip converts it
            // to DeviceGroupState. Items that do not convert are skipped.
            final DeviceGroupState groupState = RestOperation.create().setBody(item).getTypedBody(DeviceGroupState.class);
            if (groupState != null) {
                RestRequestCompletion localCompletion = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        RestWorkerStats groupStats = operation.getTypedBody(RestWorkerStats.class);

                        // A child group counts as one item weighted like a single device, and adds
                        // no description. For example, a child at 0.5 plus two devices at 1.0
                        // averages (0.5 + 1 + 1) / 3 ≈ 0.83.
                        Double summaryHealth = groupStats.getStatValue(DeviceHealthStats.HEALTH_DEVICE_SUMMARY);
                        if (summaryHealth != null) {
                            runningTotal.addValue(summaryHealth);
                        }
                        batchSender.completed(operation);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        batchSender.failed(ex, operation);
                    }
                };
                final URI groupStatsUri = RestHelper.extendUriSafe(
                        WellKnownPorts.getDeviceResolverUri(),
                        groupState.groupName, "/stats");
                RestOperation getOp = ((RestOperation) request.clone())
                        .setUri(groupStatsUri)
                        .setCompletion(localCompletion)
                        .setMethod(RestOperation.RestMethod.GET);
                batchSender.add(getOp);
            }
        }
        batchSender.start();
    }

    /**
     * Get the device health stats resources as a rollup,
     * @param request original request from client
     * @param groupName the device group name to get/rollup stats for
     * @param runningTotal accumulator of existing values
     * @param peerDevices list of peer devices
     */
    private void getDeviceHealthStats(final RestOperation request,
                                      final String groupName,
                                      final RunningTotal runningTotal,
                                      final List<UUID> peerDevices) {
        URI devicesUri = RestHelper.extendUriSafe(WellKnownPorts.getDeviceResolverUri(),
            groupName, DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX);

        RestRequestCompletion localCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                DeviceGroupDeviceCollectionState groupState = operation.getTypedBody(DeviceGroupDeviceCollectionState.class);
                if (groupState != null) {
                    getDeviceHealthRollup(groupState, request, runningTotal, peerDevices);
                } else {
                    request.fail(new IllegalStateException("null groupState"));
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                request.fail(ex);
            }
        };

        RestOperation getOp = ((RestOperation) request.clone())
            .setUri(devicesUri)
            .setCompletion(localCompletion);
        this.sendGet(getOp);
    }

    /**
     * Rollup the health stats of the group's devices into the supplied running total
     * and complete the original request with the average.
     * @param groupState the devices of the group we want to calculate rollup for
     * @param request original request from client
     * @param runningTotal accumulator of existing values
     * @param peerDevices list of peer-devices
     */
    private void getDeviceHealthRollup(
            DeviceGroupDeviceCollectionState groupState,
            final RestOperation request,
            final RunningTotal runningTotal,
            final List<UUID> peerDevices) {
        // Completes the original request with the overall average only after every device stats
        // GET has returned.
        RestMultiRequestSender batchSender = RestMultiRequestSender.create(
            new CompletionHandler<Void>() {
                @Override
                public void completed(Void operation) {
                    RestWorkerStats healthRollupStats = new RestWorkerStats();

                    // The average covers both child group summaries and device summaries gathered
                    // so far.
                    double averageDeviceHealth = runningTotal.avg();
                    healthRollupStats.updateStat(
                            DeviceHealthStats.HEALTH_DEVICE_SUMMARY,
                            averageDeviceHealth,
                            runningTotal.getCumulativeDescription());
                    // The client gets a new stats body holding only the device summary stat.
                    request.setBody(healthRollupStats).complete();
                }
                @Override
                public void failed(Exception ex, Void operation) {
                    request.fail(ex);
                }
            },
            parent.getLogger()
        );

        for (final RestDeviceResolverDeviceState deviceState : groupState.items) {
            // skip if this is a peer-device
            if (peerDevices != null && peerDevices.contains(deviceState.machineId)) {
                continue;
            }

            RestRequestCompletion localCompletion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation operation) {
                    RestWorkerStats deviceStats = operation.getTypedBody(RestWorkerStats.class);
                    // A device with no summary stat is skipped. A null stats body instead fails
                    // the whole rollup.
                    if (deviceStats != null) {
                        Stat summaryHealth = deviceStats.getStat(DeviceHealthStats.HEALTH_DEVICE_SUMMARY);
                        if (summaryHealth != null) {
                            runningTotal.addValue(summaryHealth.value.doubleValue(), summaryHealth.description);
                        }
                        batchSender.completed(operation);
                    } else {
                        batchSender.failed(new IllegalStateException("null device stats"), operation);
                    }
                }

                @Override
                public void failed(Exception ex, RestOperation operation) {
                    batchSender.failed(ex, operation);
                }
            };

            // Each device's stats are read through this server's own port, whatever host its
            // selfLink names.
            final URI statsUri = RestHelper.makeLocalUri(RestHelper.extendUriSafe(deviceState.selfLink, "/stats"), this.getServer().getPort());
            RestOperation getOp = ((RestOperation) request.clone())
                    .setUri(statsUri)
                    .setMethod(RestOperation.RestMethod.GET)
                    .setCompletion(localCompletion);
            batchSender.add(getOp);
        }
        batchSender.start();
    }
}
