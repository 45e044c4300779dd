/*
 * Two plain integer fields saying how many report results to return and how many to skip first.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrPaginationOptions {
    /*
     * Pagination parameters for the report result.
     */
    
    public int numberOfResults; // Return the next numberOfResults data if available
    public int skipResults;     // Do not consider the next skipResults results while querying
}
