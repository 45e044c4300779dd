// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.request.Sort: one sort
// key of a report, a column name ("name", "id" or a measure) and "ASC" or "DESC".
package com.f5.avr.reporter.request;

import com.f5.avr.reporter.Wire;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Unlike a Thrift-generated struct it has no field-wise equals, hashCode or toString.
 */
public class Sort implements TSerializable {
    private static final TStruct STRUCT = new TStruct("Sort");

    private String measure;
    private String order;

    public Sort() { }

    Sort(Sort other) {
        this.measure = other.measure;
        this.order = other.order;
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.string(out, 1, measure);
        Wire.string(out, 2, order);
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TProtocol in) throws TException {
        Wire.readStruct(in, field -> {
            switch (field.id) {
            case 1:
                if (Wire.is(in, field, TType.STRING)) {
                    measure = in.readString();
                }
                return true;
            case 2:
                if (Wire.is(in, field, TType.STRING)) {
                    order = in.readString();
                }
                return true;
            default:
                return false;
            }
        });
    }
}
