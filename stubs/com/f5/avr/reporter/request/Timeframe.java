// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.request.Timeframe: the
// report's time range, as unix seconds in decimal strings.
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
public class Timeframe implements TSerializable {
    private static final TStruct STRUCT = new TStruct("Timeframe");

    private String from;
    private String to;

    public Timeframe() { }

    Timeframe(Timeframe other) {
        this.from = other.from;
        this.to = other.to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.string(out, 1, from);
        Wire.string(out, 2, to);
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TProtocol in) throws TException {
        Wire.readStruct(in, field -> {
            switch (field.id) {
            case 1:
                if (Wire.is(in, field, TType.STRING)) {
                    from = in.readString();
                }
                return true;
            case 2:
                if (Wire.is(in, field, TType.STRING)) {
                    to = in.readString();
                }
                return true;
            default:
                return false;
            }
        });
    }
}
