package com.f5.rest.workers.analytics;

/**
 * Index metadata kept with each analysis task. Its field is package-private, so only this package
 * reads or sets it.
 */
public class EventAnalyticsIndexMetadata {
	// The total number of events collected for indexing
	long totalEventCount;
}
