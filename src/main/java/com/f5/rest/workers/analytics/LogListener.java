/*
 * Listener contract with start(), returning a URI or throwing IOException, and stop().
 */
package com.f5.rest.workers.analytics;

import java.io.IOException;
import java.net.URI;

public interface LogListener {
    URI start() throws IOException;

    void stop();
}
