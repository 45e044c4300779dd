/*
 * Wraps one AsynchronousSocketChannel behind AsynchronousSocketChannelInterface and forwards each
 * call to it unchanged. The asynchronous connect, read and both write methods catch anything the
 * channel throws at call time and pass it to the handler's failed method, so callers get every
 * outcome of those operations through the handler. The other methods let their exceptions
 * propagate.
 */
package com.f5.rest.common;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.NetworkChannel;
import java.util.concurrent.TimeUnit;

public class AsynchronousSocketChannelInsecure implements AsynchronousSocketChannelInterface {

    /**
     * Set once in the constructor and shared by every method; closing this wrapper closes this
     * channel.
     */
    private final AsynchronousSocketChannel socketChannel;

    public AsynchronousSocketChannelInsecure(AsynchronousSocketChannel socketChannel) {
        this.socketChannel = socketChannel;
    }

    @Override
    public <A> void connect(SocketAddress socketAddress, A attachment, java.nio.channels.CompletionHandler<Void, ? super A> handler) {
        // The channel can throw before the operation starts, for example when the channel is not
        // connected or an operation of the same kind is already pending; catching here turns that
        // into a handler failure with the same attachment.
        try {
            socketChannel.connect(socketAddress, attachment, handler);
        } catch (Throwable t) {
            handler.failed(t, attachment);
        }
    }

    @Override
    public <T> AsynchronousSocketChannel setOption(SocketOption<T> option, T value) throws IOException {
        // Returns the underlying channel, not this wrapper, so chained calls on the result skip
        // the wrapper.
        return socketChannel.setOption(option, value);
    }

    @Override
    public <A> void read(ByteBuffer buffer, A attachment, java.nio.channels.CompletionHandler<Integer, ? super A> handler) {
        try {
            socketChannel.read(buffer, attachment, handler);
        } catch (Throwable t) {
            handler.failed(t, attachment);
        }
    }

    @Override
    public <A> void write(ByteBuffer byteBuffer, A attachment, java.nio.channels.CompletionHandler<Integer, ? super A> handler) {
        try {
            socketChannel.write(byteBuffer, attachment, handler);
        } catch (Throwable t) {
            handler.failed(t, attachment);
        }
    }

    @Override
    public <A> void write(ByteBuffer byteBuffer, long timeout, TimeUnit timeUnit, A attachment, java.nio.channels.CompletionHandler<Integer, ? super A> handler) {
        try {
            socketChannel.write(byteBuffer, timeout, timeUnit, attachment, handler);
        } catch (Throwable t) {
            handler.failed(t, attachment);
        }
    }

    @Override
    public NetworkChannel bind(SocketAddress socketAddress) throws IOException {
        return socketChannel.bind(socketAddress);
    }

    @Override
    public SocketAddress getRemoteAddress() throws IOException {
        return socketChannel.getRemoteAddress();
    }

    @Override
    public boolean isOpen() {
        return socketChannel.isOpen();
    }

    @Override
    public void close() throws IOException {
        socketChannel.close();
    }
}
