package com.f5.rest.workers.difference;

import com.f5.rest.common.RestReference;

import java.util.List;
import java.util.Map;

/**
 * Data structure meant to describe how to do the comparison
 */
public class DifferenceParameters {

    // One of the resource collection or resource instance kind describes what this
    // set of comparison parameters is about.
    public String kind;

    // referring to the source resource
    public RestReference sourceReference;

    // referring to the target resource
    public RestReference targetReference;

    // optional reference to a transform rule set
    public RestReference transformReference;

    /**
     * Different ways to compare
     */
    public enum ComparisonType {
        /**
         * don't bother comparing, I'll tell you something is different
         */
        NONE,

        /**
         * only compare the natural key of the resource, fail if there is none
         */
        NATURAL_KEY,

        /**
         * only compare the primary key of the resource, fail if there is none
         */
        PRIMARY_KEY,

        /**
         * only the natural key of the resource first, if not then compare against
         * the primary key
         */
        PRIMARY_AND_NATURAL_KEY,
    }

    /**
     * A hint on what is a good way to compare a resource.
     */
    public ComparisonType comparisonKeyType;

    /**
     * optional list of fields names to include - maybe the input hints that some
     * of the field values are inflated (i.e. expanded) references, so we have to
     * follow them in order to get the full field data.
     */
    public List<String> fieldNamesToInclude;

    /**
     * optional list of fields names to ignore - maybe the schema is only half
     * made to match the schema on the target side of the comparison
     */
    public List<String> fieldNamesToIgnore;

    /**
     * hint on if the state read operations for the input should inflate
     * references or not
     */
    public Boolean inflateReferencesRequest;

    /**
     * parameters for sub collection of the main comparison object
     */
    public Map<String, DifferenceParameters> parametersPerSubCollectionKind;
}
