/*
 * Defines the string keys for health and LTM traffic statistics, the health score values, and a
 * registry that describes the seven standard traffic stats. Most keys are built by joining the
 * prefix constants declared above them. requireStat only logs when a name is missing from that
 * registry. requireStatsPresent makes sure each described stat exists at a stats-information URI:
 * it sends a GET for each entry, updates an existing entry with a PUT, and creates a missing one
 * with a POST.
 */
package com.f5.rest.common;

import com.f5.rest.workers.shared.StatInformationState;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Additional stats we want to make sure are sent whenever we send a stat message, but which we don't want to have to
 * keep plumbing around
 *
 */

@SuppressWarnings("unused")
public class WellKnownStats {
    private static final RestLogger LOGGER = new RestLogger(WellKnownStats.class, "");

    public static String HEALTH = "health";
    public static String HEALTH_PREFIX = HEALTH + ".";

    /**
     * Joins to "health.stats.", the prefix that the public per-stat keys below start with.
     */
    public static String PUBLIC_HEALTH_STATS_PREFIX = HEALTH_PREFIX + "stats.";

    public static String HEALTH_STATE = HEALTH_PREFIX + "state";
    public static String HEALTH_SUMMARY_TAG = "summary";
    public static String HEALTH_SUMMARY = HEALTH_PREFIX + HEALTH_SUMMARY_TAG;
    public static String HEALTH_SUMMARY_PREFIX = HEALTH_SUMMARY + ".";
    /**
     * These scores are doubles, so a state between the two ends can be shown, such as the 0.5
     * below.
     */
    public static double HEALTHY = 1.0D;
    public static double NOT_HEALTHY = 0D;
    public static final double NOT_HEALTHY_BUT_BECOMING_HEALTHY = 0.5D;

    /**
     * The in and out prefixes become "health.stats.in." and "health.stats.out.". The summary keys
     * below put "in."/"out." before "summary" instead, giving "health.in.summary".
     */
    public static String HEALTH_STATS_IN_PREFIX = PUBLIC_HEALTH_STATS_PREFIX + "in.";
    public static String HEALTH_STATS_OUT_PREFIX = PUBLIC_HEALTH_STATS_PREFIX + "out.";

    public static String HEALTH_IN_SUMMARY = HEALTH_PREFIX + "in." + HEALTH_SUMMARY_TAG;
    public static String HEALTH_IN_SUMMARY_PREFIX = HEALTH_IN_SUMMARY + ".";
    public static String HEALTH_OUT_SUMMARY = HEALTH_PREFIX + "out." + HEALTH_SUMMARY_TAG;
    public static String HEALTH_OUT_SUMMARY_PREFIX = HEALTH_OUT_SUMMARY + ".";
    public static String HEALTH_BLOCK_PREFIX = "block.";

    public static final String LTM_HEALTH_STAT_STATUS_PREFIX = "status.";
    /**
     * Resolves to "status.status-reason". Its public form adds the stats prefix, giving
     * "health.stats.status.status-reason"; the enabled and availability keys follow the same
     * pattern.
     */
    public static final String LTM_HEALTH_STAT_STATUS_REASON = LTM_HEALTH_STAT_STATUS_PREFIX + "status-reason";
    public static final String LTM_HEALTH_STAT_STATUS_REASON_PUBLIC = PUBLIC_HEALTH_STATS_PREFIX
            + LTM_HEALTH_STAT_STATUS_REASON;

    public static final String LTM_HEALTH_STAT_ENABLED_STATE = LTM_HEALTH_STAT_STATUS_PREFIX + "enabled-state";
    public static final String LTM_HEALTH_STAT_ENABLED_STATE_PUBLIC = PUBLIC_HEALTH_STATS_PREFIX
            + LTM_HEALTH_STAT_ENABLED_STATE;

    public static final String LTM_HEALTH_STAT_AVAIL_STATE = LTM_HEALTH_STAT_STATUS_PREFIX + "availability-state";
    public static final String LTM_HEALTH_STAT_AVAIL_STATE_PUBLIC = PUBLIC_HEALTH_STATS_PREFIX
            + LTM_HEALTH_STAT_AVAIL_STATE;

    public static final String LTM_AVAIL_BLUE_DESCRIPTION = "unknown";
    public static final String LTM_AVAIL_GRAY_DESCRIPTION = "unlicensed";
    public static final String LTM_AVAIL_GREEN_DESCRIPTION = "available";
    public static final String LTM_AVAIL_NONE_DESCRIPTION = "error";
    public static final String LTM_AVAIL_RED_DESCRIPTION = "offline";
    public static final String LTM_AVAIL_YELLOW_DESCRIPTION = "unavailable";
    public static final String LTM_STATUS_DISABLED_DESCRIPTION = "disabled";
    public static final String LTM_STATUS_DISABLED_BY_PARENT_DESCRIPTION = "disabled by parent";
    public static final String LTM_STATUS_ENABLED_DESCRIPTION = "enabled";
    public static final String LTM_STATUS_NONE_DESCRIPTION = "error";

    public static String LTM_PKTS_IN = "pkts_in";
    public static String LTM_PKTS_OUT = "pkts_out";
    public static String LTM_BITS_IN = "bits-in";
    public static String LTM_BITS_OUT = "bits-out";
    public static String LTM_CUR_CONNS = "cur_conns";
    public static String LTM_MAX_CONNS = "max_conns";
    public static String LTM_TOT_CONNS = "tot_conns";

