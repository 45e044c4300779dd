/*
 * Holds the dimension name/value pairs that identify one existing entity.
 */
package com.f5.rest.workers.analytics.avr;

import java.util.ArrayList;

public class AvrExistingEntitie {
	ArrayList<AvrDimensionElement> dimensions;
}
