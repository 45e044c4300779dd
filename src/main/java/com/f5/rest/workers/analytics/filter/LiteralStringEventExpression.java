package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A literal string
 */
public class LiteralStringEventExpression extends LiteralEventExpression {

    private final String s;
    private boolean isWildcard = false;

    public LiteralStringEventExpression(String str) {
        String s1 = str;

        if (isRegex(s1)) {
            // we want to strip out the slashes...
            s1 = s1.substring(1, s1.length() - 1);
            isWildcard = true;
        } else if (isWildcard(s1)) {
            s1 = s1.replace("*", ".*");
            s1 = s1.replace("?", ".");
            isWildcard = true;
        }

        this.s = s1;
    }

    /**
     * Returns true if we are a regex
     */
    private boolean isRegex(String s) {
        if (s.startsWith("/") && s.endsWith("/") && s.length() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if we have a wildcard, false otherwise
     */
    private boolean isWildcard(String s) {
        if (s.indexOf('*') > -1 || s.indexOf('?') > -1) {
            return true;
        }
        return false;
    }

    /**
     * @return for a wildcard or regex, 0 if the element matches and -1 otherwise; else the
     * lexicographic comparison of the element's string value with this.
     * <p/>
     * <p/><em>Implementation Note:</em> If element is not a primitive, we throw an IllegalArgumentException.
     */
    @Override
    public int compare(JsonElement e) {
        if (e.isJsonPrimitive()) {
            JsonPrimitive prim = e.getAsJsonPrimitive();
            if (isWildcard) {
                // use regex
                if (prim.getAsString().matches(s)) {
                    return 0;
                }
                // arbitrary but consistent
                return -1;
            } else {
                return prim.getAsString().compareTo(s);
            }
        }
        throw new IllegalArgumentException("unable to compare " + e);
    }

    @Override
    public String getStringValue() {
        return s;
    }

    @Override
    public String toString() {
        return s;
    }
}
