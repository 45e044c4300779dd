// Stand-in for the message and record type descriptors of the device's configuration daemon
// schema (com.f5.mcp.schema). A record type's name is its key in the device stand-in's data file.
package com.f5.mcp.schema;

public final class SchemaType {

    private final String name;

    public SchemaType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
