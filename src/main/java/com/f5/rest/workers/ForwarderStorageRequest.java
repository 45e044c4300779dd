/*
 * Plain holder for a storage key, its parameters and the original request URI.
 */
package com.f5.rest.workers;

import java.net.URI;
import java.util.HashMap;

public class ForwarderStorageRequest {
    public String storageKey;
    public HashMap<String, String> parameters;
    public URI originalUri;
}
