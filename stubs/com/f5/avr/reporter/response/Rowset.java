// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.response.Rowset: the rows
// of a report and how many there are.
package com.f5.avr.reporter.response;

import com.f5.avr.reporter.Wire;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Unlike a Thrift-generated struct it has no field-wise equals, hashCode or toString.
 */
public class Rowset implements TSerializable {
    private static final TStruct STRUCT = new TStruct("Rowset");

    private List<Row> rows;
    private int rows_num;

    public Rowset() { }

    public Rowset(List<Row> rows) {
        this.rows = rows;
        this.rows_num = rows.size();
    }

    public List<Row> getRows() {
        return rows;
    }

    public int getRows_num() {
        return rows_num;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.structList(out, 1, rows);
        Wire.begin(out, 2, TType.I32);
        out.writeI32(rows_num);
        out.writeFieldEnd();
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TProtocol in) throws TException {
        Wire.readStruct(in, field -> {
            switch (field.id) {
            case 1:
                if (Wire.is(in, field, TType.LIST)) {
                    rows = Wire.readStructs(in, Row::new);
                }
                return true;
            case 2:
                if (Wire.is(in, field, TType.I32)) {
                    rows_num = in.readI32();
                }
                return true;
            default:
                return false;
            }
        });
    }
}
