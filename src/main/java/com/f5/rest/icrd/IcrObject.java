/*
 * Builds configuration daemon paths by putting the fixed root segment "tm" before the given
 * segments.
 */
package com.f5.rest.icrd;

import com.f5.rest.common.RestHelper;

/**
 * Helpers for objects served by the configuration daemon.
 */
public class IcrObject {

    private static final String ICR_CONFIG_ROOT = "tm";

    /**
     * Joins the segments under the configuration root, e.g. {"auth/user/stats"} gives
     * "/tm/auth/user/stats".
     */
    public static String makeIcrConfigPath(String[] pathSegments) {
        // One slot more than the input so the root can go first; an empty input leaves only the
        // root segment.
        String[] segments = new String[pathSegments.length + 1];
        segments[0] = ICR_CONFIG_ROOT;
        System.arraycopy(pathSegments, 0, segments, 1, pathSegments.length);
        return RestHelper.buildUriPath(segments);
    }
}
