/*
 * Runs one AVR proxy task. A POST carries a Base64-encoded thrift request, which is either
 * forwarded to a remote endpoint or decoded and run against a local ReportRunner thrift service.
 * The POST is answered at once with status STARTED, and all real work follows through chained
 * asynchronous callbacks. In the local case the worker sends its final state to the parent task,
 * patches the forwarder link, then unregisters and deletes itself. In the forwarded case a later
 * PATCH delivers the remote result, which is reported to the parent before the worker unregisters.
 */
package com.f5.rest.workers.analytics;

import com.f5.avr.reporter.ReportRunner;
import com.f5.avr.reporter.error.MonpdReporterException;
import com.f5.avr.reporter.request.Request;
import com.f5.avr.reporter.response.ResultSet;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.analytics.AvrProxyTaskItemState.ThriftRequestType;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState.Status;

import java.net.URI;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Worker that runs a single AVR proxy task.
 */
public class AvrProxyTaskWorker extends RestWorker {

    /**
     * The state that later steps read. The callbacks in onPost replace it with the posted state,
     * and onPatch updates three of its fields.
     */
    AvrProxyTaskItemState state = new AvrProxyTaskItemState();

    @Override
    public void onStart(RestServer host) throws Exception {
        // Start finishes through the base helper with the item state class, and the rest of
        // startup happens in onStartCompleted.
        super.completeStart(AvrProxyTaskItemState.class, (URI[]) null);
    }

    @Override
    protected void onStartCompleted(Object loadedState, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        // Previously stored state is not resumed. The worker logs a warning and returns without
        // calling super.onStart.
        if (loadedState != null) {
            getLogger().warning("restart not supported");
            return;
        }

        // The kind is set from this worker's path and the self link is made public before the base
        // start runs.
        super.makeKind(getUri().getPath(), state);
        state.selfLink = super.makePublicUri(getUri());
        super.onStart(getServer());
    }

