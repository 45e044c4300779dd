package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;

/**
 * Represents a role resource
 */
public class RoleResource implements Comparable<RoleResource>{
    /**
     * Both fields start null; equals, hashCode and compareTo all accept null fields.
     */
    public RoleResource() {
        this(null, null);
    }

    public RoleResource(String resourceMask, RestOperation.RestMethod restMethod) {
        this.resourceMask = resourceMask;
        this.restMethod = restMethod;
    }

    // resource path mask; a "*" segment matches any segment
    public String resourceMask;
    public RestOperation.RestMethod restMethod;

    @Override
    public int hashCode() {
        int result = (resourceMask != null ? resourceMask.hashCode() : 0);
        result = 31 * result + (restMethod != null ? restMethod.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RoleResource that = (RoleResource) o;

        return (resourceMask != null ? resourceMask.equals(that.resourceMask) :
                that.resourceMask == null) && (restMethod != null ? restMethod.equals(that.restMethod) :
                that.restMethod == null);
    }

    /**
     * Orders by mask first and by method only when the masks tie. A null argument throws.
     */
    @Override
    public int compareTo(RoleResource comparedTo) {

        int comparisonOfPaths = compareResourceMasks(this.resourceMask, comparedTo.resourceMask);
        return (comparisonOfPaths != 0) ? comparisonOfPaths :
                compareRestMethods(this.restMethod, comparedTo.restMethod);
    }

    private static int compareResourceMasks(String fromMask, String toMask) {
        String[] thisMask = splitResourceMask(fromMask);
        String[] comparedMask = splitResourceMask(toMask);
        return compareResourcePathMasks(thisMask, comparedMask);
    }

    private static int compareRestMethods(RestOperation.RestMethod fromMethod,
                                          RestOperation.RestMethod toMethod) {
        if (fromMethod == null) {
            // A null method sorts before any non-null method.
            return (toMethod == null) ? 0 : -1;
        }

        if (toMethod == null) {
            return 1;
        }

        return fromMethod.compareTo(toMethod);
    }

    private static String[] splitResourceMask(String resourceMask) {
        if (resourceMask == null) {
            // A null mask becomes zero segments, so it sorts before any non-null mask, even "".
            return new String[0];
        }

        // A leading "/" yields an empty first segment and trailing empty segments are dropped,
        // e.g. "/a/b/" becomes ["", "a", "b"].
        return resourceMask.split("/");
    }

    // Compares two split resource masks segment by segment.
    // A mask with more segments orders after one with fewer segments.
    // For masks of equal length, differing non-wildcard segments decide the order;
    // otherwise the mask whose earliest differing wildcard comes first orders after the other.
    public static int compareResourcePathMasks(String[] thisMask, String[] comparedMask) {
        if (thisMask.length != comparedMask.length) {
            return (thisMask.length > comparedMask.length) ? 1 : -1;
        }
        int thisEarliestWildcard = Integer.MAX_VALUE;
        int comparedEarliestWildcard = Integer.MAX_VALUE;
        for (int i = 0; i < thisMask.length; i++) {
            int compareResult = thisMask[i].compareTo(comparedMask[i]);
            if (compareResult != 0) {
                if (thisMask[i].equals("*")) {
                    // thisMask is less restrictive at this location than compared.
                    thisEarliestWildcard = i;
                }
                else if (comparedMask[i].equals("*")) {
                    // compared is less restrictive at this location than thisMask.
                    comparedEarliestWildcard = i;
                }
                else {
                    // segments in the same position are different, and neither is a wildcard.
                    return compareResult;
                }
            }
        }

        if (thisEarliestWildcard == comparedEarliestWildcard) {
            return 0;
        } else if (thisEarliestWildcard > comparedEarliestWildcard) {
            return -1;
        } else {
            return 1;
        }
    }
}
