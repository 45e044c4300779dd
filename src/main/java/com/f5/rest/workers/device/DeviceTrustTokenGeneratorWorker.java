/*
 * Hands out device trust token URLs per peer address. A GET, or a query with parameters, first
 * checks a per-address cache and reuses a token younger than
 * DeviceAuthTokenCache.MAX_TOKEN_AGE_SECONDS. Otherwise it schedules a task that reads the CA key
 * file, builds a URL with TokenUrlProvider for the default admin name with the administrator role,
 * caches it and answers with it. DELETE empties the whole cache so that later GETs build fresh
 * tokens. The cache map is guarded by its own monitor because both request handlers and the
 * scheduled task touch it.
 */
package com.f5.rest.workers.device;

import com.f5.em.icontrol.TokenUrlProvider;
import com.f5.rest.common.DeviceAuthTokenCache;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes device trust tokens for requests to peer devices of this device's trust domain. A token is
 * signed with the trust domain's CA key (/config/ssl/ssl.key/dtca.key), which every member of the
 * domain holds, and peers check it with the domain's CA certificate.
 *
 * GET ?address=&lt;peer address&gt; answers a {@link DeviceGroupKeyPairCollectionWorker.TokenUrlResponse}
 * whose URL query carries the token; tokens are cached per address. DELETE clears the cache.
 */
public class DeviceTrustTokenGeneratorWorker extends RestWorker {

    public static String WORKER_URI_PATH = WellKnownPorts.DEVICE_TRUST_TOKEN_WORKER_URI_PATH;

    /** The "address" query param */
    public static final String ADDRESS_QUERY_PARAM = "address";

    /** Certificate id of the trust domain's CA; the em_server_ip of device trust tokens. */
    private static final String CMI_CERT_ID = "dtca";
    /**
     * Appended to the query of every generated token URL.
     */
    private static final String CMI_QUERY = "em_cmi_key=true";

    /**
     * A token URL with its creation time in epoch milliseconds, used to decide when the token has
     * expired.
     */
    private static class CachedToken {
        URL tokenUrl;
        long timestamp;
    }

    /**
     * Keyed by the address string exactly as passed, so two spellings of one address are cached
     * separately.
     */
    private final Map<String, CachedToken> tokenCache = new HashMap<String, CachedToken>();

    @Override
    protected void onGet(final RestOperation request) {
        final String address = request.getParameter(ADDRESS_QUERY_PARAM);
        // A missing or empty address fails the request with the parameter name as the message.
        if (address == null || address.isEmpty()) {
            request.fail(new IllegalArgumentException(ADDRESS_QUERY_PARAM));
            return;
        }

        synchronized (tokenCache) {
            CachedToken cached = tokenCache.get(address);
            // Age is taken in whole seconds by integer division. For example, a token 59999 ms old
            // counts as 59 s old, so it is reused if the limit exceeds 59.
            if (cached != null && (RestHelper.getCurrentTimeInMillis() - cached.timestamp) / 1000
                    < DeviceAuthTokenCache.MAX_TOKEN_AGE_SECONDS) {
                completeWithToken(request, cached.tokenUrl);
                return;
            }
        }

        // Reading the key is file I/O, so it runs on the blocking pool.
        scheduleTaskOnce(new Runnable() {
            @Override
            public void run() {
                // The lock is not held here, so two concurrent misses for one address may each
                // build a token; the later put replaces the earlier one.
                CachedToken token = new CachedToken();
                try {
                    Path keyPath = Paths.get(WellKnownPorts.TRAFFIC_SSL_KEY_DIRECTORY,
                            CMI_CERT_ID + WellKnownPorts.SSL_KEY_SUFFIX);
                    // The key file is read on every miss, so a replaced key applies to new tokens;
                    // cached tokens stay in use until they expire or a DELETE clears them.
                    String privateKey = new String(Files.readAllBytes(keyPath), StandardCharsets.UTF_8);

                    TokenUrlProvider provider = new TokenUrlProvider(privateKey, address, CMI_CERT_ID,
                            WellKnownPorts.DEFAULT_ADMIN_NAME);
                    Map<String, String> flags = new HashMap<String, String>();
                    // Every token carries the administrator role flag.
                    flags.put(WellKnownPorts.ROLE_FLAG, WellKnownPorts.ROLE_ADMINISTRATOR);
                    provider.setFlags(flags);

                    URL url = provider.getUrl();
                    // Joined with "&", so CMI_QUERY follows whatever query the provider's URL
                    // carries.
                    token.tokenUrl = new URL(url.toString() + "&" + CMI_QUERY);
                    // The timestamp is taken after the URL is built, so a token's age counts from
                    // its creation.
                    token.timestamp = RestHelper.getCurrentTimeInMillis();
                } catch (Exception e) {
                    // On failure nothing is cached, so the next GET for this address tries again.
                    getLogger().warningFmt("Failed to make device trust token for %s: %s", address, e);
                    request.fail(e);
                    return;
                }
                // The cache is updated only on success and replaces any older entry for the
                // address.
                synchronized (tokenCache) {
                    tokenCache.put(address, token);
                }
                completeWithToken(request, token.tokenUrl);
            }
        }, 0);
    }

    /** GET with the address query: a GET with URI parameters comes here. */
    @Override
    protected void onQuery(RestOperation request) {
        onGet(request);
    }

    /**
     * Used by both the cache-hit path and the freshly built path, so both answer with the same
     * TokenUrlResponse shape.
     */
    private static void completeWithToken(RestOperation request, URL tokenUrl) {
        DeviceGroupKeyPairCollectionWorker.TokenUrlResponse response =
                new DeviceGroupKeyPairCollectionWorker.TokenUrlResponse();
        response.tokenUrl = tokenUrl;
        request.setBody(response);
        request.complete();
    }

    @Override
    protected void onDelete(RestOperation request) {
        synchronized (tokenCache) {
            // Clears every address at once; the DELETE body is not read.
            tokenCache.clear();
        }
        request.complete();
    }
}
