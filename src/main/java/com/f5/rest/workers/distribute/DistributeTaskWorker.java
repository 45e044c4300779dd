/*
 * Runs one distribution task as a state machine that drives itself. A POST supplies the task
 * state, and each asynchronous step reports its outcome by PATCHing this worker with a new stage;
 * onPatch stores that stage and calls processNextStep to start the next step. The normal path
 * fetches a difference result, splits it per kind into added, changed and deleted items plus a
 * list of files, resolves the target device address, uploads the files, transforms added and
 * changed items, opens a transaction, batches POST, PUT and DELETE commands into it, commits it
 * and saves the configuration. Reaching COMPLETED or FAILED pushes the task state to
 * statusUpdateUri and unregisters the worker. When isTmosPlatform() is false, device calls go to
 * this server over http on localhost instead of to targetDeviceIp.
 */
package com.f5.rest.workers.distribute;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestFileSender;
import com.f5.rest.common.RestFileTransferInformation;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestMultiRequestSender;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.icrd.IcrdConstants;
import com.f5.rest.icrd.SaveSysConfigState;
import com.f5.rest.icrd.TransactionState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.difference.DifferenceResultState;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;
import com.f5.rest.workers.transform.TransformState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one task: the POSTed state, the collected items, the resolved device address
 * and the transaction id all live in instance fields shared by the step methods and their
 * callbacks.
 */
public class DistributeTaskWorker extends RestWorker
{
    /**
     * Replaced wholesale by onPost and onPut, while onPatch merges stage, errorMessage and status
     * into it. A default instance exists so onStartCompleted can register the kind and store
     * selfLink before any POST arrives.
     */
    DistributeTaskItemState state = new DistributeTaskItemState();
    /**
     * Set to true by the first command the transaction accepts. sendIcrdTransactionCommit reads it
     * to choose between committing with PATCH and discarding an empty transaction with DELETE.
     */
    private Boolean cmdsPostedToTx = false;
    /**
     * Filled by fetchSourceData from the file attributes of added and changed items whose kind
     * needs an upload. Duplicates are kept, so a path named by two items is uploaded twice.
     * Whether it is empty decides if GET_DEVICE_IP_COMPLETE uploads files first.
     */
    private final List<String> listOfFiles = new ArrayList<>();

    /**
     * Per-item data carried across steps: sourceJson is set when the difference result is split,
     * transformJson is set by the transform step and becomes the command body, and
     * transformPostFix is the item's full path with "/" replaced by "~", appended to the target
     * URI for PUT and DELETE. For added items transformPostFix stays null, because POST targets
     * the collection path.
     */
    public class DistributeMapData {
        public String sourceJson;
        public String transformJson;
        String transformPostFix;
    }

    //key is type/kind(folder, vs, virtual address)
    public Map<String, List<DistributeMapData>> itemsAdded =  new HashMap<>();
    /**
     * Like itemsAdded, keyed by kind. fetchSourceData puts an entry for every kind in the
     * difference result, even when its list is empty.
     */
    public Map<String, List<DistributeMapData>> itemsDeleted = new HashMap<>();
    /**
     * Holds changed items; each one needs a transformPostFix so its PUT can address the existing
     * object.
     */
    public Map<String, List<DistributeMapData>> itemsModified = new HashMap<>();

    /**
     * Set only by getTargetDeviceIp from the resolver's address field. It must be set before any
     * upload or transaction step, because those use it as the host of every remote URI.
     */
    public String targetDeviceIp;
    /**
     * Decimal string of the transId returned when the transaction is created. It is the last path
     * segment of the commit URI and, on TMOS, the coordination id of every command.
     */
    public String icrdTxId;

    /**
     * Set in onPost from state.selfLink; it stays null until a POST starts the task, and finish
     * relies on it.
     */
    private URI statusUpdateUri;

    /**
     * Sends the task state through DistributeTaskCollectionWorker.sendStatusUpdate. The worker is
     * unregistered only when delivery completes and unRegisterWorker is true; if delivery fails
     * the worker stays registered and the error is only logged.
     */
    protected void updateTaskStatus(DistributeTaskItemState taskState, final boolean unRegisterWorker) {
        RestRequestCompletion statusCompletion = new RestRequestCompletion()
        {
            @Override
            public void completed(RestOperation taskOp)
            {
                if (unRegisterWorker) {
                    getServer().unRegisterWorker(DistributeTaskWorker.this);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation taskOp)
            {
                getLogger().severeFmt("Failed to update status of the deployment task. Stack %s",
                        RestHelper.throwableStackToString(ex));
            }
        };

        DistributeTaskCollectionWorker.sendStatusUpdate(statusUpdateUri, taskState, statusCompletion);
    }

    /**
     * Each branch starts one asynchronous step whose callbacks end in sendSelfPatch, which comes
     * back through onPatch and calls here again with the new stage. The case order differs from
     * run order, which is NEW, SOURCE_FETCH_COMPLETE, GET_DEVICE_IP_COMPLETE,
     * FILE_UPLOAD_COMPLETE, TRANSFORM_SOURCE_COMPLETE, CREATE_TX_COMPLETE,
     * ADD_CMDS_TO_TX_COMPLETE, COMMIT_TX_COMPLETE.
     */
    private void processNextStep() {
        switch (state.stage) {
            case NEW:
                fetchSourceData(state);
                break;
            case SOURCE_FETCH_COMPLETE:
                getTargetDeviceIp();
                break;
            case TRANSFORM_SOURCE_COMPLETE:
                createIcrdTransaction();
                break;
            case GET_DEVICE_IP_COMPLETE:
                // With no files, the transform starts at once and there is no FILE_UPLOAD_COMPLETE
                // round trip.
                if (listOfFiles.isEmpty()) {
                    transformSourceData();
                } else {
                    //upload all files
                    //This is required before transform
                    uploadFilesToDevice(0, listOfFiles);
                }
                break;
            case FILE_UPLOAD_COMPLETE:
                transformSourceData();
                break;
            case CREATE_TX_COMPLETE:
                addCommandsToIcrdTransaction();
                break;
            case ADD_CMDS_TO_TX_COMPLETE:
                sendIcrdTransactionCommit();
                break;
            case COMMIT_TX_COMPLETE:
                saveModifiedConfig();
                break;
            // Every failure stage collapses into one FAILED patch. onPatch turns that into the
            // FAILED status and calls finish, so processNextStep is not entered again.
            case SOURCE_FETCH_FAILED:
            case TRANSFORM_SOURCE_FAILED:
            case GET_DEVICE_IP_FAILED:
            case FILE_UPLOAD_FAILED:
            case CREATE_TX_FAILED:
            case ADD_CMDS_TO_TX_FAILED:
            case COMMIT_TX_FAILED:
            case SAVE_SYS_FAILED:
                // Passing state.errorMessage on keeps the failing step's message in the final task
                // status.
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.FAILED, state.errorMessage);
                break;
            // Does nothing here because onPatch handles COMPLETED itself by setting FINISHED and
            // calling finish.
            case COMPLETED:
            default:
                break;
        }
    }

