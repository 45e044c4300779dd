// Stand-in for the reporting service's Thrift plumbing (com.f5.avr.reporter): shared helpers that
// the stand-in structs, ReportRunner.Client and ReportServer use to read and write Thrift fields.
package com.f5.avr.reporter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class Wire {
    private Wire() { }

    /** Reads one value of a field or an element. */
    public interface Reader<T> {
        T read(TProtocol in) throws TException;
    }

    /** Reads the value of one field of a struct; false for a field it does not know. */
    public interface FieldReader {
        boolean read(TField field) throws TException;
    }

    /** Reads a struct's fields with the reader, skipping the fields it does not know. */
    public static void readStruct(TProtocol in, FieldReader fields) throws TException {
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            if (!fields.read(field)) {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
    }

    /**
     * True if the field has the expected type; otherwise its value is skipped, as Thrift readers
     * do with fields they do not know.
     */
    public static boolean is(TProtocol in, TField field, byte type) throws TException {
        if (field.type == type) {
            return true;
        }
        TProtocolUtil.skip(in, field.type);
        return false;
    }

    public static void begin(TProtocol out, int id, byte type) throws TException {
        // Every field is written with an empty name. Thrift-generated structs pass each field's
        // declared name instead. The binary and compact protocols do not send names, but a
        // protocol that writes them, such as TSimpleJSONProtocol, would show empty keys here.
        out.writeFieldBegin(new TField("", type, (short) id));
    }

    public static void string(TProtocol out, int id, String value) throws TException {
        if (value != null) {
            begin(out, id, TType.STRING);
            out.writeString(value);
            out.writeFieldEnd();
        }
    }

    public static void struct(TProtocol out, int id, TSerializable value) throws TException {
        if (value != null) {
            begin(out, id, TType.STRUCT);
            value.write(out);
            out.writeFieldEnd();
        }
    }

    public static void stringList(TProtocol out, int id, List<String> values) throws TException {
        if (values != null) {
            begin(out, id, TType.LIST);
            writeStrings(out, values);
            out.writeFieldEnd();
        }
    }

    public static void writeStrings(TProtocol out, List<String> values) throws TException {
        out.writeListBegin(new TList(TType.STRING, values.size()));
        for (String value : values) {
            out.writeString(value);
        }
        out.writeListEnd();
    }

    public static List<String> readStrings(TProtocol in) throws TException {
        return readList(in, TProtocol::readString);
    }

    public static <T extends TSerializable> void structList(TProtocol out, int id, List<T> values) throws TException {
        if (values != null) {
            begin(out, id, TType.LIST);
            out.writeListBegin(new TList(TType.STRUCT, values.size()));
            for (T value : values) {
                value.write(out);
            }
            out.writeListEnd();
            out.writeFieldEnd();
        }
    }

    public static <T extends TSerializable> List<T> readStructs(TProtocol in, Supplier<T> factory) throws TException {
        return readList(in, struct(factory));
    }

    /** Reads a new struct that the factory makes. */
    private static <T extends TSerializable> Reader<T> struct(Supplier<T> factory) {
        return p -> {
            T value = factory.get();
            value.read(p);
            return value;
        };
    }

    public static <T> List<T> readList(TProtocol in, Reader<T> element) throws TException {
        TList list = in.readListBegin();
        List<T> values = new ArrayList<T>(list.size);
        for (int i = 0; i < list.size; i++) {
            values.add(element.read(in));
        }
        in.readListEnd();
        return values;
    }

    /** Writes a map with string keys; the map is written in its iteration order. */
    public static <T extends TSerializable> void writeStructMap(TProtocol out, Map<String, T> map) throws TException {
        out.writeMapBegin(new TMap(TType.STRING, TType.STRUCT, map.size()));
        for (Map.Entry<String, T> entry : map.entrySet()) {
            out.writeString(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeMapEnd();
    }

    public static <T extends TSerializable> Map<String, T> readStructMap(TProtocol in, Supplier<T> factory) throws TException {
        return readMap(in, struct(factory));
    }

    /** Reads a map with string keys, keeping the order in which the entries were written. */
    public static <T> Map<String, T> readMap(TProtocol in, Reader<T> value) throws TException {
        TMap map = in.readMapBegin();
        // Thrift-generated Java reads map fields into a HashMap, which does not keep the order in
        // which entries were written.
        Map<String, T> values = new LinkedHashMap<String, T>();
        for (int i = 0; i < map.size; i++) {
            String key = in.readString();
            values.put(key, value.read(in));
        }
        in.readMapEnd();
        return values;
    }
}
