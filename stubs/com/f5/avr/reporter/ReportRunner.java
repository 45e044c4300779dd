// Stand-in for the reporting service's Thrift service com.f5.avr.reporter.ReportRunner: its client.
// Each call is a CALL message whose argument struct holds the parameters as fields 1, 2...; the
// REPLY message holds a struct with the result as field 0, or a MonpdReporterException as field 1.
// ReportServer answers these calls.
package com.f5.avr.reporter;

import com.f5.avr.reporter.error.MonpdReporterException;
import com.f5.avr.reporter.metadata.EntityMetadata;
import com.f5.avr.reporter.metadata.MeasureMetadata;
import com.f5.avr.reporter.metadata.ModuleMetadata;
import com.f5.avr.reporter.request.Request;
import com.f5.avr.reporter.response.ResultSet;

import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class ReportRunner {

    public static class Client {
        private final TProtocol protocol;
        private int seqid;

        public Client(TProtocol protocol) {
            this.protocol = protocol;
        }

        public TProtocol getOutputProtocol() {
            return protocol;
        }

        /** Runs a report; an unknown module, entity or measure throws MonpdReporterException. */
        public ResultSet runReport(Request request) throws MonpdReporterException, TException {
            send("runReport", request, null, null);
            return receive("runReport", TType.STRUCT, in -> {
                ResultSet result = new ResultSet();
                result.read(in);
                return result;
            });
        }

        /** Module name to its metadata. */
        public Map<String, ModuleMetadata> getModules() throws MonpdReporterException, TException {
            send("getModules", null, null, null);
            return receive("getModules", TType.MAP, in -> Wire.readStructMap(in, ModuleMetadata::new));
        }

        /** Entity name to its metadata, for the entities of a module. */
        public Map<String, EntityMetadata> getEntities(String module) throws MonpdReporterException, TException {
            send("getEntities", null, module, null);
            return receive("getEntities", TType.MAP, in -> Wire.readStructMap(in, EntityMetadata::new));
        }

        /** Measure name to its metadata, for the measures a module reports per value of an entity. */
        public Map<String, MeasureMetadata> getMeasures(String module, String entity) throws MonpdReporterException, TException {
            send("getMeasures", null, module, entity);
            return receive("getMeasures", TType.MAP, in -> Wire.readStructMap(in, MeasureMetadata::new));
        }

        /**
         * The aggregation levels (bucket length in seconds) that a report over the request's
         * timeframe uses, the level used first, each with its number of buckets.
         */
        public Map<String, Integer> getAggrLevelDist(Request request) throws MonpdReporterException, TException {
            send("getAggrLevelDist", request, null, null);
            return receive("getAggrLevelDist", TType.MAP, in -> Wire.readMap(in, TProtocol::readI32));
        }

        private void send(String method, Request request, String first, String second) throws TException {
            protocol.writeMessageBegin(new TMessage(method, TMessageType.CALL, ++seqid));
            protocol.writeStructBegin(new TStruct(method + "_args"));
            Wire.struct(protocol, 1, request);
            Wire.string(protocol, 1, first);
            Wire.string(protocol, 2, second);
            protocol.writeFieldStop();
            protocol.writeStructEnd();
            protocol.writeMessageEnd();
            protocol.getTransport().flush();
        }

        private <T> T receive(String method, byte type, Wire.Reader<T> reader) throws TException {
            TMessage message = protocol.readMessageBegin();
            if (message.type == TMessageType.EXCEPTION) {
                TApplicationException failure = TApplicationException.readFrom(protocol);
                protocol.readMessageEnd();
                throw failure;
            }
            if (message.seqid != seqid) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, method + " failed: out of sequence response");
            }
            if (!method.equals(message.name)) {
                throw new TApplicationException(TApplicationException.WRONG_METHOD_NAME, method + " failed: reply to " + message.name);
            }
            T success = null;
            MonpdReporterException failure = null;
            protocol.readStructBegin();
            for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin()) {
                switch (field.id) {
                case 0:
                    if (Wire.is(protocol, field, type)) {
                        success = reader.read(protocol);
                    }
                    break;
                case 1:
                    if (Wire.is(protocol, field, TType.STRUCT)) {
                        failure = new MonpdReporterException();
                        failure.read(protocol);
                    }
                    break;
                default:
                    TProtocolUtil.skip(protocol, field.type);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            protocol.readMessageEnd();
            if (failure != null) {
                throw failure;
            }
            if (success == null) {
                throw new TApplicationException(TApplicationException.MISSING_RESULT, method + " failed: unknown result");
            }
            return success;
        }
    }
}
