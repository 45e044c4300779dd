// Stand-in for com.f5.mcp.schema.Bool of the device's configuration daemon schema: the flag value
// as the device stand-in writes it in text fields.
package com.f5.mcp.schema;

public final class Bool {

    public static final Bool TRUE = new Bool("true");

    private final String text;

    private Bool(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
