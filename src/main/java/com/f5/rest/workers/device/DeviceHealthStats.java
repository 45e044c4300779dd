/*
 * Describes a device's health as a list of weighted items, each with a source, value and
 * description, together with the device URI and the raw stats the items came from. It also defines
 * the stat names under the health-summary prefix and the message templates used when a CPU, disk,
 * clock-skew, discovery or REST framework check fails.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.RestWorkerStats;
import com.f5.rest.common.WellKnownStats;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Health stat names build on HEALTH_SUMMARY, which is inherited from WellKnownStats.
 */
public class DeviceHealthStats extends WellKnownStats {

    /** The default healthy value */
    public static double defaultHealthyValue = 1;

    /** The default unhealthy value */
    public static double defaultUnhealthyValue = 0;

    /** The default weighting of all health items */
    public static double defaultWeight = 1.0D;

    /** The maximum time allowed between unchanged updates to the device health record */
    public static final long MAX_UPDATE_UNCHANGED_MICROS = 180 * 1000000L;

    /** Simple class to store health per feature */
    public static class HealthItem {

        /** The source of the health item */
        public String source;

        /** The description */
        public String description;

        /** The health value of the metric */
        public double value = defaultHealthyValue;

        /** The relative weight of the item */
        public double weight = defaultWeight;
    }

    /** The health record of the device */
    public List<HealthItem> items = new ArrayList<HealthItem>();

    /** The URI of the device */
    public URI deviceUri;

    /** The raw stats used to derive the health factors */
    public RestWorkerStats rawStats;

    /**
     * Create a health item
     *
     * @param source source of the item
     * @param value value of the item
     * @param description the description
     *
     * @return the item
     */
    public static HealthItem createHealthItem(String source, double value, String description) {
        // Delegates to the two-argument form, then adds the description.
        HealthItem item = createHealthItem(source, value);
        item.description = description;

        return item;
    }

    /**
     * Create a health item
     *
     * @param source source of the item
     * @param value value of the item
     *
     * @return the item
     */
    public static HealthItem createHealthItem(String source, double value) {
        // The weight is read from defaultWeight when the item is constructed, so changing the
        // static later affects only items created afterwards.
        HealthItem item = new HealthItem();
        item.source = source;
        item.value = value;

        return item;
    }

    public static final String HEALTH_DEVICE_SUMMARY = HEALTH_SUMMARY;
    /**
     * Adding the dot gives names such as AVAILABILITY_STAT, which is this prefix followed by
     * "available".
     */
    public static final String HEALTH_DEVICE_SUMMARY_PREFIX = HEALTH_DEVICE_SUMMARY + ".";
    /**
     * A regex matching the summary name, a literal dot and one word, which fits every *_HEALTH
     * name below.
     */
    public static final String HEALTH_DEVICE_SUMMARY_PATTERN = HEALTH_DEVICE_SUMMARY + "\\.\\w+";

    /** The availability stat */
    public static final String AVAILABILITY_STAT = HEALTH_DEVICE_SUMMARY_PREFIX + "available";

    /**
     * Description text for an item reporting that the device is unavailable.
     */
    public static final String NOT_AVAILABLE_DESCRIPTION = "Device is not available.";

    /** The CPU usage ratio threshold */
    public static final double CPU_USAGE_RATIO_THRESHOLD = 0.95;

    /** The CPU Health */
    public static final String CPU_HEALTH = HEALTH_DEVICE_SUMMARY_PREFIX + "cpu";

    /** CPU Health Error Template */
    public static final String CPU_HEALTH_ERROR_TEMPLATE = "CPU %s usage ratio %f exceeds threshold %f.";

    /** The Disk usage ratio threshold */
    public static final double DISK_USAGE_RATIO_THRESHOLD = 0.95;

    /** The Disk Health */
    public static final String DISK_HEALTH = HEALTH_DEVICE_SUMMARY_PREFIX + "disk";

    /** Disk Health Error Template */
    public static final String DISK_HEALTH_ERROR_TEMPLATE = "Disk mounted on /%s usage ratio %f exceeds threshold %f.";

    /** The Memory Health */
    public static final String MEMORY_HEALTH = HEALTH_DEVICE_SUMMARY_PREFIX + "memory";

    /** The Clock Skew Health */
    public static final String CLOCK_SKEW_HEALTH = HEALTH_DEVICE_SUMMARY_PREFIX + "clockSkew";

    /** Clock Skew Health Error Template */
    public static final String CLOCK_SKEW_HEALTH_ERROR_TEMPLATE = "Clock skew %d milliseconds exceeds threshold %d milliseconds.";

    /** The Discovery Health */
    public static final String DISCOVERY_HEALTH = HEALTH_DEVICE_SUMMARY_PREFIX + "discovery";

    /** Discovery Health Error Template */
    public static final String DISCOVERY_HEALTH_ERROR_TEMPLATE = "Unable to discover device %s: %s.";

    /** The REST Framework Health */
    public static final String REST_FRAMEWORK_HEALTH = HEALTH_DEVICE_SUMMARY_PREFIX + "framework";

    /** REST Framework Health Error Template */
    public static final String REST_FRAMEWORK_HEALTH_ERROR_TEMPLATE =
            "Your device %s has a REST framework version of %s, which is out of date and requires an update to %s (your data is safe).";
}
