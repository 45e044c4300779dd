/*
 * The four report feature names that POST validation accepts in reportFeatures; any other string,
 * or a repeated one, fails the request.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrGeneralDeclration {
	public static final String AVR_REPORT_FEATURES_TIME_AGGREGATED = "time-aggregated";
	public static final String AVR_REPORT_FEATURES_TIME_SERIES = "time-series";
	public static final String AVR_REPORT_FEATURES_EXISTING_ENTITIES = "existing-entities";
	public static final String AVR_REPORT_FEATURES_COUNT = "entities-count";
}
