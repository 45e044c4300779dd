/*
 * Pairs a subscriber URI with a filter string.
 */
package com.f5.rest.common;

import java.net.URI;

public class RestSubscription {
    public URI subscriber;
    public String filter;
}
