/*
 * Stores one key-pair record per device group in a public, replicated collection, and keeps each
 * record's certificate written as a file at /shared/em/ssl.crt/<certificateId>.crt. At startup the
 * full stored state is loaded, and any certificate that is missing on disk or differs from the
 * record is rewritten before startup is reported complete. POST, PUT and PATCH check or generate
 * the certificate, then on a scheduled task write the file and flush the group from
 * RestRequestSender's cache before completing. DELETE removes the file, looking up the stored
 * certificate ID when the body has none. A GET on <group>/token-url?address=... builds a token URL
 * from the group's stored private key.
 */
package com.f5.rest.workers.device;

import com.f5.em.icontrol.TokenUrlProvider;
import com.f5.rest.common.DeviceAuthToken;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.workers.CollectionState;

import java.io.IOException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceGroupKeyPairCollectionWorker extends
        RestCollectionWorker<DeviceGroupKeyPairState, DeviceGroupKeyPairCollectionWorker.DeviceGroupKeyPairCollectionState> {

    public static final String WORKER_URI_PATH = "shared/device-group-key-pairs";

    /** URI path suffix requesting generation of a token-url */
    public static final String TOKEN_URL_PATH_SUFFIX = "token-url";

    /** The "address" query param */
    public static final String ADDRESS_QUERY_PARAM = "address";

    /**
     * Path of an installed certificate, by certificate ID
     */
    private static final String DEVICE_CERT_PATH_FORMAT = "/shared/em/ssl.crt/%s.crt";

    /** Allowed characters of a certificate ID */
    private final String CERT_ID_VALIDATION_REGEX = "[-\\w.]+";

    /**
     * Empty subclass that ties the collection type to DeviceGroupKeyPairState; the constructor
     * passes its class to the base worker.
     */
    public static class DeviceGroupKeyPairCollectionState extends CollectionState<DeviceGroupKeyPairState> {
    }

    public DeviceGroupKeyPairCollectionWorker() {
        super(DeviceGroupKeyPairState.class, DeviceGroupKeyPairCollectionState.class);
        this.setPublic(true);
        this.setReplicated(true);

        List<String> templates = super.getUriTemplates();
        templates.add("/*/*");
        super.setUriTemplates(templates);
    }

    @Override
    public void onStart(RestServer server) {
        // Full state is required so that onStartCompleted receives every stored item and can check
        // each certificate file.
        this.setFullStateRequiredOnStart(true);
        this.completeStart(null);
    }

    @Override
    public void onStartCompleted(Object loadedState, Exception stateEx, Exception availEx) throws Exception {
        DeviceGroupKeyPairCollectionState collection = (DeviceGroupKeyPairCollectionState) loadedState;
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(1) {
            @Override
            protected void completedAll() {
                superOnStartCompleted();
            }
        };

        /* Validate each certificate. */
        if (collection != null && collection.items != null) {
            for (DeviceGroupKeyPairState certState : collection.items) {
                multiCompletion.incrementPendingCount();
                validateCertificate(certState, multiCompletion);
            }
        }

        multiCompletion.completedPending();
    }

    /**
     * Runs the disk check on a scheduled task. A failed write is only logged, and completedPending
     * is still called, so one bad certificate never stalls startup.
     */
    private void validateCertificate(DeviceGroupKeyPairState certState, RestRequestMultiCompletion completion) {
        scheduleTaskOnce(new Runnable() {
            @Override
            public void run() {
                if (isCertAlreadyInstalled(certState.certificateId, certState.certificate)) {
                    getLogger().fineFmt("Certificate %s already on disk.", certState.certificateId);
                } else {
                    getLogger().infoFmt("Certificate %s not installed on disk!", certState.certificateId);
                    try {
                        writeCertificateFile(certState);
                    } catch (IOException e) {
                        getLogger().severeFmt("Failed to install certificate %s: %s", certState.certificateId, e);
                    }
                }
                completion.completedPending();
            }
        }, 0);
    }

    /**
     * Finishes the base startup with no loaded state or errors, and logs any exception instead of
     * rethrowing it.
     */
    private void superOnStartCompleted() {
        try {
            super.onStartCompleted(null, null, null);
        } catch (Exception e) {
            getLogger().warningFmt("Unexpected initialization error: %s", e);
        }
    }

    @Override
    public void onPost(RestOperation request) {
        processKeyPairRequest(request);
    }

    @Override
    public void onPut(RestOperation request) {
        processKeyPairRequest(request);
    }

    @Override
    public void onPatch(RestOperation request) {
        processKeyPairRequest(request);
    }

    /**
     * Shared by POST, PUT and PATCH. It settles the certificate ID, then takes one of three cases:
     * a supplied certificate must pass IdentifyUtil.checkValidity, a missing certificate with
     * doGenerateKeyPair true gets a new key and certificate, and anything else fails.
     */
    private void processKeyPairRequest(RestOperation request) {
        DeviceGroupKeyPairState certState = getStateFromRequest(request);
        // Only a caller-supplied ID is matched against CERT_ID_VALIDATION_REGEX. An absent ID is
        // derived from groupName through DeviceAuthToken.ipv4FromString.
        if (certState.certificateId == null) {
            certState.certificateId = DeviceAuthToken.ipv4FromString(certState.groupName);
        } else if (!certState.certificateId.matches(CERT_ID_VALIDATION_REGEX)) {
            request.fail(
                    new IllegalArgumentException(
                            "certificateId must only contain "
                                    + " alphanumeric, underscores, dashes and periods."
                    )
            );
            return;
        }

        if (certState.certificate != null) {
            try {
                if (!IdentifyUtil.checkValidity(certState.certificate)) {
                    request.fail(new IllegalArgumentException("invalid certificate"));
                    return;
                }
            } catch (Exception e) {
                request.fail(e);
                return;
            }
        } else if (Boolean.TRUE.equals(certState.doGenerateKeyPair)) {
            try {
                IdentifyUtil.KeyCertPair keyCrt = IdentifyUtil.createNewKeyCert();
                // The pair's value becomes the certificate and its key becomes the private key.
                certState.certificate = keyCrt.getValue();
                certState.privateKey = keyCrt.getKey();
            } catch (Exception e) {
                request.fail(e);
                return;
            }
        } else {
            request.fail(new IllegalArgumentException("certificate is required."));
            return;
        }
        // The one-shot generate flag is cleared once it has been acted on.
        certState.doGenerateKeyPair = null;

        // File work runs on a scheduled task with zero delay, and the request completes or fails
        // from inside that task.
        scheduleTaskOnce(new Runnable() {
            @Override
            public void run() {
                // If an identical file is already on disk, the request completes without rewriting
                // the file or flushing the cache.
                if (isCertAlreadyInstalled(certState.certificateId, certState.certificate)) {
                    getLogger().fineFmt("Certificate %s already on disk.", certState.certificateId);
                    completeRequest(request, false);
                    return;
                }
                try {
                    writeCertificateFile(certState);

                    /* Force the RestRequestSender to use the new cert immediately. */
                    RestRequestSender.flushDeviceGroupFromCache(certState.groupName);

                    completeRequest(request, false);
                } catch (IOException e) {
                    getLogger().severeFmt("Failed to install certificate %s: %s", certState.certificateId, e);
                    request.fail(e);
                }
            }
        }, 0);
    }

    /**
     * For example, ID "dg1" maps to /shared/em/ssl.crt/dg1.crt.
     */
    private Path makeCertPath(String certId) {
        String certPath = String.format(DEVICE_CERT_PATH_FORMAT, certId);
        return Paths.get(certPath);
    }

    /**
     * Compares the file's bytes with certificate.getBytes() in the platform default charset. A
     * missing file, any difference (logged as a replacement) or a read error all return false, so
     * the caller writes the file.
     */
    private boolean isCertAlreadyInstalled(String certificateId, String certificate) {
        Path certPath = makeCertPath(certificateId);
        if (!Files.exists(certPath)) {
            return false;
        }

        try {
            byte[] certOnDiskBytes = Files.readAllBytes(certPath);
            byte[] requestCertBytes = certificate.getBytes();
            if (Arrays.equals(certOnDiskBytes, requestCertBytes)) {
                return true;
            } else {
                getLogger().warningFmt("Replacing existing certificate %s", certificateId);
                return false;
            }
        } catch (IOException ex) {
            getLogger().warningFmt("Failed to read certificate %s: %s", certPath, ex);
            return false;
        }
    }

    /**
     * Acts only when the directory is absent. It creates all missing parents, sets the group to
     * "apache", and adds group read and execute to the directory's current permissions. A
     * directory that already exists is left as it is.
     */
    private void createCertDir(Path certDirPath) throws IOException {
        if (Files.exists(certDirPath)) {
            return;
        }
        getLogger().fineFmt("Creating certificate directory: " + certDirPath);
        Files.createDirectories(certDirPath);

        getLogger().fineFmt("Setting group on cert directory.");
        PosixFileAttributeView view = Files.getFileAttributeView(certDirPath, PosixFileAttributeView.class);
        GroupPrincipal group = FileSystems.getDefault().getUserPrincipalLookupService()
                .lookupPrincipalByGroupName("apache");
        view.setGroup(group);

        getLogger().fineFmt("Setting permissions on cert directory.");
        Set<PosixFilePermission> permissions = view.readAttributes().permissions();
        permissions.add(PosixFilePermission.GROUP_READ);
        permissions.add(PosixFilePermission.GROUP_EXECUTE);
        Files.setPosixFilePermissions(certDirPath, permissions);
    }

    /**
     * CREATE with TRUNCATE_EXISTING replaces any older content completely, and SYNC makes the
     * write reach storage before the method returns.
     */
    private void writeCertificateFile(DeviceGroupKeyPairState certState) throws IOException {
        Path certPath = makeCertPath(certState.certificateId);
        createCertDir(certPath.getParent());
        Files.write(
                certPath,
                certState.certificate.getBytes(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.SYNC
                );
    }

    /**
     * The body carries groupName and optionally certificateId. Without an ID, the stored record
     * for groupName is loaded to find it.
     */
    @Override
    public void onDelete(final RestOperation request) {
        final DeviceGroupKeyPairState certState = request.getTypedBody(DeviceGroupKeyPairState.class);
        if (certState.certificateId == null) {
            loadChildResourceState(certState.groupName, new RestRequestCompletion() {
                @Override
                public void completed(RestOperation loaded) {
                    DeviceGroupKeyPairState stored = loaded.getTypedBody(DeviceGroupKeyPairState.class);
                    // A missing stored record gives a null ID, which deleteCertificate treats as
                    // nothing to remove.
                    deleteCertificate(request, stored == null ? null : stored.certificateId);
                }

                @Override
                public void failed(Exception exception, RestOperation loaded) {
                    request.fail(exception);
                }
            });
            return;
        }
        // A supplied ID is checked before it is used to build a file path.
        if (!certState.certificateId.matches(CERT_ID_VALIDATION_REGEX)) {
            request.fail(
                    new IllegalArgumentException(
                            "certificateId must only contain "
                                    + " alphanumeric, underscores, dashes and periods."
                    )
            );
            return;
        }
        deleteCertificate(request, certState.certificateId);
    }

    /**
     * A null ID or an absent file still completes the delete normally. Only a failed Files.delete
     * fails the request.
     */
    private void deleteCertificate(final RestOperation request, final String certificateId) {
        scheduleTaskOnce(new Runnable() {
            @Override
            public void run() {
                if (certificateId == null) {
                    completeDelete(request, false);
                    return;
                }
                Path certToDelete = makeCertPath(certificateId);
                if (Files.exists(certToDelete)) {
                    try {
                        Files.delete(certToDelete);
                    } catch (Exception e) {
                        getLogger().severeFmt("Failed to delete certificate %s: %s", certificateId, e);
                        request.fail(e);
                        return;
                    }
                }
                completeDelete(request, false);
            }
        }, 0);
    }

    /**
     * Response body for token-url queries.
     */
    public static class TokenUrlResponse {
        public URL tokenUrl;
    }

    @Override
    public void onQuery(final RestOperation getRequest) {
        List<RestOperation.ParsedCollectionEntry> entries = getRequest.getParsedCollectionEntries();
        // Paths with fewer than two entries go to the normal collection query.
        if (entries == null || entries.size() < 2) {
            super.onQuery(getRequest);
            return;
        }

        // For .../dg1/token-url, groupName is "dg1" and suffix is "token-url". Any other final
        // segment falls back to the normal query.
        String groupName = entries.get(entries.size() - 2).entryKey;
        String suffix = entries.get(entries.size() - 1).entryKey;
        if (!TOKEN_URL_PATH_SUFFIX.equals(suffix)) {
            super.onQuery(getRequest);
            return;
        }

        final String address = getRequest.getParameter(ADDRESS_QUERY_PARAM);
        if (address == null) {
            // The failure message is just the parameter name, "address".
            getRequest.fail(new IllegalArgumentException(ADDRESS_QUERY_PARAM));
            return;
        }

        loadChildResourceState(groupName, new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupKeyPairState pairState = request.getTypedBody(DeviceGroupKeyPairState.class);
                calculateTokenUrl(getRequest, address, pairState);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getRequest.fail(exception);
            }
        });
    }

    /**
     * Requires a stored private key. The TokenUrlProvider is built from that key, the address, the
     * certificate ID and "admin", with a "role" flag set before the URL is read. Any exception
     * from the provider fails the request.
     */
    private void calculateTokenUrl(RestOperation getRequest, String address, DeviceGroupKeyPairState pairState) {
        if (pairState.privateKey == null) {
            getRequest.fail(new Exception("device-group " + pairState.groupName + ": privateKey unknown"));
            return;
        }

        try {
            TokenUrlProvider provider = new TokenUrlProvider(
                    pairState.privateKey,
                    address,
                    pairState.certificateId,
                    "admin"
            );
            Map<String, String> flags = new HashMap<String, String>();
            flags.put("role", "0");
            provider.setFlags(flags);

            TokenUrlResponse response = new TokenUrlResponse();
            response.tokenUrl = provider.getUrl();

            getRequest.setBody(response);
            getRequest.complete();
        } catch (Exception e) {
            getRequest.fail(e);
        }
    }
}
