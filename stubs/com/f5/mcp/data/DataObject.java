// Stand-in for com.f5.mcp.data.DataObject of the device's configuration daemon client library:
// one record of the device stand-in (DaemonStandIn), its fields kept as text.
package com.f5.mcp.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataObject {

    /**
     * The value getSimpleDefault reports for a field the record does not have.
     */
    private static final String SIMPLE_DEFAULT = "0";

    private final Map<String, String> fields;

    public DataObject(Map<String, String> fields) {
        this.fields = new LinkedHashMap<String, String>(fields);
    }

    public boolean isEmpty() {
        return this.fields.isEmpty();
    }

    /**
     * @return the field's value, or null when the record does not have it
     */
    public String getString(String field) {
        return this.fields.get(field);
    }

    /**
     * @return the field's address, or null when the record does not have it
     */
    public DataIpAddress getIpAddress(String field) {
        String value = this.fields.get(field);
        return value == null ? null : new DataIpAddress(value);
    }

    /**
     * @return the field's MAC address text, or null when the record does not have it
     */
    public String getMacAddress(String field) {
        return this.fields.get(field);
    }

    /**
     * @return the field's value, or the default value when the record does not have it
     */
    public DataNumeric getSimpleDefault(String field) {
        String value = this.fields.get(field);
        return new DataNumeric(value == null ? SIMPLE_DEFAULT : value);
    }
}
