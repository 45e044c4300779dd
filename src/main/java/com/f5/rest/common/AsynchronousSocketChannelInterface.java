/*
 * Declares the socket operations callers use in place of a raw AsynchronousSocketChannel:
 * asynchronous connect, read and write that report completion through a CompletionHandler, plus
 * synchronous bind, option, address and close calls.
 */
package com.f5.rest.common;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.NetworkChannel;
import java.util.concurrent.TimeUnit;

interface AsynchronousSocketChannelInterface {
    <A> void connect(SocketAddress socketAddress, A attachment, java.nio.channels.CompletionHandler<Void,? super A> handler);

    <T> AsynchronousSocketChannel setOption(SocketOption<T> option, T value) throws IOException;

    <A> void read(ByteBuffer dst, A attachment, java.nio.channels.CompletionHandler<Integer,? super A> handler);

    <A> void write(ByteBuffer byteBuffer, A attachment, java.nio.channels.CompletionHandler<Integer, ? super A> nioSocketWriter);

    <A> void write(ByteBuffer byteBuffer, long timeout, TimeUnit timeUnit, A attachment, java.nio.channels.CompletionHandler<Integer, ? super A> nioSocketWriter);

    /**
     * These synchronous calls may throw IOException directly, whereas the asynchronous methods
     * above declare no checked exception.
     */
    NetworkChannel bind(SocketAddress socketAddress) throws IOException;

    SocketAddress getRemoteAddress() throws IOException;

    boolean isOpen();

    void close() throws IOException;
}