    /**
     * Wrapped with Collections.synchronizedMap, so single puts and lookups from different threads
     * are synchronized. Looping over its keys still needs the caller to hold the map's lock.
     */
    public static Map<String, StatInformationState> STANDARD_ADC_STATS_INFO = Collections.synchronizedMap(
            new HashMap<String, StatInformationState>());

    // Must be after the static ADC vars above
    static {
        // Each entry's key is the same constant passed to setName, so the map key and the stat's
        // own name always match. Java runs static initializers in the order they appear in the
        // text, so these LTM_ constants already hold their values here.
        STANDARD_ADC_STATS_INFO.put(LTM_PKTS_IN,
                new StatInformationState().setName(LTM_PKTS_IN).setDisplayName("Incoming Packet Count")
                        .setUnit("packets").setCategory("ltm"));
        STANDARD_ADC_STATS_INFO.put(LTM_PKTS_OUT,
                new StatInformationState().setName(LTM_PKTS_OUT).setDisplayName("Outgoing Packet Count")
                        .setUnit("packets").setCategory("ltm"));
        STANDARD_ADC_STATS_INFO.put(LTM_BITS_IN,
                new StatInformationState().setName(LTM_BITS_IN).setDisplayName("Incoming Bit Count")
                        .setUnit("bits").setCategory("ltm"));
        STANDARD_ADC_STATS_INFO.put(LTM_BITS_OUT,
                new StatInformationState().setName(LTM_BITS_OUT).setDisplayName("Outgoing Bit Count")
                        .setUnit("bits").setCategory("ltm"));
        STANDARD_ADC_STATS_INFO.put(LTM_CUR_CONNS,
                new StatInformationState().setName(LTM_CUR_CONNS).setDisplayName("Current Connection Count")
                        .setUnit("connections").setCategory("ltm"));
        STANDARD_ADC_STATS_INFO.put(LTM_MAX_CONNS,
                new StatInformationState().setName(LTM_MAX_CONNS).setDisplayName("Maximum Connection Count")
                        .setUnit("connections").setCategory("ltm"));
        STANDARD_ADC_STATS_INFO.put(LTM_TOT_CONNS,
                new StatInformationState().setName(LTM_TOT_CONNS).setDisplayName("Total Connection Count")
                        .setUnit("connections").setCategory("ltm"));

    }

    /**
     * Never throws and returns nothing. A name that is not registered only produces a SEVERE log
     * line, so callers keep running either way.
     */
    public static void requireStat(String statName) {
        if (STANDARD_ADC_STATS_INFO.containsKey(statName)) {
            return;
        }
        LOGGER.severeFmt("REQUIRED STAT '%s' IS NOT PRESENT", statName);
    }

    /**
     * Returns as soon as every GET has been sent, before any response arrives. Results come back
     * only through the callbacks, with no set order between stats. An empty map sends nothing.
     */
    public static void requireStatsPresent(final URI statsInfoUri,
            final Map<String, StatInformationState> statsInfoByName) {
        // One completion is shared by every PUT and POST that this call sends. Success does
        // nothing and failure is only logged, so the caller never learns about a failed update.
        final RestRequestCompletion updateStandardStatCompletion = new RestRequestCompletion() {
            @Override
            public void completed(final RestOperation operation) {
            }

            @Override
            public void failed(final Exception ex, final RestOperation operation) {
                LOGGER.severeFmt("Stats Information Update Failure - %s failed because %s", operation.toString(),
                        RestHelper.throwableStackToString(ex));
            }
        };

        for (final String standardStatName : statsInfoByName.keySet()) {
            // Each loop pass captures its own final name and info, so every pair of callbacks
            // writes the body of the stat it asked about.
            final StatInformationState standardStatInfo = statsInfoByName.get(standardStatName);
            final RestRequestCompletion getStandardStatCompletion = new RestRequestCompletion() {
                @Override
                public void completed(final RestOperation operation) {
                    // The PUT goes back to the URI of the GET that succeeded, i.e. statsInfoUri
                    // extended by the stat name, and replaces the stored info with the local one.
                    final RestOperation putStandardStatOp = RestOperation.create().setUri(operation.getUri())
                            .setCompletion(updateStandardStatCompletion).setBody(standardStatInfo);
                    RestRequestSender.sendPut(putStandardStatOp);
                }

                @Override
                public void failed(final Exception ex, final RestOperation operation) {
                    // Only a 404 means the entry is absent. Any other failure is logged and stops
                    // here, with no retry and no POST.
                    if (operation.getStatusCode() != 404) {
                        LOGGER.severeFmt("Stats Information Update Failure - GET of %s failed due to %s",
                                standardStatName, RestHelper.throwableStackToString(ex));
                        return;
                    }

                    // If it is not found, it hasn't has been added yet, do so now
                    final RestOperation postStandardStatOp = RestOperation.create().setUri(statsInfoUri)
                            .setCompletion(updateStandardStatCompletion).setBody(standardStatInfo);
                    // The POST targets the collection URI itself, not the per-stat URI that
                    // returned 404.
                    RestRequestSender.sendPost(postStandardStatOp);
                }
            };

            // The stat name is appended as the last path segment of statsInfoUri through
            // RestHelper.extendUriSafe.
            final RestOperation getStandardStatOp = RestOperation.create()
                    .setUri(RestHelper.extendUriSafe(statsInfoUri, standardStatName))
                    .setCompletion(getStandardStatCompletion);
            RestRequestSender.sendGet(getStandardStatOp);
        }
    }

}
