/*
 * Enumerates request sources that also act as request validators, each reporting its verdict
 * through the handler instead of a return value. A pass is signalled with completed(null) and a
 * rejection with failed(null, null). LOCAL decides at once from the remote sender string. BIGIQ
 * sends an asynchronous GET to the local config index for device entries whose address matches the
 * last X-Forwarded-For entry, and passes only if one of them reports the expected product name.
 * The constants hold no state.
 */
package com.f5.rest.common;

import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Represents the possible request sources. The class can be used as a validator
 * to check if a request is valid against a given source type.
 * <p>
 * <b>Warning:</b> Instances of this class can be shared between workers, and as
 * long as it evolves as a stateless implementation, such sharing is healthy.
 * Any state introduced from now on will require proper synchronization.
 */
public enum RequestFrom implements RequestValidatable {

    /**
     * Denotes a request is from the local host itself.
     */
    LOCAL,

    /**
     * Denotes a request is from the BIGIQ.
     */
    BIGIQ;

    /**
     * The purpose of this delimiter is to split the remote addresses.
     */
    public static final String X_FORWARDED_FOR_DELIMITER = ",";

    private static final Logger logger = Logger.getLogger(RequestFrom.class.getName());

    @Override
    public void validate(RestOperation request, RestServer server, CompletionHandler<Void> nextStep) {
        // Each constant maps to one check; a new constant without a case here reaches the
        // IllegalStateException.
        switch (this) {
            case LOCAL:
                validateFromLocal(request, nextStep);
                break;
            case BIGIQ:
                validateFromProduct(request, server, "BIG-IQ", nextStep);
                break;
            default:
                throw new IllegalStateException("Not able to validate request against " + this + ".");

        }
    }

    @Override
    public String toString() {
        // For example LOCAL prints as "[Source: LOCAL]"; name() still returns the bare constant
        // name.
        return "[Source: " + name() + "]";
    }

    /**
     * Evaluate to see if the request is from a local generated request.
     *
     * @param request
     *            Incoming request to be validated.
     * @param nextStep
     *            Completion handler for next step to run.
     */
    private void validateFromLocal(RestOperation request, CompletionHandler<Void> nextStep) {
        // Two sender forms pass: the exact string "InProcess", or any sender string containing
        // "localhost".
        boolean isInProcess = "InProcess".equals(request.getRemoteSender());
        boolean isOriginatedFromLocal = request.getRemoteSender().contains("localhost");
        boolean isFromLocal = isInProcess || isOriginatedFromLocal;

        if (isFromLocal) {
            nextStep.completed(null);
            return;
        }

        // Both arguments are null, so handlers must not assume an exception or operation is
        // supplied.
        nextStep.failed(null, null);
    }

