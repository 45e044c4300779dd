/*
 * Sends an iControl operation to a device named by a resolver URI, through a chain of asynchronous
 * local REST calls. send reads the device's resolver state, sendOperationToDevice fetches the key
 * pair of that device's group, and sendOperationWithKey passes an Interfaces connection to the
 * shared executor. A RequestSenderState object carries the operation, the task and the current
 * device state through the callbacks. If the key step fails once, findKeyAndSendOperation looks up
 * the discovered device by address and tries the key step again. A second key failure, or any
 * other failure, goes to the operation's completion if one is set.
 */
package com.f5.rest.workers.device;

import com.f5.em.icontrol.Interfaces;
import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.DiscoveredDeviceFinder;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.icontrol.IControlRequestSender;
import com.f5.rest.icontrol.IControlRunnable;
import com.f5.rest.icontrol.IControlTask;
import com.f5.rest.workers.RestDeviceResolverDeviceState;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class that handles sending an iControl request to a device
 */
public class IControlIdentifiedDeviceRequestSender extends IControlRequestSender {
  
  protected IControlIdentifiedDeviceRequestSender() { }
  
  /**
   * Holds the state of one send across its callbacks; isFoundDevice marks that the device was
   * already looked up again by address, so the key step is retried at most once.
   */
  private static class RequestSenderState {
    IControlResolverDeviceOperation operation;
    IControlTask task;
    RestDeviceResolverDeviceState deviceState;
    boolean isFoundDevice;
  }

  /**
   * A null device URI throws here before any request is sent; every later error is passed to the
   * operation's completion instead of being thrown.
   */
  public static void send(final IControlResolverDeviceOperation operation, final IControlTask task) {
    final URI deviceUri = operation.getDeviceUri();
    if (deviceUri == null) {
      throw new IllegalArgumentException("Device URI is null.");
    }
    
    final RequestSenderState senderState = new RequestSenderState();
    senderState.operation = operation;
    senderState.task = task;
    
    RestRequestCompletion completion = new RestRequestCompletion() {
      @Override
      public void completed(RestOperation request) {
        senderState.deviceState = request.getTypedBody(RestDeviceResolverDeviceState.class);
        sendOperationToDevice(senderState);
      }
      
      @Override
      public void failed(Exception exception, RestOperation request) {
        failOperation(operation, exception);
      }
    };

    int localPort = operation.getRestServer().getPort();
    // The device URI is resolved against this server's own port, so the resolver state is read
    // from the local host.
    RestOperation request = RestOperation.create().setUri(RestHelper.makeLocalUri(deviceUri, localPort)).setCompletion(completion);
    RestRequestSender.sendGet(request);
  }

  private static void sendOperationToDevice(final RequestSenderState senderState) {
    RestRequestCompletion completion = new RestRequestCompletion() {
      @Override
      public void completed(RestOperation request) {
        DeviceGroupKeyPairState keyState = request.getTypedBody(DeviceGroupKeyPairState.class);
        // A missing private key is routed through this completion's own failed method, so it gets
        // the same single retry as a failed key lookup.
        if (keyState.privateKey == null) {
          String error = String.format("Cannot send to %s in group %s because iControl privateKey is null.", senderState.deviceState.address, senderState.deviceState.groupName);
          failed(new Exception(error), request);
        } else {
          try {
            sendOperationWithKey(senderState, keyState);
          } catch (Exception exception) {
            failed(exception, request);
          }
        }
      }
      
      @Override
      public void failed(Exception exception, RestOperation request) {
        // On the first failure the device is looked up by address, which replaces deviceState and
        // sets isFoundDevice; after that, any failure ends the operation.
        if (!senderState.isFoundDevice) {
          findKeyAndSendOperation(senderState);
        } else {
          failOperation(senderState.operation, exception);
        }
      }
    };

    // Key pairs are stored per device group, so the groupName of the current deviceState selects
    // the key.
    String path = RestHelper.buildUriPath("shared/device-group-key-pairs", senderState.deviceState.groupName);
    int localPort = senderState.operation.getRestServer().getPort();
    RestOperation request = RestOperation.create().setUri(RestHelper.makeLocalUri(URI.create(path), localPort)).setCompletion(completion);
    RestRequestSender.sendGet(request);
  }
  
  /**
   * Helper function for concurrently sending a request given the private key.
   */
  private static void sendOperationWithKey(final RequestSenderState senderState, DeviceGroupKeyPairState keyState) throws Exception {

    String username = senderState.operation.getUsername();
    // A null or empty username falls back to admin.
    if(null == username || username.isEmpty()) {
      username = "admin";
    }

    int clockSkewSecondsCount = 0;
    Map<String, String> flags = new HashMap<String, String>();
    flags.put("role", "0");

    Interfaces interfaces = new Interfaces(
      keyState.privateKey,
      senderState.deviceState.address,
      keyState.certificateId,
      username,
      clockSkewSecondsCount,
      flags
    );

    // Runs on the inherited executorService and returns once the task is queued; the runnable gets
    // the operation and task, so its outcome is not handled in this class.
    executorService.execute(new IControlRunnable(senderState.operation, interfaces, senderState.task));
  }
  
  private static void findKeyAndSendOperation(final RequestSenderState senderState) {
      DiscoveredDeviceFinder.findDiscoveredDevice(
          senderState.deviceState.address, 
          new CompletionHandler<RestDeviceResolverDeviceState>() {
              
              @Override
              public void completed(RestDeviceResolverDeviceState deviceState) {
                  senderState.deviceState = deviceState;
                  senderState.isFoundDevice = true;
                  sendOperationToDevice(senderState);
              }
            
              @Override
              public void failed(Exception exception, RestDeviceResolverDeviceState deviceState) {
                  failOperation(senderState.operation, exception);
              }
          });
  }
  
  private static void failOperation(IControlResolverDeviceOperation operation, Exception exception) {
    // The failure is reported only when the operation has a completion set.
    if (operation.getCompletion() != null)
      operation.getCompletion().failed(exception, operation);
  }
}
