// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.metadata.MeasureMetadata: the
// metadata of a measure; tmsh_name is the metric name that report requests use.
package com.f5.avr.reporter.metadata;

import com.f5.avr.reporter.Wire;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift-generated structs implement TBase and define equals and hashCode. This stub implements
 * only TSerializable, so equal metadata objects still compare unequal.
 */
public class MeasureMetadata implements TSerializable {
    private static final TStruct STRUCT = new TStruct("MeasureMetadata");

    private String tmsh_name;

    public MeasureMetadata() { }

    public MeasureMetadata(String tmsh_name) {
        this.tmsh_name = tmsh_name;
    }

    public String getTmsh_name() {
        return tmsh_name;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.string(out, 1, tmsh_name);
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TProtocol in) throws TException {
        Wire.readStruct(in, field -> {
            switch (field.id) {
            case 1:
                if (Wire.is(in, field, TType.STRING)) {
                    tmsh_name = in.readString();
                }
                return true;
            default:
                return false;
            }
        });
    }
}
