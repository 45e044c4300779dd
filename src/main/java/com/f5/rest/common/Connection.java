/*
 * Holds one client socket channel with its owning server, key, port and timestamps, built fluently
 * through create and the setters. Setting a channel turns on TCP keep-alive, wrapping a plain
 * AsynchronousSocketChannel in AsynchronousSocketChannelInsecure first. close shuts the channel
 * and then drops it, with an atomic flag so only one of several concurrent callers does the
 * closing. isClosed reports true both while a close is underway and after it.
 */
package com.f5.rest.common;

import java.io.IOException;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

class Connection {
  private final static RestLogger LOGGER = new RestLogger(Connection.class, "");

  /**
   * volatile so the null written by close is seen by threads calling isClosed or getChannel.
   */
  private volatile AsynchronousSocketChannelInterface channel;
  private String connectionKey;
  private RestServer server;
  private int port;
  private final long creationTimestamp;
  private long idleTimeStampMillis;
  private final AtomicBoolean isClosing = new AtomicBoolean();

  private Connection() {
    this.creationTimestamp = RestHelper.getCurrentTimeInMillis();
  }

  public static Connection create() {
    return new Connection();
  }

  public String getConnectionKey() {
    return this.connectionKey;
  }

  public Connection setConnectionKey(String key) {
    this.connectionKey = key;
    return this;
  }

  public RestServer getServer() {
    return this.server;
  }

  public Connection setServer(RestServer server) {
    this.server = server;
    return this;
  }

  public AsynchronousSocketChannelInterface getChannel() {
    return this.channel;
  }

  public Connection setChannel(AsynchronousSocketChannel channel) throws IOException {
    return setChannel(new AsynchronousSocketChannelInsecure(channel));
  }

  public Connection setChannel(AsynchronousSocketChannelInterface channel) throws IOException {
    // The option is set before the channel is stored, so if setOption throws, the connection keeps
    // its previous channel.
    channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
    this.channel = channel;
    return this;
  }

  /**
   * Closes the connection; the given server must be the one owning it
   * 
   * @param server
   */
  public void close(RestServer server) {
    // Compared by reference; a different server, or null while one is set, throws.
    if (server != this.server) {
      throw new IllegalArgumentException("server");
    }
    close();
  }

  /**
   * Attempts to shutdown its channel. Uses a isClosing flag to attempt to prevent concurrent attempts to close the channel.
   */
  void close() {
    if (channel == null) {
      return; // already closed
    }

    // Only the thread that flips the flag from false to true proceeds; the others return at once.
    boolean isCloser = isClosing.compareAndSet(false, true);
    if (!isCloser) {
      return;
    }

    try {
      channel.close();
    } catch (Throwable t) {
      LOGGER.infoFmt("Connection close failure caught: %s", t);
    } finally {
      // Runs even when close threw, so the connection always ends with no channel and the flag
      // cleared.
      channel = null;
      isClosing.set(false);
    }
  }

  public int getPort() {
    return this.port;
  }

  public Connection setPort(int port) {
    this.port = port;
    return this;
  }

  public long getIdleTimestampMillis() {
    return idleTimeStampMillis;
  }

  /**
   * Takes no value: it records the current time as the idle timestamp.
   */
  public void setIdleTimestampMillis() {
    this.idleTimeStampMillis = RestHelper.getCurrentTimeInMillis();
  }

  public long getCreationTimestamp() {
    return this.creationTimestamp;
  }

  public boolean isClosed() {
    return channel == null || isClosing.get();
  }
}
