/*
 * Holds the options a state differencer reads: whether the state is a collection, whether base
 * worker-state fields or the last-update timestamp are skipped, extra field names to skip, and the
 * identifying field name for each collection property.
 */
package com.f5.rest.common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestWorkerStateDifferencerParams {

    public static RestWorkerStateDifferencerParams create(
            boolean ignoreRestWorkerStateFields) {
        RestWorkerStateDifferencerParams params = new RestWorkerStateDifferencerParams();
        params.ignoreRestWorkerStateFields = ignoreRestWorkerStateFields;
        return params;
    }

    public boolean isCollection;
    public boolean ignoreRestWorkerStateFields;
    public boolean ignoreLastUpdateMicros;
    public Map<String, String> primaryKeysPerProperty = new HashMap<String, String>();
    public List<String> fieldNamesToIgnore = new ArrayList<String>();

    public void setPrimaryKeysFromType(String collectionPropertyName, Class<?> collectionItemPodo) {
        // The key field is found by reflection on the item class.
        Field primaryKeyField = ReflectionHelper.getPrimaryAndNaturalKeyFields(collectionItemPodo, new ArrayList<Field>());
        // Registering the same property name again replaces its earlier key.
        primaryKeysPerProperty.put(collectionPropertyName, primaryKeyField.getName());
    }
}
