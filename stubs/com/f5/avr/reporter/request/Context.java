// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.request.Context: what a
// report is restricted to: a timeframe, filters on its rows and a drilldown (entity name to the
// ids of the entity values that samples must belong to).
package com.f5.avr.reporter.request;

import com.f5.avr.reporter.Wire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Unlike a Thrift-generated struct it has no field-wise equals, hashCode or toString, and its copy
 * constructor is not public; copying goes through Request.deepCopy.
 */
public class Context implements TSerializable {
    private static final TStruct STRUCT = new TStruct("Context");

    private Timeframe timeframe;
    private List<FilterPredicate> filter;
    private Map<String, List<String>> drilldown;

    public Context() { }

    Context(Context other) {
        this.timeframe = other.timeframe == null ? null : new Timeframe(other.timeframe);
        if (other.filter != null) {
            this.filter = new ArrayList<FilterPredicate>();
            for (FilterPredicate predicate : other.filter) {
                this.filter.add(new FilterPredicate(predicate));
            }
        }
        if (other.drilldown != null) {
            this.drilldown = new HashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> entry : other.drilldown.entrySet()) {
                this.drilldown.put(entry.getKey(), entry.getValue() == null ? null : new ArrayList<String>(entry.getValue()));
            }
        }
    }

    public Timeframe getTimeframe() {
        return timeframe;
    }

    public void setTimeframe(Timeframe timeframe) {
        this.timeframe = timeframe;
    }

    public List<FilterPredicate> getFilter() {
        return filter;
    }

    public void setFilter(List<FilterPredicate> filter) {
        this.filter = filter;
    }

    public void setFilterIsSet(boolean value) {
        if (!value) {
            this.filter = null;
        }
    }

    public Map<String, List<String>> getDrilldown() {
        return drilldown;
    }

    public void setDrilldown(Map<String, List<String>> drilldown) {
        this.drilldown = drilldown;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        Wire.struct(out, 1, timeframe);
        Wire.structList(out, 2, filter);
        if (drilldown != null) {
            Wire.begin(out, 3, TType.MAP);
            out.writeMapBegin(new TMap(TType.STRING, TType.LIST, drilldown.size()));
            for (Map.Entry<String, List<String>> entry : drilldown.entrySet()) {
                out.writeString(entry.getKey());
                Wire.writeStrings(out, entry.getValue());
            }
            out.writeMapEnd();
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
                if (Wire.is(in, field, TType.STRUCT)) {
                    timeframe = new Timeframe();
                    timeframe.read(in);
                }
                return true;
            case 2:
                if (Wire.is(in, field, TType.LIST)) {
                    filter = Wire.readStructs(in, FilterPredicate::new);
                }
                return true;
            case 3:
                if (Wire.is(in, field, TType.MAP)) {
                    drilldown = Wire.readMap(in, Wire::readStrings);
                }
                return true;
            default:
                return false;
            }
        });
    }
}
