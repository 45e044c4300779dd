// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.error.ErrorParam: an
// entity or measure, by its name, that a MonpdReporterException message refers to.
package com.f5.avr.reporter.error;

import com.f5.avr.reporter.Wire;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift-generated structs implement TBase and define equals and hashCode. This stub implements
 * only TSerializable and keeps Object identity, so two params with the same fields compare
 * unequal.
 */
public class ErrorParam implements TSerializable {
    private static final TStruct STRUCT = new TStruct("ErrorParam");

    private String name;
    private ErrorParamType param_type;

    public ErrorParam() { }

    public ErrorParam(String name, ErrorParamType param_type) {
        this.name = name;
        this.param_type = param_type;
    }

    public String getName() {
        return name;
    }

    public ErrorParamType getParam_type() {
        return param_type;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.string(out, 1, name);
        if (param_type != null) {
            Wire.begin(out, 2, TType.I32);
            out.writeI32(param_type.getValue());
            out.writeFieldEnd();
        }
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TProtocol in) throws TException {
        Wire.readStruct(in, field -> {
            switch (field.id) {
            case 1:
                if (Wire.is(in, field, TType.STRING)) {
                    name = in.readString();
                }
                return true;
            case 2:
                if (Wire.is(in, field, TType.I32)) {
                    param_type = ErrorParamType.findByValue(in.readI32());
                }
                return true;
            default:
                return false;
            }
        });
    }
}
