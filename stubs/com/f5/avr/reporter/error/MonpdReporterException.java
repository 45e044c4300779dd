// Stand-in for the reporting service's Thrift exception
// com.f5.avr.reporter.error.MonpdReporterException: a report the service refuses. errorMessage
// holds one "%s" per entry of errorParams, in order; it is sent back as a field of the reply.
package com.f5.avr.reporter.error;

import com.f5.avr.reporter.Wire;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift-generated exceptions implement TBase and define equals and hashCode. This stub implements
 * only TSerializable and keeps Object's identity equality.
 */
public class MonpdReporterException extends TException implements TSerializable {
    private static final long serialVersionUID = 1L;
    private static final TStruct STRUCT = new TStruct("MonpdReporterException");

    private String errorMessage;
    private List<ErrorParam> errorParams = new ArrayList<ErrorParam>();

    public MonpdReporterException() { }

    public MonpdReporterException(String errorMessage, List<ErrorParam> errorParams) {
        this.errorMessage = errorMessage;
        this.errorParams = errorParams;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<ErrorParam> getErrorParams() {
        return errorParams;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.string(out, 1, errorMessage);
        Wire.structList(out, 2, errorParams);
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TProtocol in) throws TException {
        Wire.readStruct(in, field -> {
            switch (field.id) {
            case 1:
                if (Wire.is(in, field, TType.STRING)) {
                    errorMessage = in.readString();
                }
                return true;
            case 2:
                if (Wire.is(in, field, TType.LIST)) {
                    errorParams = Wire.readStructs(in, ErrorParam::new);
                }
                return true;
            default:
                return false;
            }
        });
    }
}