    @Override
    protected void onPost(RestOperation request) {
        final Request thriftRequest = new Request();
        // This local variable shadows the field. The callbacks below work on it and copy it into
        // the field only when they report.
        final AvrProxyTaskItemState state = request.getTypedBody(AvrProxyTaskItemState.class);
        final String base64ThriftRequest = state.thriftRequest;
        final ThriftRequestType thriftRequestType = state.thriftRequestType;

        // let the parent collection know that this worker is working on the task
        state.status = Status.STARTED;
        // The caller gets STARTED immediately. Every later status change travels by status update
        // or PATCH, never through this response.
        request.setBody(state);
        request.complete();

        // When WellKnownPorts.isBigIqProduct() returns true the task is forwarded. Otherwise it is
        // run here.
        if (WellKnownPorts.isBigIqProduct()) {
            // forward to the proxy
            request.setUri(state.endpoint);
            // forwarder is a public https link built from mgmt, the collection path, the task id
            // and worker, using the traffic interface address and public https port. A PATCH sent
            // to it arrives at onPatch.
            state.forwarder = RestHelper.buildUri("https", WellKnownPorts.getTrafficInterfaceAddress(), WellKnownPorts.getPublicHttpsPort(),
                    new String[] { "mgmt", AvrProxyTaskCollectionWorker.WORKER_URI_PATH, state.id.toString(), "worker" });

            // The forwarding operation is created from the original request, which now points at
            // the endpoint. Its body is the state that includes forwarder, and it is sent with
            // sendPost.
            RestOperation patch = RestOperation.createIdentified(request).setBody(state).setCompletion(new RestRequestCompletion() {

                @Override
                public void failed(Exception ex, RestOperation operation) {
                    state.errorMessage = "Failed to forward to proxy";
                    getLogger().severeFmt("%s :%s", state.errorMessage, RestHelper.throwableStackToString(ex));
                    state.status = Status.FAILED;
                    updateStatus();
                }

                @Override
                public void completed(RestOperation operation) {
                    // A successful forward keeps the status at STARTED. The final status arrives
                    // later through onPatch.
                    state.status = Status.STARTED;
                    updateStatus();
                }

                private void updateStatus() {
                    // The local state is copied into the field before reporting, so a later
                    // onPatch updates the same object.
                    AvrProxyTaskWorker.this.state = state;
                    AvrProxyTaskCollectionWorker.sendUpdateToTCW(AvrProxyTaskWorker.this, AvrProxyTaskWorker.this.state.selfLink, AvrProxyTaskWorker.this.state);
                }

            });
            sendPost(patch);
        } else {
            // The local run is handed to scheduleTaskOnce with a delay of 0 instead of running
            // inline in onPost.
            scheduleTaskOnce(new Runnable() {

                @Override
                public void run() {
                    // The Base64 text is decoded into raw thrift bytes. These are written into a
                    // memory buffer of exactly that size and read back as the Request.
                    byte[] binThriftRequest = DatatypeConverter.parseBase64Binary(base64ThriftRequest);
                    TMemoryBuffer memBuffer = null;
                    TProtocol proto = null;
                    TTransport transport = null;
                    ReportRunner.Client client = null;
                    ResultSet resultSet = null;

                    try {
                        memBuffer = new TMemoryBuffer(binThriftRequest.length);
                        memBuffer.write(binThriftRequest);
                        // Read the request
                        proto = new TBinaryProtocol(memBuffer);
                        thriftRequest.read(proto);
                        // use a non-persistent connection
                        transport = new TSocket("localhost", 9090);
                        // A new socket is opened for this one task and closed in the finally
                        // block, whatever the outcome.
                        transport.open();
                        proto = new TBinaryProtocol(transport);

                        client = new ReportRunner.Client(proto);
                        // Only two request types make a call. Any other value sets FAILED with an
                        // error message and skips the call.
                        switch (thriftRequestType) {
                        case REDUCE_CALL_RUN_REPORT:
                            // create and run a report
                            resultSet = client.runReport(thriftRequest);
                            memBuffer = new TMemoryBuffer(1024);
                            proto = new TBinaryProtocol(memBuffer);
                            resultSet.write(proto);
                            // The backing array of the buffer can be larger than the data written
                            // to it, so only the first length() bytes are copied before Base64
                            // encoding.
                            byte[] bfr = Arrays.copyOf(memBuffer.getArray(), memBuffer.length());

                            state.thriftResponse = DatatypeConverter.printBase64Binary(bfr);
                            break;
                        case REDUCE_CALL_AGGR_LEVEL:
                            // we need only the first item from the list
                            state.thriftResponse = client.getAggrLevelDist(thriftRequest).entrySet().iterator().next().getKey();
                            break;
                        default:
                            state.errorMessage = "Unsupported request type: " + thriftRequestType;
                            getLogger().severeFmt("%s", state.errorMessage);
                            state.status = Status.FAILED;
                            break;
                        }
                        // FINISHED is set only when the switch did not already mark the task
                        // FAILED.
                        if (state.status != Status.FAILED) {
                            state.status = Status.FINISHED;
                        }
                    } catch (MonpdReporterException ex) {
                        // Reporter errors are caught ahead of the general thrift exceptions and
                        // get their own message. Both set FAILED, and both still go on to the
                        // status report below.
                        state.errorMessage = "Failed to run a report";
                        getLogger().severeFmt("%s :%s", state.errorMessage, RestHelper.throwableStackToString(ex));
                        state.status = Status.FAILED;
                    } catch (TException ex) {
                        state.errorMessage = "Failed to open a connection to monpd";
                        getLogger().severeFmt("%s :%s", state.errorMessage, RestHelper.throwableStackToString(ex));
                        state.status = Status.FAILED;
                    } finally {
                        if (transport != null) {
                            transport.close();
                        }
                    }

                    // The field takes the local state first, because the parent link is derived
                    // from its selfLink with /worker removed.
                    AvrProxyTaskWorker.this.state = state;
                    // send the status to the parent task
                    URI parentTaskUri = AvrProxyTaskWorker.this.makeLocalUri(AvrProxyTaskWorker.this.state.selfLink.toString().replace("/worker", ""));
                    // The steps run in a strict order: status update, then forwarder PATCH, then
                    // unregister and self-delete. A failure at any step marks FAILED but still
                    // moves on to the next step.
                    TaskCollectionWorker.sendStatusUpdate(parentTaskUri, AvrProxyTaskWorker.this.state, new RestRequestCompletion() {

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            AvrProxyTaskWorker.this.state.errorMessage = "Failed to update the status";
                            getLogger().severeFmt("%s :%s", AvrProxyTaskWorker.this.state.errorMessage, RestHelper.throwableStackToString(ex));
                            AvrProxyTaskWorker.this.state.status = Status.FAILED;
                            patchForwarder();
                        }

                        @Override
                        public void completed(RestOperation operation) {
                            patchForwarder();
                        }

                        private void patchForwarder() {
                            // patch the forwarder
                            RestOperation patch = RestOperation.createIdentified().setUri(state.forwarder).setBody(state).setCompletion(new RestRequestCompletion() {

                                @Override
                                public void failed(Exception ex, RestOperation operation) {
                                    state.errorMessage = "Failed to patch back";
                                    getLogger().severeFmt("%s :%s", state.errorMessage, RestHelper.throwableStackToString(ex));
                                    state.status = Status.FAILED;
                                    done();
                                }

                                @Override
                                public void completed(RestOperation operation) {
                                    done();
                                }

                                // The worker unregisters first so no further PATCH reaches it,
                                // then sends a DELETE to its own local link. A failed delete only
                                // records and logs an error.
                                private void done() {
                                    // stop receiving patches
                                    AvrProxyTaskWorker.this.getServer().unRegisterWorker(AvrProxyTaskWorker.this);
                                    // send self delete
                                    RestOperation selfDelete = RestOperation.create()
                                            .setUri(AvrProxyTaskWorker.this.makeLocalUri(AvrProxyTaskWorker.this.state.selfLink)).setBody(state)
                                            .setCompletion(new RestRequestCompletion() {

                                                @Override
                                                public void failed(Exception ex, RestOperation operation) {
                                                    state.errorMessage = "Failed to delete myself";
                                                    getLogger().severeFmt("%s :%s", state.errorMessage, RestHelper.throwableStackToString(ex));
                                                }

                                                @Override
                                                public void completed(RestOperation operation) {
                                                }

                                            });
                                    AvrProxyTaskWorker.this.sendDelete(selfDelete);
                                }

                            });
                            AvrProxyTaskWorker.this.sendPatch(patch);
                        }

                    });
                }

            }, 0);
        }
    }

    @Override
    protected void onPatch(RestOperation patch) {
        // For a forwarded task, a PATCH carries the remote result. Only status, errorMessage and
        // thriftResponse are copied from it.
        AvrProxyTaskItemState body = patch.getTypedBody(AvrProxyTaskItemState.class);

        // update the state
        state.status = body.status;
        state.errorMessage = body.errorMessage;
        state.thriftResponse = body.thriftResponse;

        // The PATCH is acknowledged before the parent is updated and the worker unregisters. The
        // parent receives the patch body itself, with its selfLink replaced by the parent link.
        patch.complete();

        // send the parent task an update
        AvrProxyTaskCollectionWorker.sendUpdateToTCW(this, state.selfLink, body);

        // once done, unregister itself from the host
        getServer().unRegisterWorker(this);
    }
}
