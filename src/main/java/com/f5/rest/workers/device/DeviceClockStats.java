package com.f5.rest.workers.device;

public class DeviceClockStats {


    /**
     * Local clock in milliseconds and its skew; the STAT forms add the public health prefix.
     */
    public static final String CLOCK_LOCAL_TIME = "clock.localTimeMillis";
    public static final String CLOCK_SKEW = "clock.skew";

    public static final String CLOCK_STAT_LOCAL_TIME = DeviceHealthStats.PUBLIC_HEALTH_STATS_PREFIX
            + "clock.localTimeMillis";
    public static final String CLOCK_STAT_SKEW = DeviceHealthStats.PUBLIC_HEALTH_STATS_PREFIX + "clock.skew";

    // Clock skew higher than this value is considered to be an anomaly.
    public static final long MAX_CLOCK_SKEW_MILLIS = 300000;
}
