// Stand-in for the reporting server behind com.f5.avr.reporter.ReportRunner: answers the calls of
// ReportRunner.Client with TBinaryProtocol on 127.0.0.1, one thread per connection, from samples
// loaded from a JSON file:
//   java ... com.f5.avr.reporter.ReportServer --port=9090 --data=stubs/avr-samples.json
// The file: {"modules": {"<module>": {
//     "tmsh_display_name": "<analytics module name>",
//     "entities": {"<entity>": {"tmsh_name": "<dimension name>"}, ...},
//     "measures": {"<measure>": {"tmsh_name": "<metric name>", "aggregation": "avg|sum|max|min"}, ...},
//     "samples": [{"time": <unix seconds, or 0 or less for seconds before the server started>,
//                  "<entity>": "<value name>", ..., "<measure>": <number>, ...}, ...]}, ...}}
package com.f5.avr.reporter;

import com.f5.avr.reporter.error.MonpdReporterException;
import com.f5.avr.reporter.metadata.EntityMetadata;
import com.f5.avr.reporter.metadata.MeasureMetadata;
import com.f5.avr.reporter.metadata.ModuleMetadata;
import com.f5.avr.reporter.request.Request;

import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

public class ReportServer implements TProcessor {
    private final ReportStore store;

    ReportServer(ReportStore store) {
        this.store = store;
    }

    public static void main(String[] args) throws Exception {
        int port = 9090;
        String data = null;
        for (String arg : args) {
            if (arg.startsWith("--port=")) {
                port = Integer.parseInt(arg.substring("--port=".length()));
            } else if (arg.startsWith("--data=")) {
                data = arg.substring("--data=".length());
            } else {
                throw new IllegalArgumentException("Unknown argument " + arg);
            }
        }
        if (data == null) {
            throw new IllegalArgumentException("Usage: ReportServer [--port=9090] --data=<samples.json>");
        }
        ReportStore store = ReportStore.load(Paths.get(data));
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
        // The pool hands each accepted connection to a thread of its own for as long as it is open.
        TThreadPoolServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(new ReportServer(store))
                .protocolFactory(new TBinaryProtocol.Factory()));
        System.out.println("Reporting server on 127.0.0.1:" + port + " with " + data);
        server.serve();
    }

    /**
     * Reads one call and writes its reply: the result as field 0, or a MonpdReporterException as
     * field 1. An unknown method or a failure of the server itself is answered with an EXCEPTION
     * message.
     */
    @Override
    public void process(TProtocol in, TProtocol out) throws TException {
        TMessage call = in.readMessageBegin();
        Request request = null;
        String first = null;
        String second = null;
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            if (field.id == 1 && field.type == TType.STRUCT) {
                request = new Request();
                request.read(in);
            } else if (field.id == 1 && field.type == TType.STRING) {
                first = in.readString();
            } else if (field.id == 2 && field.type == TType.STRING) {
                second = in.readString();
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        in.readMessageEnd();

        int id = 0;
        byte type = TType.MAP;
        TProtocol.WriteCallback<TProtocol> result;
        try {
            switch (call.name) {
            case "runReport":
                type = TType.STRUCT;
                result = store.runReport(request == null ? new Request() : request)::write;
                break;
            case "getModules": {
                Map<String, ModuleMetadata> modules = store.getModules();
                result = p -> Wire.writeStructMap(p, modules);
                break;
            }
            case "getEntities": {
                Map<String, EntityMetadata> entities = store.getEntities(first);
                result = p -> Wire.writeStructMap(p, entities);
                break;
            }
            case "getMeasures": {
                Map<String, MeasureMetadata> measures = store.getMeasures(first, second);
                result = p -> Wire.writeStructMap(p, measures);
                break;
            }
            case "getAggrLevelDist": {
                Map<String, Integer> levels = store.getAggrLevelDist(request == null ? new Request() : request);
                result = p -> {
                    p.writeMapBegin(new TMap(TType.STRING, TType.I32, levels.size()));
                    for (Map.Entry<String, Integer> entry : levels.entrySet()) {
                        p.writeString(entry.getKey());
                        p.writeI32(entry.getValue());
                    }
                    p.writeMapEnd();
                };
                break;
            }
            default:
                fail(out, call, new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Unknown method " + call.name));
                return;
            }
        } catch (MonpdReporterException e) {
            id = 1;
            type = TType.STRUCT;
            result = e::write;
        } catch (RuntimeException e) {
            fail(out, call, new TApplicationException(TApplicationException.INTERNAL_ERROR, call.name + " failed: " + e));
            return;
        }
        out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
        out.writeStructBegin(new TStruct(call.name + "_result"));
        Wire.begin(out, id, type);
        result.call(out);
        out.writeFieldEnd();
        out.writeFieldStop();
        out.writeStructEnd();
        out.writeMessageEnd();
        out.getTransport().flush();
    }

    private static void fail(TProtocol out, TMessage call, TApplicationException failure) throws TException {
        out.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
        failure.write(out);
        out.writeMessageEnd();
        out.getTransport().flush();
    }
}
