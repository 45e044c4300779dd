/*
 * Binary-protocol Thrift client for the AVR report service on localhost port 9090, plus a static
 * factory. createInstance() builds a new object of whatever class setAlternativeImplementation()
 * last registered, which is this class by default, so another AvrThriftClient class can be
 * substituted. A fresh instance has no connection. connect() creates the ReportRunner client that
 * the report and metadata methods forward to, and disconnect() closes its socket.
 */
package com.f5.rest.workers.analytics.avr;

import com.f5.avr.reporter.ReportRunner;
import com.f5.avr.reporter.error.MonpdReporterException;
import com.f5.avr.reporter.metadata.EntityMetadata;
import com.f5.avr.reporter.metadata.MeasureMetadata;
import com.f5.avr.reporter.metadata.ModuleMetadata;
import com.f5.avr.reporter.request.Request;
import com.f5.avr.reporter.response.ResultSet;

import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class AvrThriftClientImpl implements AvrThriftClient {
    private AvrThriftClientImpl() { }
    // used implementation
    private static AvrThriftClient usedImplementation = new AvrThriftClientImpl();
    // thrift client
    private ReportRunner.Client thriftClient;

    /**
     * Replaces the implementation whose class is instantiated by {@link #createInstance()}
     *
     * @param impl alternative AvrThriftClient implementation
     */
    public static void setAlternativeImplementation(AvrThriftClient impl) {
        // Only the class of impl matters: createInstance() builds a new object from it, so state
        // set on impl is not carried over.
        usedImplementation = impl;
    }

    /**
     * Create new thrift client instance
     *
     * @return New thrift client, or null if it cannot be created
     */
    public static AvrThriftClient createInstance() {
        try {
            // Uses the registered class's no-argument constructor; any exception raised while
            // instantiating is swallowed and gives null.
            return usedImplementation.getClass().newInstance();
        }
        catch (Exception e) {
            return null;
        }

    }

    @Override
    public void connect() throws TTransportException {
        // Each call opens a new socket and replaces thriftClient; if open() throws
        // TTransportException, thriftClient is left as it was.
        TTransport thriftTransport = new TSocket("localhost", 9090);
        thriftTransport.open();
        TProtocol thriftProtocol = new TBinaryProtocol(thriftTransport);
        thriftClient = new ReportRunner.Client(thriftProtocol);
    }

    @Override
    public ResultSet runReport(Request request) throws MonpdReporterException, TException {
        // Before connect() there is no client, and the report call returns null instead of
        // throwing.
        if (thriftClient == null) {
            return null;
        }
        return thriftClient.runReport(request);
    }

    @Override
    public Map<String, ModuleMetadata> getModules() throws TException
    {
        // The metadata calls dereference thriftClient directly and rely on connect() having set
        // it.
        return thriftClient.getModules();
    }

    @Override
    public Map<String, EntityMetadata> getEntities(String clientModule) throws TException {
        return thriftClient.getEntities(clientModule);
    }

    @Override
    public Map<String, MeasureMetadata> getMeasures(String clientModule, String entity) throws TException {
        return thriftClient.getMeasures(clientModule, entity);
    }

    @Override
    public void disconnect() {
        // The output protocol wraps the TSocket opened in connect(), so this closes that
        // connection.
        thriftClient.getOutputProtocol().getTransport().close();
    }
}