    /**
     * Pushes the final state and asks for the worker to be unregistered once the push succeeds.
     */
    private void finish() {
        updateTaskStatus(state, true);
    }

    /**
     * Builds the URI from the link's scheme, targetDeviceIp, and the link's path and fragment. The
     * link's own host, port and query are not passed on.
     */
    private URI replaceIp(RestReference restRef) {
        URI modifiedUri = RestHelper.buildUri(restRef.link.getScheme(), targetDeviceIp, new String[]{restRef.link.getPath(), restRef.link.getFragment()});
        return modifiedUri;
    }
    /**
     * Uploads files one at a time: each completion calls this again with index + 1, and the call
     * where index equals the list size reports FILE_UPLOAD_COMPLETE. With two files the calls run
     * with index 0, 1 and 2. The first failure reports FILE_UPLOAD_FAILED and ends the chain, so
     * later files are not sent.
     */
    private void uploadFilesToDevice(final int index, final List<String> fileList) {
        if (index >= fileList.size()) {
            sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.FILE_UPLOAD_COMPLETE, null);
            return;
        }
        final String file = fileList.get(index);
        // Only the base name is used in the upload path, so "/a/x.crt" and "/b/x.crt" both go to
        // the same ".../x.crt" target.
        String fileName = new File(file).getName();
        // Uploads always go over https to targetDeviceIp, even when isTmosPlatform() is false.
        URI fileTransferWorkerRemoteUri = RestHelper.buildUri(
                "https",
                targetDeviceIp, new String[]{"mgmt", WellKnownPorts.FILE_TRANSFER_UPLOADS_WORKER_URI_PATH,
                        fileName});
        CompletionHandler<RestFileTransferInformation> uploadCompletion =
                new CompletionHandler<RestFileTransferInformation>() {
                    @Override
                    public void failed(Exception ex, RestFileTransferInformation arg) {
                        getLogger().severeFmt("Failed to upload file %s. Stack %s",
                                file,
                                RestHelper.throwableStackToString(ex));
                        sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.FILE_UPLOAD_FAILED,
                                "Failed to upload file. Stack: " + RestHelper.throwableStackToString(ex));
                    }

