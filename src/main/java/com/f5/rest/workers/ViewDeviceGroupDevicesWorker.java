/*
 * Serves a read-only view of the devices that belong to one named virtual device group. GET and
 * query requests follow the same two-step asynchronous path. getGroupStateAndRunQuery fetches the
 * group's state from the local resolver. queryDevicesAndCompleteRequest then queries the devices
 * collection of the group's parent with a combined filter and copies that response body back to
 * the caller. A failure at either step fails the original request with the underlying exception.
 * Only the group name is kept, so every request reads the group state again.
 */
package com.f5.rest.workers;

import com.f5.rest.common.ODataFilterBuilder;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

import java.net.URI;
import java.util.Map;

public class ViewDeviceGroupDevicesWorker extends RestWorker {

    /**
     * The name of the virtual group pointed to by this worker.
     */
    private String virtualGroupName;

    /**
     * Creates a ViewDeviceGroupDevicesWorker for the virtual group identified by the given name.
     * This worker is replicated.
     * <p>
     * @param groupName the name of the virtual group
     */
    public ViewDeviceGroupDevicesWorker(String groupName) {
        // Creates the logger that the warnings about dropped reference parameters later use.
        createLogger();

        this.virtualGroupName = groupName;
    }

    @Override
    public void onStart(RestServer host) throws Exception {
        super.onStart(host);
        super.setReplicated(true);
    }

    @Override
    public void onGet(RestOperation get) {
        // GET and query are handled identically, so a plain GET is also limited to this group's
        // devices.
        getGroupStateAndRunQuery(get);
    }

    @Override
    protected void onQuery(RestOperation query) {
        getGroupStateAndRunQuery(query);
    }

    // implementation method for onGet and onQuery: queries the devices of the parent group,
    // combining the group's device filter with the request's $filter
    private void queryDevicesAndCompleteRequest(DeviceGroupState virtualGroupState, final RestOperation originalRequest) {
        // start with the group's own device filter, if it has a non-blank one
        String deviceFilter = null;
        // A null, empty or whitespace-only group filter counts as absent. For example, a value of
        // two spaces never reaches the query.
        if (virtualGroupState.deviceFilter != null && virtualGroupState.deviceFilter.trim().length() != 0) {
            deviceFilter = virtualGroupState.deviceFilter;
        }

        // then, take the following out of the request parameters:
        //      inflate = whether the devices should be returned inflated (true/false, default true)
        //      $filter = the request's own filter, combined with the group's filter
        //      reference* = unsupported reference queries, dropped with a warning
        boolean inflate = true;
        // Keys are removed from this map as they are consumed, so any other parameters are left in
        // it untouched.
        Map<String, String> additionalQueryParams = originalRequest.getParameters();

        if (additionalQueryParams != null) {
            // use "inflate" if the user has specified it, otherwise keep the default
            if (additionalQueryParams.containsKey("inflate")) {
                String inflate_str = additionalQueryParams.get("inflate");
                additionalQueryParams.remove("inflate");
                // Any value other than true, in any letter case, turns inflation off. For example,
                // inflate=TRUE keeps it on and inflate=yes turns it off.
                inflate = inflate_str.equalsIgnoreCase("true");
            }

            // handle the $filter
            if (additionalQueryParams.containsKey("$filter")) {
                String taskFilter = additionalQueryParams.get("$filter");
                additionalQueryParams.remove("$filter");

                // With no usable group filter, the request's filter is used on its own.
                if (deviceFilter == null) {
                    deviceFilter = taskFilter;
                } else {
                    // AND both filters, each one in parentheses to keep its own grouping
                    ODataFilterBuilder builder = ODataFilterBuilder.create().lparen().field(deviceFilter).rparen().and().lparen().field(taskFilter).rparen();
                    // With a group filter A and a request filter B, the result has the form (A)
                    // and (B). An or inside either filter therefore cannot change the meaning of
                    // the other.
                    deviceFilter = builder.build();
                }
            }

            // reference queries cannot be applied here: log and remove them
            final String incompatibleQueryFormat = "Attempt to apply incompatible query: %s";
            // Each of the four reference parameters is checked separately. Each one that is
            // present logs the same warning, naming itself, and is removed.
            if (additionalQueryParams.containsKey("referenceMethod")) {
                getLogger().warningFmt(incompatibleQueryFormat, "referenceMethod");
                additionalQueryParams.remove("referenceMethod");
            }
            if (additionalQueryParams.containsKey("referenceLink")) {
                getLogger().warningFmt(incompatibleQueryFormat, "referenceLink");
                additionalQueryParams.remove("referenceLink");
            }
            if (additionalQueryParams.containsKey("referenceDepth")) {
                getLogger().warningFmt(incompatibleQueryFormat, "referenceDepth");
                additionalQueryParams.remove("referenceDepth");
            }
            if (additionalQueryParams.containsKey("referenceKind")) {
                getLogger().warningFmt(incompatibleQueryFormat, "referenceKind");
                additionalQueryParams.remove("referenceKind");
            }
        }

        // Create a RestRequestCompletion that sets the query response with the result of the request
        final RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation unused) {
                originalRequest.fail(ex);
            }

