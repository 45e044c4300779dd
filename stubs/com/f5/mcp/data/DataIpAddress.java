// Stand-in for com.f5.mcp.data.DataIpAddress of the device's configuration daemon client library:
// an address field of a device stand-in record.
package com.f5.mcp.data;

public class DataIpAddress {

    private final String address;

    public DataIpAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return this.address;
    }
}
