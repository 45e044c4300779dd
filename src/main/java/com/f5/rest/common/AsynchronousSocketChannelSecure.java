/*
 * Wraps a plain asynchronous socket channel with an SSLEngine so that callers can connect, read
 * and write TLS traffic through completion handlers. connect first completes the TCP connect and
 * then runs the handshake task, which alternates wrap, socket write, socket read and unwrap until
 * the engine reports FINISHED. Reads and writes are each guarded by a flag that allows one pending
 * operation of each kind. They are handed to a shared pool, where the read or write task loops
 * through unwrap or wrap and socket I/O. The handshake, read and write paths share one engine and
 * readBuffer and writeBuffer, so the handshake must finish before data traffic starts.
 */
package com.f5.rest.common;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.NetworkChannel;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

/**
 * Implements an SslEngine based AsynchronousSocketChannel that mimics the Java SE AsynchronousSocketChannel
 * class. It only implements the members of the Java SE API needed for client HTTP SSL/TLS.
 */
class AsynchronousSocketChannelSecure
		implements AsynchronousSocketChannelInterface {

	private static final RestLogger LOGGER = new RestLogger(AsynchronousSocketChannelSecure.class, "");

	/**
	 * Protocols the engine may negotiate; the last entry also picks the SSLContext protocol in
	 * initialize, so the newest version must stay last.
	 */
	private static final String[] SSL_ENABLED_PROTOCOLS = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };

	/**
	 * Shared pool on which read and write tasks run, so the public read and write return before
	 * any encoding or socket I/O.
	 */
	private static final ExecutorService executor = RestThreadManager.getNonBlockingPool();

	/**
	 * Set when a write is accepted and cleared when it completes or its task throws; a second
	 * write while it is set is rejected with IllegalStateException.
	 */
	private final AtomicBoolean isWriting = new AtomicBoolean(false);

	/**
	 * Set when a read is accepted and cleared when it completes or its task throws; a second read
	 * while it is set is rejected with IllegalStateException.
	 */
	private final AtomicBoolean isReading = new AtomicBoolean(false);

	private SSLEngine sslEngine;
	private AsynchronousSocketChannel socketChannel;
	
	/**
	 * Holds encrypted bytes taken from the socket; bytes left after one unwrap stay here, kept by
	 * compact, for the next read or handshake step.
	 */
	private ByteBuffer readBuffer;
	/**
	 * Holds the encrypted output of one wrap call, which is flipped and drained to the socket
	 * before the buffer is cleared and reused.
	 */
	private ByteBuffer writeBuffer;

	/**
	 * Engine packet buffer size; it sizes both socket buffers and every unwrap destination buffer.
	 */
	private int socketBufferSize;

	protected AsynchronousSocketChannelSecure(AsynchronousSocketChannel socketChannel, String host, int port, boolean clientMode) {
		initialize(socketChannel, host, port, clientMode);
	}

	/**
	 * Formats the engine status, both flags and the position, limit, capacity and remaining of
	 * both buffers as multi-line text for error and trace messages.
	 */
	private static String showBuffers(Status status, int bytesProduced, ByteBuffer src, ByteBuffer dst, boolean isReading, boolean isWriting) {

		final StringBuilder sb = new StringBuilder();
		sb.append("\r\n");
		sb.append("STATE: ").append(status.name());
		sb.append(", reading: ").append(isReading);
		sb.append(", writing: ").append(isWriting);
		sb.append("\r\n");
		sb.append("BYTES: ").append(bytesProduced);
		sb.append("\r\n");
		sb.append("SOURCE: ");
		sb.append("pos: ").append(src.position());
		sb.append(", lim: ").append(src.limit());
		sb.append(", cap: ").append(src.capacity());
		sb.append(", rem: ").append(src.remaining());
		sb.append("\r\n");
		sb.append("TARGET: ");
		sb.append("pos: ").append(dst.position());
		sb.append(", lim: ").append(dst.limit());
		sb.append(", cap: ").append(dst.capacity());
		sb.append(", rem: ").append(dst.remaining());
		return sb.toString();

	}

	/**
	 * Builds a TLS engine for host and port with default key and trust managers (the null
	 * arguments to init) and a fresh SecureRandom. In client mode, HTTPS endpoint identification
	 * makes the handshake check the server certificate against host. On any failure it logs and
	 * returns early, leaving socketChannel and both buffers null.
	 */
	private void initialize(AsynchronousSocketChannel socketChannel, String host, int port, boolean clientMode) {

		try {

			// A TLSv1 context offers no cipher suites where TLSv1 is disabled (Java 17); TLSv1.2
			// offers those of every enabled protocol.
			final SSLContext ctx = SSLContext.getInstance(SSL_ENABLED_PROTOCOLS[SSL_ENABLED_PROTOCOLS.length - 1]);
			ctx.init(null, null, new SecureRandom());

			sslEngine = ctx.createSSLEngine(host, port);

			// restrict to TLS (specifically, exclude SSLv3, which can be enabled by default)
			sslEngine.setEnabledProtocols(SSL_ENABLED_PROTOCOLS);

			// set as client/server
			sslEngine.setUseClientMode(clientMode);

			if (clientMode) {
				// verify that the server certificate matches the requested host
				final SSLParameters sslParameters = sslEngine.getSSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslEngine.setSSLParameters(sslParameters);
			}

		} catch (Throwable t) {
			LOGGER.severeFmt("Failed to initialize SSL engine. Outbound secure calls will not be possible. Error: %s", RestHelper.throwableStackToString(t));
			return;
		}

		this.socketChannel = socketChannel;

		// The packet buffer size is the largest TLS record the session may produce, so one wrap
		// output or one incoming record fits in each buffer.
		socketBufferSize = sslEngine.getSession().getPacketBufferSize();

		// reserve at least the minimum packet buffer
		readBuffer = ByteBuffer.allocate(socketBufferSize);
		writeBuffer = ByteBuffer.allocate(socketBufferSize);

	}

	@Override
	public <A> void connect(final SocketAddress socketAddress, final A attachment, final CompletionHandler<Void, ? super A> voidCompletionHandler) {

		try {

			// The TCP connect finishes first and only then does the handshake start, so the
			// caller's handler fires after the handshake, not after the connect.
			socketChannel.connect(socketAddress, attachment, new CompletionHandler<Void, A>() {

				@Override
				public void completed(final Void result, final A attachment) {

					try {

						// in addition, perform SSL handshake
						handshake(new CompletionHandler<Void, Void>() {

							@Override
							public void completed(final Void ignoredResult, final Void ignoredAttachment) {
								// Passes back the connect result and the caller's attachment,
								// because the handshake handler carries neither.
								voidCompletionHandler.completed(result, attachment);
							}

							@Override
							public void failed(Throwable t, final Void ignoredAttachment) {
								voidCompletionHandler.failed(t, attachment);
							}

						});

					} catch (Throwable t) {
						voidCompletionHandler.failed(t, attachment);
					}

				}

				@Override
				public void failed(Throwable t, final A attachment) {
					voidCompletionHandler.failed(t, attachment);
				}

			});

		} catch (Throwable t) {
			voidCompletionHandler.failed(t, attachment);
		}

	}

	@Override
	public <T> AsynchronousSocketChannel setOption(SocketOption<T> tSocketOption, T t) throws IOException {
		return socketChannel.setOption(tSocketOption, t);
	}

	@Override
	public <A> void read(final ByteBuffer byteBuffer, final A attachment, final CompletionHandler<Integer, ? super A> completionHandler) {

		try {

			if (!isReading.compareAndSet(false, true)) {
				throw new IllegalStateException("Invalid read state. Socket channel not ready due to possible pending read operation.");
			}

			// full read is expensive -- defer to internal task thread pool
			final SslReadTask sslReadTask = new SslReadTask(byteBuffer, completionHandler);
			// read returns at once; the result reaches completionHandler on a pool or socket
			// callback thread with a null attachment, not the one passed here.
			executor.execute(sslReadTask);

		} catch (Throwable t) {
			completionHandler.failed(t, attachment);
		}

	}

	@Override
	public <A> void write(ByteBuffer byteBuffer, A attachment, CompletionHandler<Integer, ? super A> completionHandler) {

		try {

			// set write state flag
			if (!isWriting.compareAndSet(false, true)) {
				throw new IllegalStateException("Invalid write state. Socket channel not ready due to possible pending write operation.");
			}

			// full write is expensive -- defer to internal task thread pool
			final SslWriteTask sslWriteTask = new SslWriteTask(byteBuffer, completionHandler);
			// The result reaches completionHandler later, from a pool or socket callback thread,
			// with a null attachment.
			executor.execute(sslWriteTask);

		} catch (Throwable t) {
			completionHandler.failed(t, attachment);
		}

	}

	@Override
	public <A> void write(final ByteBuffer byteBuffer, long timeout, TimeUnit timeUnit, A attachment, CompletionHandler<Integer, ? super A> integerCompletionHandler) {

		// timeouts are ignored
		try {
			write(byteBuffer, attachment, integerCompletionHandler);
		} catch (Throwable t) {
			integerCompletionHandler.failed(t, attachment);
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

		// Clearing both flags first lets a later read or write pass the busy check.
		isReading.set(false);
		isWriting.set(false);

		try {

			if (sslEngine.isInboundDone()) {
				sslEngine.closeInbound();
			}
				
			if (sslEngine.isOutboundDone()) {
				sslEngine.closeOutbound();
			}

		}

		finally {
			// Closing in finally releases the socket even if an engine close call throws.
			socketChannel.close();
		}

	}

	public AsynchronousSocketChannel getChannel() {
		return socketChannel;
	}

	/**
	 * Runs the first handshake step on the calling thread, which is the connect callback; later
	 * steps continue on socket completion threads.
	 */
	private void handshake(CompletionHandler<Void, Void> handler) throws SSLException {
		final SslHandshakeTask handshaker = new SslHandshakeTask(handler);
		handshaker.run();
	}

	/**
	 * Encrypts the caller's buffer in one or more wrap rounds, each followed by socket writes that
	 * drain writeBuffer, and reports the total plaintext consumed once the buffer is empty.
	 * Example: if each wrap consumes up to 16384 bytes (the TLS record limit), a 40000-byte buffer
	 * takes three rounds of 16384, 16384 and 7232, and written ends at 40000.
	 */
	private class SslWriteTask implements Runnable {

		private final ByteBuffer byteBuffer;
		private final CompletionHandler<Integer, ?> handler;

		/**
		 * Counters kept across asynchronous rounds: written sums the plaintext bytes consumed by
		 * wrap, and toWrite counts the encrypted bytes of the current record not yet sent.
		 */
		private class WriteData {
			int written;
			int toWrite;
		}

		private final WriteData writeData = new WriteData();

		public SslWriteTask(ByteBuffer byteBuffer, CompletionHandler<Integer, ?> handler) {
			this.byteBuffer = byteBuffer;
			this.handler = handler;
		}

		@Override
		public void run() {

			try {
				doWrite();
			} catch (Throwable t) {
				isWriting.set(false);
				handler.failed(t, null);
			}

		}

		private void doWrite() throws Exception {

			// writeBuffer is cleared only here, after the previous record has been fully sent, so
			// no encrypted bytes are dropped.
			writeBuffer.clear();

			final SSLEngineResult res = sslEngine.wrap(byteBuffer, writeBuffer);
			// Counts plaintext consumed, not encrypted bytes produced, so the caller's completion
			// value matches what left byteBuffer.
			writeData.written += res.bytesConsumed();

			final Status s = res.getStatus();

			switch (s) {

				// BUFFER_OVERFLOW is handled like OK: whatever was produced is sent, and any
				// plaintext left in byteBuffer goes to the next round.
				case BUFFER_OVERFLOW:
				case OK: {

					// Delegated tasks run inline on this thread before the output is sent.
					if (res.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
						Runnable r = null;
						while ((r = sslEngine.getDelegatedTask()) != null) {
							r.run(); // may want to do this async
						}
					}

					writeBuffer.flip();

					// Example: if a wrap produced 16413 bytes and the socket accepts 10000,
					// toWrite drops to 6413 and writeRemaining is called again for the rest.
					writeData.toWrite = res.bytesProduced();
					writeRemaining();

				}
				break;

				default: {

					isWriting.set(false);
					showBuffers(s, writeData.written, byteBuffer, writeBuffer, isReading.get(), isWriting.get());
					throw new IllegalStateException(String.format("Unexpected write state: %s", s.name()));

				}

			}

		}

		/**
		 * Sends writeBuffer from its current position; each callback subtracts the bytes sent and
		 * reissues the write until the record is gone, then either wraps more plaintext or
		 * completes the write.
		 */
		private void writeRemaining() {

			socketChannel.write(writeBuffer, null, new CompletionHandler<Integer, Object>() {

				@Override
				public void completed(Integer socketWrite, Object attachment) {

					writeData.toWrite -= socketWrite;

					if (writeData.toWrite > 0) {
						writeRemaining();
						return;
					}

					if (byteBuffer.hasRemaining()) {

						try {
							// continue encoding remaining
							doWrite();
						} catch (Exception e) {
							failed(e, attachment);
						}

					} else {

						// Clearing the flag before calling the handler lets the handler start the
						// next write.
						if (isWriting.compareAndSet(true, false)) {
							handler.completed(writeData.written, null);
						} else {
							failed(new IllegalStateException("Invalid write state"), attachment);
						}

					}

				}

				@Override
				public void failed(Throwable t, Object attachment) {
					handler.failed(t, null);
				}

			});

		}

	}

	/**
	 * Fills the caller's buffer with decrypted bytes, reading from the socket only when readBuffer
	 * holds no usable record, and completes once at least one plaintext byte has been produced.
	 * Leftover encrypted bytes stay in readBuffer for the next read.
	 */
	private class SslReadTask implements Runnable {

		private final CompletionHandler<Integer, ?> handler;
		private final ByteBuffer byteBuffer;

		/**
		 * read sums the plaintext bytes produced across rounds; forceRead marks that the next
		 * round must read from the socket before unwrapping.
		 */
		private class ReadData {
			int read;
			boolean forceRead;
		}

		private final ReadData readData = new ReadData();

		public SslReadTask(ByteBuffer byteBuffer, CompletionHandler<Integer, ?> handler) {
			this.byteBuffer = byteBuffer;
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				doRead();
			} catch (Throwable t) {
				isReading.set(false);
				handler.failed(t, null);
			}
		}

		private void doRead() throws Exception {

			// compact keeps the unconsumed encrypted bytes and positions the buffer after them so
			// new bytes are appended.
			readBuffer.compact();
			// Caps the socket read so that buffered plus new bytes do not exceed the room left in
			// the caller's buffer, bounded by capacity. Example: 100 buffered bytes and 500 bytes
			// free in byteBuffer give a limit of 600.
			readBuffer.limit(Math.min(readBuffer.capacity(), readBuffer.position() + byteBuffer.remaining()));

			// On the first round forceRead is false, so bytes left over from the handshake or an
			// earlier read are unwrapped before any socket read.
			if (readData.forceRead) {

				socketChannel.read(readBuffer, null, new CompletionHandler<Integer, Object>() {

					@Override
					public void completed(Integer socketRead, Object attachment) {

						// End of stream while a read is pending is reported as an EOFException
						// through handler.failed.
						if (socketRead == -1) {
							failed(new EOFException("Unexpected EOF while reading"), attachment);
							return;
						}

						try {
							unwrapRead();
						} catch (Exception e) {
							failed(e, attachment);
						}

					}

					@Override
					public void failed(Throwable t, Object attachment) {
						handler.failed(t, null);
					}

				});

				return;

			}

			unwrapRead();

		}

		/**
		 * Unwraps one step into a fresh buffer, copies the plaintext into the caller's buffer, and
		 * loops back to doRead until some plaintext has been produced.
		 */
		private void unwrapRead() throws Exception {

			readBuffer.flip();

			if (readBuffer.hasRemaining()) {

				// A fresh destination for each unwrap, sized to the packet buffer so a full record
				// fits; the engine never writes into byteBuffer directly.
				final ByteBuffer dst = ByteBuffer.allocate(socketBufferSize);

				final SSLEngineResult res = sslEngine.unwrap(readBuffer, dst);
				dst.flip();

				// When the decrypted bytes exceed the room left in byteBuffer, its limit is raised
				// by the shortfall, up to capacity. Example: 300 decrypted bytes with limit 1000
				// and position 800 give a delta of 100 and a new limit of 1100, which is allowed
				// only if capacity is at least 1100; otherwise the read fails.
				final int delta = dst.remaining() - byteBuffer.remaining();
				if (delta > 0) {
					final int limit = byteBuffer.limit() + delta;
					if (byteBuffer.capacity() < limit) {
						throw new IllegalStateException(String.format("Buffer overflow while reading/unwrapping: %s", showBuffers(res.getStatus(), readData.read, dst, byteBuffer, isReading.get(), isWriting.get())));
					}
					byteBuffer.limit(limit);
				}

				byteBuffer.put(dst);
				readData.read += res.bytesProduced();

				final Status s = res.getStatus();

				switch (s) {

					case OK: {
						// A full record was consumed, so the next round may unwrap buffered bytes
						// without a socket read.
						readData.forceRead = false;
						break;
					}

					case BUFFER_OVERFLOW: {
						// should never occur
						throw new IllegalStateException(String.format("Buffer overflow while reading: %s", showBuffers(s, readData.read, readBuffer, byteBuffer, isReading.get(), isWriting.get())));
					}

					case BUFFER_UNDERFLOW: {

						// An incomplete record with no plaintext produced yet forces a socket read
						// next round; if plaintext was already produced, the read completes with
						// it.
						if (readData.read == 0) {
							readData.forceRead = true;
						}

						// it is okay to ignore it
						LOGGER.finest(String.format("Buffer underflow while reading: %s", showBuffers(s, readData.read, readBuffer, byteBuffer, isReading.get(), isWriting.get())));
						break;
					}

					default: {
						throw new IOException(String.format("Unexpected read state: %s", showBuffers(s, readData.read, readBuffer, byteBuffer, isReading.get(), isWriting.get())));
					}

				}

				// Delegated tasks run inline after the plaintext has been copied.
				if (res.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
					Runnable r = null;
					while ((r = sslEngine.getDelegatedTask()) != null) {
						r.run(); // may want to do this async
					}
				}

			}

			else {
				// An empty readBuffer always forces a socket read on the next round.
				readData.forceRead = true;
			}

			// Zero plaintext, for example after an underflow, repeats the cycle; the recursion
			// ends when a step yields data or an exception or socket failure is reported.
			if (readData.read == 0) {
				doRead();
				return;
			}

			// Clearing the flag before calling the handler lets the handler start the next read.
			if (isReading.compareAndSet(true, false)) {
				handler.completed(readData.read, null);
			} else {
				throw new IllegalStateException("Invalid read state");
			}

		}

	}

	/**
	 * Drives the engine's handshake as a state machine: NEED_WRAP sends engine output, NEED_UNWRAP
	 * feeds socket bytes to the engine, NEED_TASK runs delegated work inline, and FINISHED calls
	 * the handler. Socket steps continue from their completion callbacks; the other steps loop by
	 * calling doHandshake again.
	 */
	private class SslHandshakeTask implements Runnable {

		private final CompletionHandler<Void, Void> handler;
		/**
		 * Application-data buffer that serves as the empty source for wrap and the destination for
		 * unwrap; handshake wraps must consume nothing from it and unwraps must produce nothing
		 * into it.
		 */
		private final ByteBuffer handshakeBuffer;

		private SSLEngineResult.HandshakeStatus handshakeStatus;
		/**
		 * Status of the last wrap or unwrap; BUFFER_UNDERFLOW tells the next NEED_UNWRAP step to
		 * read more bytes from the socket.
		 */
		private SSLEngineResult.Status resultStatus;

		public SslHandshakeTask(CompletionHandler<Void, Void> handler) {
			this.handler = handler;
			handshakeBuffer = ByteBuffer.allocate(sslEngine.getSession().getApplicationBufferSize());
		}

		@Override
		public void run() {

			try {
				
				sslEngine.beginHandshake();

				// Marks readBuffer empty by setting position to limit, so the next compact leaves
				// position 0 and the first NEED_UNWRAP reads from the socket.
				readBuffer.position(readBuffer.limit());

				handshakeStatus = sslEngine.getHandshakeStatus();
				// Starts at OK so that only an empty readBuffer triggers the first socket read.
				resultStatus = SSLEngineResult.Status.OK;

				handshakeBuffer.clear();
				doHandshake();

			}

			catch (Throwable t) {
				handler.failed(t, null);
			}

		}

		private void doHandshake() throws SSLException, InterruptedException, ExecutionException {

			switch (handshakeStatus) {

				case NEED_WRAP: {

					writeBuffer.clear();

					final SSLEngineResult res = sslEngine.wrap(handshakeBuffer, writeBuffer);
					validateResult(res, true);

					writeBuffer.flip();

					// The wrapped handshake bytes are sent with one socket write, and the next
					// step starts from its callback.
					socketChannel.write(writeBuffer, null, new CompletionHandler<Integer, Object>() {

						@Override
						public void completed(Integer integer, Object attachment) {
							try {
								doHandshake();
							} catch (Exception e) {
								failed(e, attachment);
							}
						}

						@Override
						public void failed(Throwable t, Object attachment) {
							handler.failed(t, (Void) attachment);
						}

					});

					return;

				}

				case NEED_UNWRAP: {

					readBuffer.compact();

					// Reads from the socket when no encrypted bytes are buffered or the last
					// unwrap found only part of a record; otherwise the buffered bytes are
					// unwrapped first.
					if (readBuffer.position() == 0 || resultStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW) {

						socketChannel.read(readBuffer, null, new CompletionHandler<Integer, Object>() {

							@Override
							public void completed(Integer integer, Object attachment) {

								if (integer == -1) {
									failed(new EOFException("Unexpected EOF during SSL handshake"), attachment);
									return;
								}

								try {
									// Once new bytes arrive, unwraps them and continues with the
									// engine's new status.
									unwrapHandshake();
									doHandshake();
								} catch (Exception e) {
									failed(e, attachment);
								}

							}

							@Override
							public void failed(Throwable t, Object attachment) {
								handler.failed(t, (Void) attachment);
							}

						});

						return;

					} else {
						unwrapHandshake();
					}

					break;

				}

				case NEED_TASK: {

					Runnable r;
					while ((r = sslEngine.getDelegatedTask()) != null) {
						r.run();
					}

					// Delegated tasks change the handshake state, so it is read back from the
					// engine rather than taken from a result.
					handshakeStatus = sslEngine.getHandshakeStatus();
					break;

				}

				// FINISHED comes from the wrap or unwrap that completes the handshake; it ends the
				// loop and reports success.
				case FINISHED: {
					handler.completed(null, null);
					return;
				}

				default: {
					throw new SSLException(String.format("Unexpected status during SSL handshake: %s", handshakeStatus));
				}

			}

			// Steps that need no socket I/O loop here by recursion.
			doHandshake();

		}

		private void unwrapHandshake() throws SSLException {

			// Flips the compacted readBuffer so the engine reads from its start; the next compact
			// keeps any bytes left unconsumed.
			readBuffer.flip();

			final SSLEngineResult res = sslEngine.unwrap(readBuffer, handshakeBuffer);
			validateResult(res, false);

		}

		/**
		 * Records the result's statuses for the next step and accepts only OK, or BUFFER_UNDERFLOW
		 * on unwrap; CLOSED is always rejected. A handshake wrap that consumes application bytes,
		 * or an unwrap that produces them, also fails because no application data belongs in the
		 * handshake.
		 */
		private void validateResult(SSLEngineResult result, boolean wrap) throws SSLException {

			handshakeStatus = result.getHandshakeStatus();
			resultStatus = result.getStatus();

			if (resultStatus == SSLEngineResult.Status.CLOSED) {
				throw new SSLException(String.format("Invalid SSL handshake result: %s", resultStatus));
			}

			if (!(resultStatus == SSLEngineResult.Status.OK || (!wrap && resultStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW))) {
				throw new SSLException(String.format("Invalid SSL handshake result: %s", resultStatus));
			}

			if (wrap && result.bytesConsumed() != 0) {
				throw new SSLException("Invalid SSL handshake result: unexpected bytes consumed");
			}

			if (!wrap && result.bytesProduced() != 0) {
				throw new SSLException("Invalid SSL handshake result: unexpected bytes produced");
			}

		}

	}

}
