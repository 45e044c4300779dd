/*
 * Pairs a dimension name with one concrete value of that dimension.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrDimensionElement {
	public String dimensionName;
    public String value;
}
