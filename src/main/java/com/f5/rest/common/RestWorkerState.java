package com.f5.rest.common;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fields common to worker state. The FIELD_NAME constants match the JSON keys of these fields,
 * which the differencer matches by name.
 */
public class RestWorkerState {

    public long                     generation;

    public long                     lastUpdateMicros;

    /**
     * Boxed, so it can be absent, unlike the primitive fields above.
     */
    public Long                     expirationMicros;

    public String                   kind;

    public URI                      selfLink;

    public static final String      FIELD_NAME_GENERATION                  = "generation";

    public static final String      FIELD_NAME_LAST_UPDATE_MICROS          = "lastUpdateMicros";

    public static final String      FIELD_NAME_KIND                        = "kind";

    public static final String      FIELD_NAME_SELF_LINK                   = "selfLink";

    public static final String      FIELD_NAME_ID                          = "id";

    public static final String      FIELD_NAME_ITEMS                       = "items";

    /**
     * Suffix added to a property name to form a related field name.
     */
    public static final String      FIELD_NAME_ENUM_VALUES_SUFFIX = "EnumValues";

    /**
     * Describes the properties of a state type rather than holding state values.
     */
    public static class RestWorkerStateDescription extends RestWorkerState {

        public Map<String, String> propertyDocumentationComments = new HashMap<String, String>();

        /**
         * Property name to type mapping
         */
        public Map<String, String> fieldTypeMap                  = new HashMap<String, String>();

        /**
         * Property name to indexing data storage boolean mapping
         */
        public Map<String, Boolean> indexStorageMap              = new HashMap<String, Boolean>();

        /**
         * Properties not included in the all content string for indexing
         */
        public Set<String> indexAllContentExclusionMap  = new HashSet<String>();

        /**
         * Name of the single property taken as the primary key.
         */
        public String primaryKeyPropertyName;

        /**
         * List of Key names (combination uniquely defines the object)
         *
         */
        public List<String> naturalKeyPropertyNames = new ArrayList<>();

        /**
         * List of property names whose instances are expanded together with their keys.
         */
        public List<String> expandAllWithKeysPropertyNames = new ArrayList<>();
    }
}