                    @Override
                    public void completed(RestFileTransferInformation arg) {
                        uploadFilesToDevice(index+1, fileList);
                    }
                };
        // The URI and POST method serve as a template; RestFileSender.create receives the local
        // path and this template.
        RestOperation postTemplate = RestOperation.createIdentified().
                setUri(fileTransferWorkerRemoteUri).setMethod(RestOperation.RestMethod.POST);
        RestFileSender uploader = RestFileSender.create(file, postTemplate).setFinalCompletion(uploadCompletion);
        uploader.start();
    }

    /**
     * Reads the device resolver entry named by state.deviceReference from this server and keeps
     * its address as targetDeviceIp. This step follows the source fetch, and every later remote
     * URI depends on it.
     */
    void getTargetDeviceIp() {
        RestRequestCompletion deviceRefCompletion =
                new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation restOp) {
                        RestDeviceResolverDeviceState deviceState = restOp.getTypedBody(RestDeviceResolverDeviceState.class);
                        targetDeviceIp = deviceState.address;
                        sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.GET_DEVICE_IP_COMPLETE, null);
                    }

                    @Override
                    public void failed(Exception e, RestOperation restOp) {
                        // Logged at fine level only; the failure still reaches the task through
                        // GET_DEVICE_IP_FAILED.
                        getLogger().fineFmt("Failed to get device ip for device %s . Stack %s",
                                state.deviceReference.link.toString(),
                                RestHelper.throwableStackToString(e));
                        sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.GET_DEVICE_IP_FAILED,
                                "Failed to get device ip for device. Stack " + RestHelper.throwableStackToString(e));
                    }
                };
        RestOperation getDeviceAddress = RestOperation.create().setMethod(RestOperation.RestMethod.GET)
                .setCompletion(deviceRefCompletion)
                .setUri(RestHelper.makeLocalUri(state.deviceReference.link, null));
        RestRequestSender.sendGet(getDeviceAddress);
    }

    /**
     * Final step after a commit: posts a SaveSysConfigState with command "save". Success is the
     * only path to COMPLETED; failure reports SAVE_SYS_FAILED.
     */
    private void saveModifiedConfig() {
        //save sys config
        RestRequestCompletion saveSysCmd = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOp) {
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.COMPLETED, null);
            }

            @Override
            public void failed(Exception e, RestOperation restOp) {
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.SAVE_SYS_FAILED,
                        "Failed to save configuration on device. Stack " + RestHelper.throwableStackToString(e));
            }
        };
        SaveSysConfigState command = new SaveSysConfigState();
        command.command = "save";
        URI modifiedURI;
        // The two branches differ only in target. One is this server's own port over http; the
        // other is targetDeviceIp over https under "mgmt" with basic authorization.
        if (!WellKnownPorts.isTmosPlatform()) {
            modifiedURI = RestHelper.buildUri(
                    "http",
                    "localhost", getServer().getPort(), new String[]{
                            IcrdConstants.CONFIG_SAVE_URI_PATH
                    });
            RestOperation postCmd = RestOperation.createIdentified().setCompletion(saveSysCmd).setBody(command).setUri(modifiedURI);
            RestRequestSender.sendPost(postCmd);
        } else {
            modifiedURI = RestHelper.buildUri(
                    "https",
                    targetDeviceIp, new String[]{"mgmt",
                            IcrdConstants.CONFIG_SAVE_URI_PATH
                    });
            RestOperation postCmd = RestOperation.createIdentified().setCompletion(saveSysCmd).setBody(command).setUri(modifiedURI).setBasicAuthorization("admin");
            RestRequestSender.sendPost(postCmd);
        }
    }
    /**
     * When commands were added, sends a PATCH that moves the transaction to VALIDATING; otherwise
     * deletes the empty transaction. Either branch reports COMMIT_TX_COMPLETE on success, so
     * saveModifiedConfig still runs when nothing changed.
     */
    private void sendIcrdTransactionCommit() {
        RestRequestCompletion txCommitCmd = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOp) {
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.COMMIT_TX_COMPLETE, null);
            }

            @Override
            public void failed(Exception e, RestOperation restOp) {
                // When nothing was posted the request was the DELETE, so its failure still counts
                // as COMMIT_TX_COMPLETE with the message "No change detected to commit to device".
                if (cmdsPostedToTx) {
                    getLogger().severeFmt("Failed to commit transaction. Stack %s",
                            RestHelper.throwableStackToString(e));
                    sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.COMMIT_TX_FAILED,
                            "Failed to commit transaction. Stack " + RestHelper.throwableStackToString(e));
                } else {
                    sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.COMMIT_TX_COMPLETE,
                            "No change detected to commit to device");
                }
            }
        };
        TransactionState txObj = new TransactionState();
        // The PATCH body carries only this state change; the transaction is named by icrdTxId in
        // the URI path.
        txObj.state = TransactionState.State.VALIDATING;

        URI modifiedURI;
        if (!WellKnownPorts.isTmosPlatform()) {
            modifiedURI = RestHelper.buildUri(
                    "http",
                    "localhost", getServer().getPort(), new String[]{
                            IcrdConstants.TRANSACTION_URI_PATH, icrdTxId
                    });
            RestOperation completionCmdToTx = RestOperation.createIdentified().setCompletion(txCommitCmd).setUri(modifiedURI);
            if (cmdsPostedToTx) {
                completionCmdToTx.setBody(txObj);
                RestRequestSender.sendPatch(completionCmdToTx);
            } else {
                RestRequestSender.sendDelete(completionCmdToTx);
            }
        } else {
            modifiedURI = RestHelper.buildUri(
                    "https",
                    targetDeviceIp, new String[]{"mgmt",
                            IcrdConstants.TRANSACTION_URI_PATH, icrdTxId
                    });
            // Unlike the local branch, the remote request also carries icrdTxId as its
            // coordination id.
            RestOperation completionCmdToTx = RestOperation.createIdentified().setCompletion(txCommitCmd).setCoordinationId(icrdTxId).setUri(modifiedURI);
            if (cmdsPostedToTx) {
                completionCmdToTx.setBody(txObj);
                RestRequestSender.sendPatch(completionCmdToTx);
            } else {
                RestRequestSender.sendDelete(completionCmdToTx);
            }
        }

    }

    /**
     * Builds one RestMultiRequestSender batch holding every add, modify and delete command. Each
     * request's own completion forwards to the batch, and the batch's completion reports
     * ADD_CMDS_TO_TX_COMPLETE. Every kind key in the three maps must have an entry in
     * state.distributeMetadata, because its targetReference is read without a null check. Each
     * DistributeMapData must already hold transformJson from transformSourceData.
     */
    private void addCommandsToIcrdTransaction() {
        //batch add commands
        CompletionHandler<Void> batchCmdAddCompletion = new CompletionHandler<Void>() {
            @Override
            public void failed(Exception ex, Void Operation) {
                getLogger().severeFmt("Failed batch additon of commands to the transaction. Stack %s",
                        RestHelper.throwableStackToString(ex));
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.COMMIT_TX_FAILED,
                        "Failed batch additon of commands to the transaction. Stack " + RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(Void operation) {
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.ADD_CMDS_TO_TX_COMPLETE, null);
            }
        };
        // The sender is created before the loops so every per-request callback can close over it;
        // requests are only queued until start() below.
        final RestMultiRequestSender batchCmdAdd = RestMultiRequestSender.create(batchCmdAddCompletion, getLogger());


        //Bunch of POST
        for(Map.Entry<String, List<DistributeMapData> > entry : itemsAdded.entrySet()) {
            List<DistributeMapData> listData = entry.getValue();
            String kind = entry.getKey();
            // Added items are posted to the kind's collection path, with no item postfix.
            RestReference restReference = this.state.distributeMetadata.get(kind).targetReference;
            URI modifiedURI = replaceIp(restReference);
            // Only the path survives; scheme, host and port become http, localhost and this
            // server's port.
            if (!WellKnownPorts.isTmosPlatform()) {
                URI tempModifiedURI = RestHelper.buildUri(
                        "http",
                        "localhost", getServer().getPort(), new String[]{
                                modifiedURI.getPath()
                        });
                modifiedURI = tempModifiedURI;
            }
            for (final DistributeMapData data : listData) {
                RestRequestCompletion txAddCmd = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation restOp) {
                        // Any single accepted command is enough to make the later commit use PATCH
                        // instead of DELETE.
                        cmdsPostedToTx = true; //Some command got posted to transaction
                        batchCmdAdd.completed(restOp);
                    }

                    @Override
                    public void failed(Exception e, RestOperation restOp) {
                        getLogger().severeFmt("Failed to add cmd to transaction uri %s. Stack %s ",
                                restOp.getUri().toString(),
                                RestHelper.throwableStackToString(e));
                        batchCmdAdd.failed(e, restOp);
                    }
                };

                // Both branches post the transformed JSON; only the TMOS branch tags it with the
                // transaction's coordination id.
                if (!WellKnownPorts.isTmosPlatform()) {
                    RestOperation postCmdToTx = RestOperation.createIdentified().setCompletion(txAddCmd).setBody(data.transformJson).setMethod(
                            RestOperation.RestMethod.POST).setUri(modifiedURI);
                    batchCmdAdd.add(postCmdToTx);
                } else {
                    getLogger().severeFmt("Adding ADD command to transaction [ %s ]", data.transformJson);
                    RestOperation postCmdToTx = RestOperation.createIdentified().setCompletion(txAddCmd).setBody(data.transformJson).setCoordinationId(icrdTxId).setMethod(
                            RestOperation.RestMethod.POST).setUri(modifiedURI);
                    batchCmdAdd.add(postCmdToTx);
                }
            }
        }

        //Bunch of PUT
        for(Map.Entry<String, List<DistributeMapData> > entry : itemsModified.entrySet()) {
            List<DistributeMapData> listData = entry.getValue();
            String kind = entry.getKey();
            RestReference restReference = this.state.distributeMetadata.get(kind).targetReference;

            for (final DistributeMapData data : listData) {
                // The URI is rebuilt for each item because extendUriSafe below appends that item's
                // own postfix.
                URI ipReplacedURI = replaceIp(restReference);
                if (!WellKnownPorts.isTmosPlatform()) {
                    ipReplacedURI = RestHelper.buildUri(
                            "http",
                            "localhost", getServer().getPort(), new String[]{
                                    ipReplacedURI.getPath()
                            });
                }
                // Appends the item's "~"-joined path. For example, a full path "/Common/pool1"
                // becomes "~Common~pool1", which is appended to the kind's target path.
                URI modifiedURI = RestHelper.extendUriSafe(ipReplacedURI, data.transformPostFix);

                RestRequestCompletion txAddCmd = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation restOp) {
                        cmdsPostedToTx = true; //Some command got posted to transaction
                        batchCmdAdd.completed(restOp);
                    }

                    @Override
                    public void failed(Exception e, RestOperation restOp) {
                        getLogger().severeFmt("Failed to add modified cmd to transaction. Stack %s",
                                RestHelper.throwableStackToString(e));
                        batchCmdAdd.failed(e, restOp);
                    }
                };
                // A PUT replaces the existing object at its own path with the transformed JSON.
                if (!WellKnownPorts.isTmosPlatform()) {
                    RestOperation putCmdToTx = RestOperation.createIdentified().setCompletion(txAddCmd).setBody(data.transformJson).setMethod(
                            RestOperation.RestMethod.PUT).setUri(modifiedURI);
                    batchCmdAdd.add(putCmdToTx);
                } else {
                    getLogger().severeFmt("Adding MODIFY command to transaction [ %s ]",
                            data.transformJson);
                    RestOperation putCmdToTx = RestOperation.createIdentified().setCompletion(txAddCmd).setBody(data.transformJson).setCoordinationId(icrdTxId).setMethod(
                            RestOperation.RestMethod.PUT).setUri(modifiedURI);
                    batchCmdAdd.add(putCmdToTx);
                }
            }
        }

        //Bunch of DELETE

        for(Map.Entry<String, List<DistributeMapData> > entry : this.itemsDeleted.entrySet()) {
            List<DistributeMapData> listData = entry.getValue();
            String kind = entry.getKey();
            RestReference restReference = this.state.distributeMetadata.get(kind).targetReference;
            for (final DistributeMapData data : listData) {
                // Built from the link's scheme and path only, so unlike replaceIp the link's
                // fragment is not kept.
                URI iControlRestCompatibleURI = RestHelper.buildUri(restReference.link.getScheme(), targetDeviceIp,
                        new String[]{restReference.link.getPath()});
                if (!WellKnownPorts.isTmosPlatform()) {
                    iControlRestCompatibleURI = RestHelper.buildUri(
                            "http",
                            "localhost", getServer().getPort(), new String[]{
                                    restReference.link.getPath()
                            });
                }
                URI modifiedURI = RestHelper.extendUriSafe(iControlRestCompatibleURI, data.transformPostFix);

                RestRequestCompletion txAddCmd = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation restOp) {
                        cmdsPostedToTx = true; //Some command got posted to transaction
                        batchCmdAdd.completed(restOp);
                    }

                    @Override
                    public void failed(Exception e, RestOperation restOp) {
                        getLogger().severeFmt("Failed to add delete cmd to transaction. Stack %s",
                                RestHelper.throwableStackToString(e));
                        batchCmdAdd.failed(e, restOp);
                    }
                };
                // Deletes address the object purely by path, so they carry no body and need no
                // transformJson.
                if (!WellKnownPorts.isTmosPlatform()) {
                    RestOperation deleteCmdToTx = RestOperation.createIdentified().setCompletion(txAddCmd).setMethod(
                            RestOperation.RestMethod.DELETE).setUri(modifiedURI);
                    batchCmdAdd.add(deleteCmdToTx);
                } else {
                    RestOperation deleteCmdToTx = RestOperation.createIdentified().setCompletion(txAddCmd).setCoordinationId(icrdTxId).setMethod(
                            RestOperation.RestMethod.DELETE).setUri(modifiedURI);
                    batchCmdAdd.add(deleteCmdToTx);
                }

            }
        }
        // The batch starts only after every command is queued.
        batchCmdAdd.start();
    }

    /**
     * Opens a transaction by POSTing an empty TransactionState, locally or to the device under
     * "mgmt". The returned transId becomes icrdTxId for the command and commit steps.
     */
    private void createIcrdTransaction() {
        RestRequestCompletion txComplete = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOp) {
                TransactionState icrdTransactionResponse = restOp.getTypedBody(TransactionState.class);
                // transId is numeric, so this gives its plain decimal text for use as a URI
                // segment and coordination id.
                icrdTxId = Long.toString(icrdTransactionResponse.transId);
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.CREATE_TX_COMPLETE, null);
            }

            @Override
            public void failed(Exception e, RestOperation restOp) {
                getLogger().severeFmt("Failed to create transaction Uri [%s]. Stack %s",
                        restOp.getUri().toString(),
                        RestHelper.throwableStackToString(e));
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.CREATE_TX_FAILED,
                        "Failed to create transaction. Stack " + RestHelper.throwableStackToString(e));
            }
        };
        TransactionState txObj = new TransactionState();
        RestOperation getTxId;
        if (!WellKnownPorts.isTmosPlatform()) {
            getTxId = RestOperation.createIdentified().setCompletion(txComplete).setBody(txObj).setUri(
                    RestHelper.buildUri("http",
                            "localhost", getServer().getPort(), new String[]{
                                    IcrdConstants.TRANSACTION_URI_PATH
                            }));
        } else {
            getTxId = RestOperation.createIdentified().setCompletion(txComplete).setBody(txObj).setUri(
                    RestHelper.buildUri("https",
                            targetDeviceIp, new String[]{"mgmt",
                                    IcrdConstants.TRANSACTION_URI_PATH
                            }));
        }
        RestRequestSender.sendPost(getTxId);
    }

    /**
     * Sends one POST per added or changed item to its kind's transformReference and stores each
     * response body as that item's transformJson, which addCommandsToIcrdTransaction later uses as
     * the command body. Any single failure fails the whole batch, reported as
     * TRANSFORM_SOURCE_FAILED.
     */
    private void transformSourceData() {
        //batch transform REST requests
        final RestMultiRequestSender batchTransform = RestMultiRequestSender.create(new CompletionHandler<Void>() {
            @Override
            public void failed(Exception ex, Void Operation) {
                getLogger().severeFmt("Failed batch transform of source data for pushing to device. Stack %s",
                        RestHelper.throwableStackToString(ex));
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.TRANSFORM_SOURCE_FAILED,
                        "Failed batch transform of source data for pushing to device. Stack " +
                        RestHelper.throwableStackToString(ex));

            }

            @Override
            public void completed(Void operation) {
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.TRANSFORM_SOURCE_COMPLETE, null);
            }
        }, getLogger());

        //Bunch of ADD commands
        for(Map.Entry<String, List<DistributeMapData> > entry : this.itemsAdded.entrySet()) {
            List<DistributeMapData> listData = entry.getValue();
            String kind = entry.getKey();
            RestReference restReference = this.state.distributeMetadata.get(kind).transformReference;
            for (final DistributeMapData data : listData) {
                RestRequestCompletion addTransCompletion = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation restOp) {
                        // Only responses for added items are checked as JSON before being
                        // accepted; responses for changed items below are stored as they arrive.
                        data.transformJson = restOp.getBodyAsString();
                        try {
                            JsonParser parser = new JsonParser();
                            // The parse result is discarded; only a thrown exception matters. In
                            // Gson, JsonSyntaxException is a subclass of JsonParseException, so it
                            // has to be caught first.
                            parser.parse(data.transformJson);
                        }
                        catch (JsonSyntaxException ex) {
                            getLogger().severeFmt("JSON Syntax error %s" , data.transformJson);
                            // Returning here keeps the batch from also being told the request
                            // completed.
                            batchTransform.failed(ex, restOp);
                            return;
                        }
                        catch (JsonParseException ex) {
                            getLogger().severeFmt("JSON parse error %s" , data.transformJson);
                            batchTransform.failed(ex, restOp);
                            return;
                        }
                        catch (Exception ex) {
                            getLogger().severeFmt("Unknown error during validating transformed Json %s" , data.transformJson);
                            batchTransform.failed(ex, restOp);
                            return;
                        }
                        batchTransform.completed(restOp);
                    }

                    @Override
                    public void failed(Exception e, RestOperation restOp) {
                        getLogger().severeFmt("Failed to transform added source data from %s . Stack %s",
                                restReference.link.toString(),
                                RestHelper.throwableStackToString(e));
                        batchTransform.failed(e, restOp);
                    }
                };

                // Same request for added and changed items: the mode, the task's deviceReference
                // and the item's sourceJson.
                TransformState transformState = new TransformState();
                transformState.mode = TransformState.TransformMode.JAVA_WORKING_CONFIG_PODO_TO_ICONTROL_REST_PODO;
                transformState.deviceReference = state.deviceReference;
                transformState.sourceJson = data.sourceJson;

                // Sent to transformReference.link exactly as given, without the local-URI
                // rewriting used for the source and the device.
                RestOperation getAddTrans = RestOperation.create().setMethod(RestOperation.RestMethod.POST).setBody(
                        transformState).setCompletion(addTransCompletion).setUri(restReference.link);

                batchTransform.add(getAddTrans);
            }
        }

        for(Map.Entry<String, List<DistributeMapData> > entry : this.itemsModified.entrySet()) {
            List<DistributeMapData> listData = entry.getValue();
            String kind = entry.getKey();
            RestReference restReference = this.state.distributeMetadata.get(kind).transformReference;

            for (final DistributeMapData data : listData) {
                RestRequestCompletion modTransCompletion = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation restOp) {
                        data.transformJson = restOp.getBodyAsString();
                        batchTransform.completed(restOp);
                    }

                    @Override
                    public void failed(Exception e, RestOperation restOp) {
                        getLogger().severeFmt("Failed to transform modified source data from %s . Stack %s",
                                restReference.link.toString(),
                                RestHelper.throwableStackToString(e));
                        batchTransform.failed(e, restOp);
                    }
                };

                TransformState transformState = new TransformState();
                transformState.mode = TransformState.TransformMode.JAVA_WORKING_CONFIG_PODO_TO_ICONTROL_REST_PODO;
                transformState.deviceReference = state.deviceReference;
                transformState.sourceJson = data.sourceJson;

                RestOperation getModTrans = RestOperation.create().setMethod(RestOperation.RestMethod.POST).setBody(
                        transformState).setCompletion(modTransCompletion).setUri(restReference.link);
                batchTransform.add(getModTrans);
            }
        }

        //No need to transform DELETE items as we do item path based delete
        batchTransform.start();
    }

    /**
     * Reads resultPerKind from the raw parsed body, so items can be kept as untouched JSON rather
     * than converted to typed objects.
     */
    private JsonObject getSouceOutputJsonData(RestOperation restOp) {
        JsonElement sourceDataJson = restOp.getParsedBody();
        JsonObject jObj = sourceDataJson.getAsJsonObject();
        JsonElement diffOutJsonEle = jObj.get("resultPerKind");
        JsonObject diffOutJsonEleObj = diffOutJsonEle.getAsJsonObject();
        return diffOutJsonEleObj;
    }

    /**
     * Walks resultPerKind[key].result[arrayKind]. For example, key "pool" with arrayKind
     * "itemsAdded" returns the array under pool.result.itemsAdded. Gson's get returns null for a
     * missing member, so any missing level makes the next call throw.
     */
    private JsonArray getOutputElementArray(JsonObject diffOutJsonEleObj, String key, String arrayKind) {
        JsonElement keyJsonElement = diffOutJsonEleObj.get(key);
        JsonObject keyJsonElementObj = keyJsonElement.getAsJsonObject();
        JsonElement keyJsonElementResult = keyJsonElementObj.get("result");
        JsonObject keyJsonElementResultObj = keyJsonElementResult.getAsJsonObject();
        JsonElement itemsAddedElement = keyJsonElementResultObj.get(arrayKind);
        JsonArray itemsAddedJsonArray = itemsAddedElement.getAsJsonArray();
        return itemsAddedJsonArray;
    }

    /**
     * Gson's getAsJsonObject throws if the element is not an object, so every array entry must be
     * a JSON object.
     */
    private JsonObject getMemberObjJson(JsonElement itemAddedElem) {
        JsonObject itemAddedObj = itemAddedElem.getAsJsonObject();
        return itemAddedObj;
    }

    /**
     * Rebuilds the tree, and wherever a key equals nameAttribute at any depth, replaces its string
     * value with the text after its first "/". For example, "/Common/vs1" becomes "Common/vs1",
     * "Common/vs1" becomes "vs1", and "vs1" stays as it is. A null input gives JsonNull, and
     * primitives are returned as the same instance rather than copied. A name value must be
     * readable with getAsString.
     */
    private <T extends JsonElement> T deepCopy(T el, boolean topLevel, String nameAttribute) {
        if (el == null) {
            return (T) JsonNull.INSTANCE;
        }
        if (el.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement subEl : el.getAsJsonArray()) {
                array.add(deepCopy(subEl, topLevel, nameAttribute));
            }
            return (T) array;
        }
        if (el.isJsonObject()) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : el.getAsJsonObject().entrySet()) {
                // The match is on the exact key at any nesting level, including objects inside
                // arrays.
                if (entry.getKey().equals(nameAttribute)) {
                    String newValue;
                    String oldValue = entry.getValue().getAsString();
                    int slashIndex = oldValue.indexOf('/');
                    if (slashIndex == -1) {
                        newValue = oldValue;
                    }
                    else {
                        newValue = oldValue.substring(slashIndex + 1).toString();
                    }
                    object.addProperty(entry.getKey(), newValue);
                    topLevel = false;
                } else {
                    object.add(entry.getKey(), deepCopy(entry.getValue(), topLevel, nameAttribute));
                }
            }
            return (T) object;
        }
        return el;
    }

    /**
     * Looks only at the object's own top-level keys. A primitive value gives a one-element list
     * and an array gives each element as a string. A null input, an array input, a missing key, or
     * a value that is an object or JSON null all give null, which callers skip.
     */
    private <T extends JsonElement> ArrayList<String> findFileAttribute(T el, String fileAttribute) {
        //Search for top level attribute
        if (el == null) {
            return null;
        }
        if (el.isJsonArray()) {
            return null;
        }
        if (el.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : el.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals(fileAttribute)) {
                    ArrayList<String> files = new ArrayList<>();
                    if (entry.getValue().isJsonPrimitive()) {
                        files.add(entry.getValue().getAsString());
                    }
                    else if (entry.getValue().isJsonArray()) {
                        for (JsonElement subEl : entry.getValue().getAsJsonArray()) {
                            // Array elements must be primitives; getAsString throws on nested
                            // objects.
                            files.add(subEl.getAsString());
                        }
                    }
                    else {
                        return null;
                    }
                    return files;
                }
            }
        }
        return null;
    }

    /**
     * GETs the difference result from this server and fills itemsAdded, itemsModified,
     * itemsDeleted and listOfFiles for every kind. The typed body supplies the kind keys; the raw
     * JSON supplies the items. Each kind key is also used to look up state.distributeMetadata, so
     * every kind in the result needs metadata.
     */
    private void fetchSourceData(final DistributeTaskItemState state) {

        final RestReference restReference = state.sourceReference;
        RestRequestCompletion srcGetCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOp) {
                DifferenceResultState diffOutput = restOp.getTypedBody(DifferenceResultState.class);
                JsonObject diffOutJsonEleObj = getSouceOutputJsonData(restOp);
                // Each pass replaces that kind's three map entries; listOfFiles only ever grows.
                for(Map.Entry<String, DifferenceResultState.DifferenceResultForKind> outEntry : diffOutput.resultPerKind.entrySet()) {
                    //Parse json data without converting to POJO object
                    //[1] Extract itemsAdded
                    JsonArray itemsAddedJsonArray = getOutputElementArray(diffOutJsonEleObj, outEntry.getKey(),
                            "itemsAdded");
                    List<DistributeMapData> addSrcJsonList = new ArrayList<>();
                    for (int i = 0; i < itemsAddedJsonArray.size(); i++) {
                        JsonObject membersObj = getMemberObjJson(itemsAddedJsonArray.get(i));
                        DistributeMapData mapData = new DistributeMapData();
                        //Remove the prefix up to the first slash from the name attribute
                        JsonObject modifiedMemberObj = deepCopy(membersObj, true,
                                state.distributeMetadata.get(outEntry.getKey()).objectNameAttribute);
                        mapData.sourceJson = modifiedMemberObj.toString();
                        addSrcJsonList.add(mapData);
                        if (state.distributeMetadata.get(outEntry.getKey()).isFileUploadRequired) {
                            //for example: it would be for Certificate to handle its fields
                            //[1] Read Attribute Names
                            //[2] Search this list of attributes in the current itemsAddedJsonObject
                            for (String fileKey: state.distributeMetadata.get(outEntry.getKey()).fileAttributes) {
                                // File attributes are read from the original item, not the trimmed
                                // copy, so they are unaffected by the name trimming.
                                ArrayList<String> filesArray = findFileAttribute(membersObj, fileKey);
                                if (filesArray != null) {
                                    listOfFiles.addAll(filesArray);
                                }
                            }
                        }
                    }
                    itemsAdded.put(outEntry.getKey(), addSrcJsonList);

                    //[2] Extract itemschanged
                    JsonArray itemsUpdatedJsonArray = getOutputElementArray(diffOutJsonEleObj, outEntry.getKey(),
                            "itemsChanged");
                    List<DistributeMapData> updateSrcJsonList = new ArrayList<>();
                    for (int i = 0; i < itemsUpdatedJsonArray.size(); i++) {
                        JsonObject membersObj = getMemberObjJson(itemsUpdatedJsonArray.get(i));

                        DistributeMapData mapData = new DistributeMapData();
                        mapData.sourceJson = membersObj.toString();
                        String fullPathValue;
                        try {
                            // A missing attribute makes get return null and getAsString throw,
                            // which sends control to the fallback below.
                            JsonElement fullPathEle = membersObj.get(state.distributeMetadata.get(outEntry.getKey()).objectFullPathAttribute);

                            fullPathValue = fullPathEle.getAsString();
                        }
                        catch (Exception e) {
                            //If object full path attribute is not available, then try to use name with common
                            JsonElement name = membersObj.get(state.distributeMetadata.get(outEntry.getKey()).objectNameAttribute);
                            StringBuilder pathSB = new StringBuilder();
                            // For example, a name "pool1" gives the full path "/Common/pool1".
                            pathSB.append("/").append("Common").append("/").append(name.getAsString());
                            fullPathValue = pathSB.toString();
                        }
                        // For example, "/Common/pool1" becomes "~Common~pool1", the postfix later
                        // appended for the PUT.
                        mapData.transformPostFix = fullPathValue.replace("/", "~");
                        updateSrcJsonList.add(mapData);
                        if (state.distributeMetadata.get(outEntry.getKey()).isFileUploadRequired) {
                            for (String fileKey: state.distributeMetadata.get(outEntry.getKey()).fileAttributes) {
                                ArrayList<String> filesArray = findFileAttribute(membersObj, fileKey);
                                if (filesArray != null) {
                                    listOfFiles.addAll(filesArray);
                                }
                            }
                        }
                    }
                    itemsModified.put(outEntry.getKey(), updateSrcJsonList);

                    // Deleted items need only a path: they get no file collection and no
                    // transform.
                    List<DistributeMapData> delSrcJsonList = new ArrayList<>();
                    //[3] Extract itemsDeleted
                    JsonArray itemsDeletedJsonArray = getOutputElementArray(diffOutJsonEleObj, outEntry.getKey(),
                            "itemsDeleted");
                    for (int i = 0; i < itemsDeletedJsonArray.size(); i++) {
                        JsonObject membersObj = getMemberObjJson(itemsDeletedJsonArray.get(i));
                        DistributeMapData mapData = new DistributeMapData();
                        mapData.sourceJson = membersObj.toString();
                        String fullPathValue;
                        try {
                            JsonElement fullPathEle = membersObj.get(state.distributeMetadata.get(outEntry.getKey()).objectFullPathAttribute);
                            fullPathValue = fullPathEle.getAsString();
                        }
                        catch (Exception e) {
                            //If object full path attribute is not available, then try to use name with common
                            JsonElement name = membersObj.get(state.distributeMetadata.get(outEntry.getKey()).objectNameAttribute);
                            StringBuilder pathSB = new StringBuilder();
                            pathSB.append("/").append("Common").append("/").append(name.getAsString());
                            fullPathValue = pathSB.toString();
                        }

                        // The same "~" encoding as for changed items, used later as the DELETE
                        // target.
                        mapData.transformPostFix = fullPathValue.replace("/", "~");
                        delSrcJsonList.add(mapData);
                    }
                    itemsDeleted.put(outEntry.getKey(), delSrcJsonList);
                }
                // Reported only after every kind has been split; an exception thrown while parsing
                // means this patch is never sent.
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.SOURCE_FETCH_COMPLETE, null);
            }

            @Override
            public void failed(Exception e, RestOperation restOp) {
                getLogger().severeFmt("Failed fetch of added source data from %s . Stack %s",
                        restReference.link.toString(),
                        RestHelper.throwableStackToString(e));
                sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState.SOURCE_FETCH_FAILED,
                        "Failed fetch of added source data. Stack " + RestHelper.throwableStackToString(e));
            }
        };
        // GET is the default method here; the source is always read from this server, whatever
        // host the link names.
        RestOperation getSource = RestOperation.create().setCompletion(srcGetCompletion).setUri(
                RestHelper.makeLocalUri(restReference.link, null));

        RestRequestSender.sendGet(getSource);
    }

    /**
     * Rejects a POST that lacks deviceReference, distributeMetadata or sourceReference, or whose
     * metadata entry lacks objectNameAttribute, targetReference or transformReference.
     * objectFullPathAttribute and fileAttributes are not checked; a missing full-path attribute is
     * handled by the "/Common/" fallback.
     */
    private void validateFields() throws Exception {
        if (state == null) {
            throw new IllegalArgumentException("Missing required state");
        }
        if (state.deviceReference == null || state.distributeMetadata == null || state.sourceReference == null) {
            throw new IllegalArgumentException("Required arguments to the Distribute task are missing");
        }
        for (Map.Entry<String, DistributeParameter> entry : state.distributeMetadata.entrySet()) {
            if (entry.getValue().objectNameAttribute == null || entry.getValue().targetReference == null || entry.getValue().transformReference == null) {
                throw new IllegalArgumentException("Either objectNameAttribute or targetReference or transformReference is missing");
            }
        }
    }

    /**
     * Marks the worker synchronized and persisted, then completes start with the state class so
     * bodies can be deserialized.
     */
    @Override
    public void onStart(RestServer server) throws Exception {

        super.setSynchronized(true);
        super.setPersisted(true);
        //first parameter DistributeTaskItemState.class is to ensure a JSON deserializer is available
        completeStart(DistributeTaskItemState.class, (URI[]) null);
    }

    @Override
    protected void onStartCompleted(Object loadedState, Exception stateLoadEx, Exception availabilityEx)
            throws Exception {

        // A state loaded from persistence means an earlier run existed; resuming is refused rather
        // than started again from a partial stage.
        if (loadedState != null) {
            getLogger().severeFmt("restart not supported");
            throw new IllegalArgumentException("Restart not supported");
        }

        // Registers the kind against the default state and then records the public self link that
        // onPost later turns into statusUpdateUri.
        super.makeKind(getUri().getPath(), state);
        //create the fully qualified public URI equivalent then store it into the state var
        state.selfLink = super.makePublicUri(getUri());
        super.onStart(getServer());
    }

    /**
     * Replaces state with the POST body and validates it; invalid input fails this request
     * directly. A state with no status is a new task: it is set to NEW and STARTED, and the
     * request completes before any work, so the caller does not wait for the whole distribution. A
     * POST carrying FINISHED, FAILED or CANCELED pushes that status and unregisters the worker.
     */
    @Override
    protected void onPost(RestOperation request) {
        state = request.getTypedBody(DistributeTaskItemState.class);
        try {
            validateFields();
        } catch (Exception ex) {
            //Try to fail in request context itself
            request.fail(ex);
            return;
        }
        //no status yet: start the task from the first stage
        if (state.status == null) {
            state.stage = DistributeTaskItemState.DistributeTaskWorkerState.NEW;
            //set the state to started
            state.status = TaskItemState.Status.STARTED;
            //complete the request since we are all setup
            request.complete();
            // Set before processNextStep, because finish, reached later through onPatch, sends the
            // final status to this URI.
            statusUpdateUri = makeLocalUri(state.selfLink);

            processNextStep();
        } else if (state.status == TaskItemState.Status.FINISHED
                || state.status == TaskItemState.Status.FAILED
                || state.status == TaskItemState.Status.CANCELED) {
            finish();

            request.complete();
        }
    }

    @Override
    protected void onPut(RestOperation putRequest) {
        // The body is parsed twice: once to replace state and again as the value handed to
        // completePut.
        state = putRequest.getTypedBody(DistributeTaskItemState.class);
        completePut(
                putRequest,
                state,
                putRequest.getTypedBody(DistributeTaskItemState.class));
    }

    /**
     * Sends the next stage to this worker's own URI, so the next step always starts in onPatch
     * rather than inside a request callback. The current status is copied into the patch so it
     * passes onPatch's null-status check and is not overwritten with null.
     */
    private void sendSelfPatch(DistributeTaskItemState.DistributeTaskWorkerState stage, String errorMsg) {
        DistributeTaskItemState t = new DistributeTaskItemState();
        t.status = state.status;
        t.stage = stage;
        t.errorMessage = errorMsg;
        sendPatch(RestOperation.create().setUri(getUri()).setBody(t));
    }

    @Override
    protected void onPatch(RestOperation request) {
        DistributeTaskItemState patchState = request.getTypedBody(DistributeTaskItemState.class);

        // Every patch, internal or external, must carry a status.
        if (patchState.status == null) {
            request.fail(new IllegalArgumentException("Status field not provided in the patch request"));
        } else if (TaskCollectionWorker.isCancelRequest(state.status, patchState.status)) {
            cancelDistributeTask();

            completePatch(request, patchState, patchState);
        }
        else {
            // The patch completes before the next step starts; that step's outcome arrives later
            // as another self-patch.
            request.complete();
            state.stage = patchState.stage;
            state.errorMessage = patchState.errorMessage;
            state.status = patchState.status;
            // COMPLETED and FAILED are terminal: they set the final status and message and call
            // finish instead of processNextStep.
            if (state.stage == DistributeTaskItemState.DistributeTaskWorkerState.COMPLETED) {
                state.errorMessage = "Success";
                state.status = TaskItemState.Status.FINISHED;
                finish();
            } else if (state.stage == DistributeTaskItemState.DistributeTaskWorkerState.FAILED) {
                state.status = TaskItemState.Status.FAILED;
                finish();
            } else {
                processNextStep();
            }
        }
    }

    /**
     * Cancels the deployment task.
     */
    public void cancelDistributeTask()
    {
        state.status = TaskItemState.Status.CANCELED;
        updateTaskStatus(state, true);
    }
};
