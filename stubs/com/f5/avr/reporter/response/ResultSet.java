// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.response.ResultSet: a
// report's column names, its rows, the number of entity values before paging (total) and the
// length in seconds of its time buckets (time_granularity).
package com.f5.avr.reporter.response;

import com.f5.avr.reporter.Wire;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Unlike a Thrift-generated struct it has no field-wise equals, hashCode or toString, so result
 * sets with the same columns and rows compare unequal.
 */
public class ResultSet implements TSerializable {
    private static final TStruct STRUCT = new TStruct("ResultSet");

    private List<String> cols;
    private Rowset rowset;
    private long total;
    private int time_granularity;

    public ResultSet() { }

    public ResultSet(List<String> cols, Rowset rowset, long total, int time_granularity) {
        this.cols = cols;
        this.rowset = rowset;
        this.total = total;
        this.time_granularity = time_granularity;
    }

    public List<String> getCols() {
        return cols;
    }

    public Rowset getRowset() {
        return rowset;
    }

    public long getTotal() {
        return total;
    }

    public int getTime_granularity() {
        return time_granularity;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.stringList(out, 1, cols);
        Wire.struct(out, 2, rowset);
        Wire.begin(out, 3, TType.I64);
        out.writeI64(total);
        out.writeFieldEnd();
        Wire.begin(out, 4, TType.I32);
        out.writeI32(time_granularity);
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
                    cols = Wire.readStrings(in);
                }
                return true;
            case 2:
                if (Wire.is(in, field, TType.STRUCT)) {
                    rowset = new Rowset();
                    rowset.read(in);
                }
                return true;
            case 3:
                if (Wire.is(in, field, TType.I64)) {
                    total = in.readI64();
                }
                return true;
            case 4:
                if (Wire.is(in, field, TType.I32)) {
                    time_granularity = in.readI32();
                }
                return true;
            default:
                return false;
            }
        });
    }
}
