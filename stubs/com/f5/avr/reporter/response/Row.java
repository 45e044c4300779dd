// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.response.Row: one row of
// a report, its values as strings in the order of ResultSet.getCols(); "" where a row has none.
package com.f5.avr.reporter.response;

import com.f5.avr.reporter.Wire;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Unlike a Thrift-generated struct it has no field-wise equals, hashCode or toString, so rows are
 * compared by identity.
 */
public class Row implements TSerializable {
    private static final TStruct STRUCT = new TStruct("Row");

    private List<String> values;

    public Row() { }

    public Row(List<String> values) {
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.stringList(out, 1, values);
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TProtocol in) throws TException {
        Wire.readStruct(in, field -> {
            switch (field.id) {
            case 1:
                if (Wire.is(in, field, TType.LIST)) {
                    values = Wire.readStrings(in);
                }
                return true;
            default:
                return false;
            }
        });
    }
}
