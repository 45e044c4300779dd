/*
 * Supplies REST path prefixes under tm/ and decides whether a device qualifies from its product
 * name and version, with BIG_IP_ICRD_VERSION as the minimum version for one of the two accepted
 * products.
 */
package com.f5.rest.common;

import com.f5.rest.workers.DeviceInfoState;

public class IcrdUtil {
    public static final String BIG_IP_ICRD_VERSION = "11.5";

    /**
     * Each path joins tm/ with a section name through RestHelper.buildUriPath; the analytics and
     * cm entries pass a trailing slash while the others do not.
     */
    public static final String ACTIONS_PATH = RestHelper.buildUriPath("tm/", "actions");
    public static final String ANALYTICS_PATH = RestHelper.buildUriPath("tm/", "analytics/");
    public static final String APM_PATH = RestHelper.buildUriPath("tm/", "apm");
    public static final String AUTH_PATH = RestHelper.buildUriPath("tm/", "auth");
    public static final String CLI_PATH = RestHelper.buildUriPath("tm/", "cli");
    public static final String CM_PATH = RestHelper.buildUriPath("tm/", "cm/");
    public static final String GTM_PATH = RestHelper.buildUriPath("tm/", "gtm");
    public static final String ILX_PATH = RestHelper.buildUriPath("tm/", "ilx");
    public static final String LTM_PATH = RestHelper.buildUriPath("tm/", "ltm");
    public static final String NET_PATH = RestHelper.buildUriPath("tm/", "net");
    public static final String PEM_PATH = RestHelper.buildUriPath("tm/", "pem");
    public static final String SECURITY_PATH = RestHelper.buildUriPath("tm/", "security");
    public static final String SYS_PATH = RestHelper.buildUriPath("tm/", "sys");
    public static final String TRANSACTION_PATH = RestHelper.buildUriPath("tm/", "transaction");
    public static final String UTIL_PATH = RestHelper.buildUriPath("tm/", "util");
    public static final String VCMP_PATH = RestHelper.buildUriPath("tm/", "vcmp");
    public static final String WAM_PATH = RestHelper.buildUriPath("tm/", "wam");
    public static final String WOM_PATH = RestHelper.buildUriPath("tm/", "wom");

    /**
     * Product names are compared exactly and case-sensitively. The first accepted product
     * qualifies at any version, and the second only when VersionUtil.compareVersion ranks its
     * version at or above BIG_IP_ICRD_VERSION. Any other product raises an exception, and a null
     * product makes the first equals call throw NullPointerException.
     */
    public static boolean isIcrdDeviceInfo(DeviceInfoState deviceInfo) throws Exception {
        if (deviceInfo.product.equals("BIG-IQ")) {
            return true;
        }
        if (!deviceInfo.product.equals("BIG-IP")) {
            throw new Exception("unknown product: " + deviceInfo.product);
        }
        return VersionUtil.compareVersion(deviceInfo.version, BIG_IP_ICRD_VERSION) >= 0;
    }

    /**
     * Any exception from the check, such as an unknown product or a null deviceInfo, yields
     * defaultValue instead.
     */
    public static boolean isIcrdDeviceInfo(DeviceInfoState deviceInfo, boolean defaultValue) {
        try {
            return isIcrdDeviceInfo(deviceInfo);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