    /**
     * This method is used to check if the request is from a given product.
     * <p>
     * Logic: If the product of picked request query device Ip is product BigIQ.
     *
     * @param request
     *            The request to be evaluated.
     * @param server
     *            The server.
     * @param productName
     *            Product name to check with.
     * @param nextStep
     *            The next step to run.
     */
    private void validateFromProduct(final RestOperation request, final RestServer server, final String productName,
            final CompletionHandler<Void> nextStep) {
        // Raw forwarded-for header value as the operation returns it.
        final String xforwardedfor = request.getXForwarderdFor();

        // TODO: What about loopback device?

        if (xforwardedfor != null && !xforwardedfor.isEmpty()) {
            // Only the last entry, appended by the local proxy, reflects the actual peer address.
            final String[] remoteAddresses = new String[] {
                    xforwardedfor.substring(xforwardedfor.lastIndexOf(X_FORWARDED_FOR_DELIMITER) + 1) };
            // The trim matters because entries are usually separated by ", ". For example, "x, y"
            // yields " y", which becomes "y". Without a comma, lastIndexOf returns -1 and the
            // whole header is used.
            for (int i = 0; i < remoteAddresses.length; i++) {
                remoteAddresses[i] = remoteAddresses[i].trim();
            }

            // Runs once the device query finishes and turns its result into the final verdict on
            // nextStep.
            final RestRequestCompletion validateDeviceStep = new RestRequestCompletion() {

                @Override
                public void completed(RestOperation operation) {
                    final DeviceGroupDeviceCollectionState devices = operation
                            .getTypedBody(DeviceGroupDeviceCollectionState.class);

                    // No device has the forwarded address, so the request is rejected.
                    if (devices.items.size() == 0) {
                        nextStep.failed(null, null);
                        return;
                    }

                    for (RestDeviceResolverDeviceState deviceState : devices.items) {
                        // Comparing from productName means a device with a null product is simply
                        // skipped. Any one matching device is enough to pass.
                        if (productName.equals(deviceState.product)) {
                            nextStep.completed(null);
                            return;
                        }
                    }
                    nextStep.failed(null, null);
                }

                @Override
                public void failed(Exception ex, RestOperation operation) {
                    // A failed query counts as a rejection; the exception is not passed on.
                    nextStep.failed(null, null);
                }
            };

            final URI deviceQueryUri;
            try {
                deviceQueryUri = getDeviceQueryUri(server, remoteAddresses);
            } catch (UnsupportedEncodingException | URISyntaxException exception) {
                logger.severe("Not able to construct URI to query device with IP " + Arrays.toString(remoteAddresses)
                        + " because " + RestHelper.throwableStackToString(exception));
                // A URI that cannot be built also counts as a rejection, after logging the
                // addresses and stack trace.
                nextStep.failed(null, null);
                return;
            }

            final RestOperation queryDeviceOperation = RestOperation.create().setUri(deviceQueryUri)
                    .setBasicAuthorization("admin", "")
                    .setCompletion(validateDeviceStep).setMethod(RestOperation.RestMethod.GET);
            // Sending is asynchronous, so validate returns before nextStep is called from
            // validateDeviceStep.
            RestRequestSender.sendRequest(queryDeviceOperation);
            return;
        }
        // A missing or empty forwarded-for header is rejected without any query.
        nextStep.failed(null, null);
    }

    /**
     * Get absolute URI of the device with the remote address.
     *
     * @param server
     *            The server.
     * @param addresses
     *            Addresses used to apply in device pick logic.
     * @return The constructed URI.
     * @throws UnsupportedEncodingException
     *             If not able to encode filter expression.
     * @throws URISyntaxException
     *             If the URI constructed is invalid.
     */
    private URI getDeviceQueryUri(RestServer server, String[] addresses) throws UnsupportedEncodingException,
            URISyntaxException {
        // All device entries are searched through the local config index endpoint.
        final URI configIndexUri = RestHelper.buildLocalUri(server, "shared/index/config");

        // Limits the results to entries of the device-state kind built from the given path and
        // class.
        final String kindFilter = RestHelperOData.buildFilterExpression("kind", "eq",
                RestHelper.makeKind("shared/resolver/device-groups",
                        RestDeviceResolverDeviceState.class));

        String addressesFilter = null;
        boolean isFirstAddress = true;
        // Addresses are combined with "or", so entries [a, b] give (address eq a) or (address eq
        // b); one entry gives a single clause.
        for (String address : addresses) {
            final String addressFilter = RestHelperOData.buildFilterExpression(
                    "address", "eq", address);
            if (isFirstAddress) {
                addressesFilter = addressFilter;
                isFirstAddress = false;
            } else {
                addressesFilter = RestHelperOData.combineFilterExpressions("or", addressesFilter, addressFilter);
            }
        }

        // A result must match the kind filter and at least one of the addresses.
        final String query = RestHelperOData.combineFilterExpressions("and", kindFilter, addressesFilter);

        // The combined expression goes into the $filter query parameter of the index URI.
        return RestHelper.buildUriWithQuery(configIndexUri, "$filter", query.toString());
    }
}
