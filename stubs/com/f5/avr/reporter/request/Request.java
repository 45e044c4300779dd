// Stand-in for the reporting service's Thrift struct com.f5.avr.reporter.request.Request: one
// report query. client_module names the module; entity or entities (the first is used) the entity
// whose values make the rows; measures the value columns. Row paging is given as decimal strings.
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
 * Implements only TSerializable, so unlike a Thrift-generated struct it has no field-wise equals,
 * hashCode or toString: a request and its deepCopy compare unequal, and requests used as map keys
 * match only by identity.
 */
public class Request implements TSerializable {
    private static final TStruct STRUCT = new TStruct("Request");

    private RequestType request_type;
    private String client_module;
    private String entity;
    private List<String> entities;
    private List<String> measures;
    private Context context;
    private List<Sort> sort_by;
    private String rows_first;
    private String rows_num;
    private Boolean include_others;
    private Boolean include_total;

    public Request() { }

    /**
     * A copy sharing nothing mutable with this request.
     */
    public Request deepCopy() {
        Request copy = new Request();
        copy.request_type = request_type;
        copy.client_module = client_module;
        copy.entity = entity;
        copy.entities = entities == null ? null : new ArrayList<String>(entities);
        copy.measures = measures == null ? null : new ArrayList<String>(measures);
        copy.context = context == null ? null : new Context(context);
        if (sort_by != null) {
            copy.sort_by = new ArrayList<Sort>();
            for (Sort sort : sort_by) {
                copy.sort_by.add(new Sort(sort));
            }
        }
        copy.rows_first = rows_first;
        copy.rows_num = rows_num;
        copy.include_others = include_others;
        copy.include_total = include_total;
        return copy;
    }

    public RequestType getRequest_type() {
        return request_type;
    }

    public void setRequest_type(RequestType request_type) {
        this.request_type = request_type;
    }

    public String getClient_module() {
        return client_module;
    }

    public void setClient_module(String client_module) {
        this.client_module = client_module;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public List<String> getEntities() {
        return entities;
    }

    public void setEntities(List<String> entities) {
        this.entities = entities;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public List<Sort> getSort_by() {
        return sort_by;
    }

    public void setSort_by(List<Sort> sort_by) {
        this.sort_by = sort_by;
    }

    public void setSort_byIsSet(boolean value) {
        if (!value) {
            this.sort_by = null;
        }
    }

    public String getRows_first() {
        return rows_first;
    }

    public void setRows_first(String rows_first) {
        this.rows_first = rows_first;
    }

    public void setRows_firstIsSet(boolean value) {
        if (!value) {
            this.rows_first = null;
        }
    }

    public String getRows_num() {
        return rows_num;
    }

    public void setRows_num(String rows_num) {
        this.rows_num = rows_num;
    }

    public void setRows_numIsSet(boolean value) {
        if (!value) {
            this.rows_num = null;
        }
    }

    public boolean isInclude_others() {
        return include_others != null && include_others;
    }

    public void setInclude_others(boolean include_others) {
        this.include_others = include_others;
    }

    public boolean isInclude_total() {
        return include_total != null && include_total;
    }

    public void setInclude_total(boolean include_total) {
        this.include_total = include_total;
    }

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        if (request_type != null) {
            Wire.begin(out, 1, TType.I32);
            out.writeI32(request_type.getValue());
            out.writeFieldEnd();
        }
        Wire.string(out, 2, client_module);
        Wire.string(out, 3, entity);
        Wire.stringList(out, 4, entities);
        Wire.stringList(out, 5, measures);
        Wire.struct(out, 6, context);
        Wire.structList(out, 7, sort_by);
        Wire.string(out, 8, rows_first);
        Wire.string(out, 9, rows_num);
        writeBool(out, 10, include_others);
        writeBool(out, 11, include_total);
        out.writeFieldStop();
        out.writeStructEnd();
    }

    private static void writeBool(TProtocol out, int id, Boolean value) throws TException {
        if (value != null) {
            Wire.begin(out, id, TType.BOOL);
            out.writeBool(value);
            out.writeFieldEnd();
        }
    }

    @Override
    public void read(TProtocol in) throws TException {
        Wire.readStruct(in, field -> {
            switch (field.id) {
            case 1:
                if (Wire.is(in, field, TType.I32)) {
                    request_type = RequestType.findByValue(in.readI32());
                }
                return true;
            case 2:
                if (Wire.is(in, field, TType.STRING)) {
                    client_module = in.readString();
                }
                return true;
            case 3:
                if (Wire.is(in, field, TType.STRING)) {
                    entity = in.readString();
                }
                return true;
            case 4:
                if (Wire.is(in, field, TType.LIST)) {
                    entities = Wire.readStrings(in);
                }
                return true;
            case 5:
                if (Wire.is(in, field, TType.LIST)) {
                    measures = Wire.readStrings(in);
                }
                return true;
            case 6:
                if (Wire.is(in, field, TType.STRUCT)) {
                    context = new Context();
                    context.read(in);
                }
                return true;
            case 7:
                if (Wire.is(in, field, TType.LIST)) {
                    sort_by = Wire.readStructs(in, Sort::new);
                }
                return true;
            case 8:
                if (Wire.is(in, field, TType.STRING)) {
                    rows_first = in.readString();
                }
                return true;
            case 9:
                if (Wire.is(in, field, TType.STRING)) {
                    rows_num = in.readString();
                }
                return true;
            case 10:
                if (Wire.is(in, field, TType.BOOL)) {
                    include_others = in.readBool();
                }
                return true;
            case 11:
                if (Wire.is(in, field, TType.BOOL)) {
                    include_total = in.readBool();
                }
                return true;
            default:
                return false;
            }
        });
    }
}
