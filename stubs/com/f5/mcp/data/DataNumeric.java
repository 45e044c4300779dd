// Stand-in for com.f5.mcp.data.DataNumeric of the device's configuration daemon client library:
// a simple (number or flag) field of a device stand-in record, printed as its text.
package com.f5.mcp.data;

public class DataNumeric {

    private final String value;

    public DataNumeric(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