            @Override
            public void completed(RestOperation operation) {
                // The devices response is passed back as its raw body string, without parsing it
                // again.
                originalRequest.setBody(operation.getBodyAsString());
                originalRequest.complete();
            }
        };

        // the devices collection of the parent group
        URI deviceCollectionUri = RestHelper.extendUriSafe(virtualGroupState.parentGroupReference.link, DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX);
        // now the URI must be transformed into a query -- filter it based upon deviceFilter
        URI localDeviceUri;
        // The devices are looked up under the parent group's link extended by DEVICES_URI_SUFFIX,
        // not under this virtual group. inflate is always sent, and it is true unless the request
        // overrode it.
        if (deviceFilter != null) {
            localDeviceUri = RestHelper.buildUriWithQuerySafe(deviceCollectionUri, "$filter", deviceFilter, "inflate", Boolean.toString(inflate));
        } else {
            // no filter given: match all devices by uuid
            ODataFilterBuilder builder = ODataFilterBuilder.create().field("uuid").eq("*");
            // With no filter from either source, a uuid filter against * is sent, so the query
            // still carries a $filter parameter.
            localDeviceUri = RestHelper.buildUriWithQuerySafe(deviceCollectionUri, "$filter", builder.build(), "inflate", Boolean.toString(inflate));
        }

        // launch the GET operation to query the device group
        RestOperation deviceGroupRequest = (RestOperation) originalRequest.clone();
        // The outgoing GET is a clone of the caller's operation, pointed at the device query and
        // at the completion above. The reply therefore goes through that completion before the
        // caller is answered.
        deviceGroupRequest.setUri(localDeviceUri).setCompletion(completion);
        sendGet(deviceGroupRequest);
    }

    // implementation method for onGet and onQuery: gets the current state of the
    // virtual group from the resolver, then queries its devices
    private void getGroupStateAndRunQuery(final RestOperation request) {
        // local URI of the virtual group at the resolver
        String localUriPath = RestHelper.buildUriPath("shared/resolver/device-groups", this.virtualGroupName);
        URI virtualGroup = URI.create(localUriPath);
        // The resolver path is combined with the port this server listens on, so the group lookup
        // is a local request.
        URI localUri = RestHelper.makeLocalUri(virtualGroup, getServer().getPort());

        // get the device group state
        RestOperation getDeviceGroups = RestOperation.create().setUri(localUri).setCompletion(
                new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        // found the device group, so query the devices
                        DeviceGroupState virtualGroupState = operation.getTypedBody(DeviceGroupState.class);
                        // The typed body is passed straight on. Its parentGroupReference must be
                        // set, because the device query URI is built from its link.
                        queryDevicesAndCompleteRequest(virtualGroupState, request);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation unused) {
                        // could not get the device group, so fail
                        request.fail(ex);
                    }
                });
        sendGet(getDeviceGroups);
    }
}
