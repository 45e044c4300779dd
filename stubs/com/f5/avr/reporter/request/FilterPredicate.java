// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.request.FilterPredicate:
// a condition on one column ("name", "id" or a measure) of a report's rows.
package com.f5.avr.reporter.request;

import com.f5.avr.reporter.Wire;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Unlike a Thrift-generated struct it has no field-wise equals, hashCode or toString, so two
 * predicates with the same column, operator and values compare unequal.
 */
public class FilterPredicate implements TSerializable {
    private static final TStruct STRUCT = new TStruct("FilterPredicate");

    private String measure;
    private FilterOperatorType filter_operator;
    private List<String> values;

    public FilterPredicate() { }

    FilterPredicate(FilterPredicate other) {
        this.measure = other.measure;
        this.filter_operator = other.filter_operator;
        this.values = other.values == null ? null : new ArrayList<String>(other.values);
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public FilterOperatorType getFilter_operator() {
        return filter_operator;
    }

    public void setFilter_operator(FilterOperatorType filter_operator) {
        this.filter_operator = filter_operator;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.string(out, 1, measure);
        if (filter_operator != null) {
            Wire.begin(out, 2, TType.I32);
            out.writeI32(filter_operator.getValue());
            out.writeFieldEnd();
        }
        Wire.stringList(out, 3, values);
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
                if (Wire.is(in, field, TType.I32)) {
                    filter_operator = FilterOperatorType.findByValue(in.readI32());
                }
                return true;
            case 3:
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
