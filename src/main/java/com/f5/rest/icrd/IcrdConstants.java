package com.f5.rest.icrd;

import com.f5.rest.common.IcrdUtil;
import com.f5.rest.common.RestHelper;

/**
 * Paths of the configuration daemon's endpoints, relative to the management root.
 */
public class IcrdConstants {
    /**
     * POST creates a transaction, PATCH on it with state VALIDATING commits it.
     */
    public static final String TRANSACTION_URI_PATH = IcrdUtil.TRANSACTION_PATH;

    /**
     * POST with command "save" saves the running configuration.
     */
    public static final String CONFIG_SAVE_URI_PATH = RestHelper.buildUriPath(IcrdUtil.SYS_PATH, "config");
}
