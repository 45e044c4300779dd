/*
 * Holds a link to another resource, optionally marked as a subcollection. Equality and hashing use
 * the link alone, so two references to one URI are equal whatever isSubcollection holds.
 */
package com.f5.rest.common;

import java.net.URI;

/**
 * Represents a pointer to another resource
 *
 *
 */
public class RestReference {
    public URI link;

    /**
     * Stays null unless a constructor is given true, so a false flag is left absent rather than
     * stored.
     */
    public Boolean isSubcollection;

    public static final String FIELD_NAME_LINK = "link";
    public static final String FIELD_NAME_IS_SUBCOLLECTION = "isSubcollection";


    public RestReference() {
    }

    public RestReference(URI link) {
        this.link = link;
    }

    public RestReference(URI link, boolean isSubcollection) {
        this.link = link;
        if (isSubcollection) {
            this.isSubcollection = isSubcollection;
        }
    }


    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }

        RestReference otherRef = (RestReference) other;
        return this.link == otherRef.link || (this.link != null && this.link.equals(otherRef.link));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = prime + (this.link == null ? 0 : this.link.hashCode());
        return result;
    }

    public static boolean isNullOrEmpty(RestReference reference) {
        // A null reference, a null link, or a link equal to the parsed empty URI all count as
        // empty.
        return reference == null || reference.link == null || reference.link.equals(emptyUri);
    }


    /**
     * Shared instance that isNullOrEmpty compares against.
     */
    private static final URI emptyUri = URI.create("");

}
