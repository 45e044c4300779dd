/*
 * Decides by field name alone, with no state, whether a field holds references. This lets the
 * indexer and the filter parser treat reference fields alike wherever they appear in a state.
 */
package com.f5.rest.workers.indexing;

/**
 * Tells the indexer and the filter parser what kind of value a state field holds. Fields are
 * typed by name, wherever they appear in a state: a field whose name ends in "Reference" or
 * "References" (deviceReference, groupReferences, ...) holds RestReference objects.
 */
public class IndexSchema {

    public enum SchemaType {
        /**
         * A RestReference ({"link": uri}) or an array of them.
         */
        REFERENCE
    }

    private static final String REFERENCE_SUFFIX = "Reference";
    private static final String REFERENCES_SUFFIX = "References";

    public IndexSchema() {
    }

    /**
     * @param field a field name, or an a/b path, in which case its last element is typed.
     */
    public boolean isType(String field, SchemaType type) {
        if (field == null || type == null) {
            return false;
        }
        // Keeps the text after the last '/', e.g. "a/deviceReference" becomes "deviceReference".
        // Without a slash, lastIndexOf gives -1 and the whole name is kept.
        String name = field.substring(field.lastIndexOf('/') + 1);
        switch (type) {
        case REFERENCE:
            // The length checks exclude a name that is only the suffix, so "Reference" or
            // "References" on its own is not a reference field.
            return (name.length() > REFERENCE_SUFFIX.length() && name.endsWith(REFERENCE_SUFFIX))
                    || (name.length() > REFERENCES_SUFFIX.length() && name.endsWith(REFERENCES_SUFFIX));
        default:
            return false;
        }
    }
}
