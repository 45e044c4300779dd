/*
 * One entity filter: a dimension, a comparison predicate and the values it is matched against.
 */
package com.f5.rest.workers.analytics.avr;

import java.util.ArrayList;

public class AvrEntityFilter {
	public String dimensionName;
	public AvrFilterPredicates.AvrFilterPredicate predicate;
    public ArrayList<String> values;

}
