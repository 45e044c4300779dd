/*
 * Carries the total number of collected entities as one long count.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrEntitiesCount {
	public long totalCollectedEntities;
}
