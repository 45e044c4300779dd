// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.metadata.ModuleMetadata: the
// metadata of a module; tmsh_display_name is the analytics module name that report workers ask for.
package com.f5.avr.reporter.metadata;

import com.f5.avr.reporter.Wire;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Implements only TSerializable, so unlike a Thrift-generated struct it has no field-wise equals,
 * hashCode or toString; two instances with the same name compare unequal.
 */
public class ModuleMetadata implements TSerializable {
    private static final TStruct STRUCT = new TStruct("ModuleMetadata");

    private String tmsh_display_name;

    public ModuleMetadata() { }

    public ModuleMetadata(String tmsh_display_name) {
        this.tmsh_display_name = tmsh_display_name;
    }

    public String getTmsh_display_name() {
        return tmsh_display_name;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.string(out, 1, tmsh_display_name);
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TProtocol in) throws TException {
        Wire.readStruct(in, field -> {
            switch (field.id) {
            case 1:
                if (Wire.is(in, field, TType.STRING)) {
                    tmsh_display_name = in.readString();
                }
                return true;
            default:
                return false;
            }
        });
    }
}
