/*
 * Contract for talking to the AVR reporting service over Thrift. connect() must succeed before the
 * report and metadata calls, and disconnect() ends the session. Metadata lookups narrow step by
 * step: modules, then a module's entities, then an entity's measures, each keyed by name.
 */
package com.f5.rest.workers.analytics.avr;

import com.f5.avr.reporter.error.MonpdReporterException;
import com.f5.avr.reporter.metadata.EntityMetadata;
import com.f5.avr.reporter.metadata.MeasureMetadata;
import com.f5.avr.reporter.metadata.ModuleMetadata;
import com.f5.avr.reporter.request.Request;
import com.f5.avr.reporter.response.ResultSet;

import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * Wrapper interface thrift AVR calls
 */
public interface AvrThriftClient {
    void connect() throws TTransportException;
    void disconnect();
    ResultSet runReport(Request request) throws MonpdReporterException, TException;
    Map<String, EntityMetadata> getEntities(String module) throws TException;
    Map<String, MeasureMetadata> getMeasures(String module, String entity) throws TException;
    Map<String, ModuleMetadata> getModules() throws TException;
}
