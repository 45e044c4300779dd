/*
 * One requested grouping dimension; validation requires a non-null name and exactly one per
 * request.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrDimension {
	public String dimensionName;
}
