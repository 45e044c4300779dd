/*
 * Comparison operators a filter may use; existing-entities requests accept only
 * OPERATOR_TYPE_EQUAL or OPERATOR_TYPE_LIKE on their entity filter.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrFilterPredicates {
	
	public enum AvrFilterPredicate {
		OPERATOR_TYPE_EQUAL,
		OPERATOR_TYPE_NOT_EQUAL,
		OPERATOR_TYPE_GREATER_THAN,
		OPERATOR_TYPE_LOWER_THAN,
		OPERATOR_TYPE_GREATER_THAN_OR_EQUAL,
		OPERATOR_TYPE_LOWER_THAN_OR_EQUAL,
		OPERATOR_TYPE_LIKE,
	}
}
