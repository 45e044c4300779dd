package com.f5.rest.common;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.logging.Level;

/**
 * State machine that handles the request/response cycle for incoming independent reqs.
 *
 *
 */
public class RestRequestReceiver extends RestOperationNetworkHandler {
	/**
	 * Static, so a single trace manager serves every receiver.
	 */
	private static RestOperationTraceManager traceManager = new RestOperationTraceManager();

	public static RestOperationTraceManager getTraceManager() {
		return traceManager;
	}

	private static final RestLogger LOGGER = new RestLogger(RestRequestReceiver.class, "");

	/**
	 * Receive request input parameters and captures the result data
	 */
	private final RestOperation request;

	/**
	 * Create a new instance of the state machine
	 *
	 * @param request
	 */
	RestRequestReceiver(RestOperation request) {
		this.request = request;
	}

	/**
	 * Start state machine, read request
	 */
	void start() {
		processNext(ReceiverStage.Started);
	}

	/**
	 * Processes the next stage in the request receiving/response sending cycle
	 *
	 * @param stage
	 */
	@Override
	void processNext(ReceiverStage stage) {
		// The level check avoids building the format string when FINEST is off.
		if (LOGGER.getEffectiveLevel().intValue() <= Level.FINEST.intValue()) {
			LOGGER.finest(String.format("stage %s, id %d, target %s",
					stage, this.request.getId(),
					this.request.getUri()));
		}
		try {
			// Refreshed at every stage, so a connection that is mid-request is not seen as idle.
			this.request.getConnection().setIdleTimestampMillis();
			switch (stage) {
			case Started:
				// Reading starts from a cleared buffer, including on a reused keep-alive
				// connection.
				this.request.getBuffer(0).clear();
				processNext(ReceiverStage.ReadingRequest);
				break;
			case ReadingRequest:
				readRequest();
				break;
			case DeserializeBody:
				RestHelper.deserializeBody(
						this.request, null, this, SenderStage.Started, ReceiverStage.Dispatch);
				break;
			case Dispatch:
				dispatchToService();
				break;
			case SendResponse:
				sendResponse();
				break;
			case Finish:
				complete();
				break;
			/* $CASES-OMITTED$ */
			default:
				break;
			}
		} catch (Exception e) {
			// Any exception thrown directly by a stage becomes a 500 response.
			fail(e, 500);
		}
	}

	/**
	 * Reads the HTTP request
	 */
	private void readRequest() {
		RestHelper.read(this.request, new java.nio.channels.CompletionHandler<Integer, Void>() {

			@Override
			public void completed(Integer result, Void attachment) {

				processNext(ReceiverStage.DeserializeBody);
			}

			@Override
			public void failed(Throwable e, Void attachment) {
				// If there was an error parsing the request we don't try to
				// determine
				// the appropriate error status so we just return status 500
				fail(RestHelper.convertToException(e), 500);
			}

		}, 0);

	}

	/**
	 * Routes the input to the intended server
	 */
	private void dispatchToService() {
		RestServer server = this.request.getConnection().getServer();
		if (server != null) {
			// Once a request is dispatched, its connection is taken off the server's waiting list.
			server.removeWaitingConnection(this.request.getConnection());
		}

		// The timeout is counted from dispatch, using the global operation timeout.
		this.request.setExpiration(new Date(RestHelper.getCurrentTimeInMillis()
				+ RestHelper.getOperationTimeoutMillis()));
		// The completion must be set before sending. On failure, the response uses the status code
		// the service set on the request.
		this.request.setCompletion(new RestRequestCompletion() {
			@Override
			public void completed(RestOperation request) {
				RestRequestReceiver.this.processNext(ReceiverStage.SendResponse);
			}

			@Override
			public void failed(Exception e, RestOperation request) {
				RestRequestReceiver.this.fail(e, request.getStatusCode());
			}
		});

		// Trace handlers see the request before it is handed to the service.
		getTraceManager().trace(this.request);
		// False means no in-process worker took the URI, so the reply is 404.
		if (!RestServer.trySendInProcess(this.request)) {
			fail(new RestWorkerUriNotFoundException(this.request.getUri()
					.toString()),
					404);
		}
	}

	/**
	 * Sends the HTTP response
	 *
	 * @throws ClosedChannelException
	 */
	private void sendResponse() throws ClosedChannelException {
		this.request.flipToResponse();
		String responseBody = this.request.getBodyAsString();
		// A null or empty body sends only headers with Content-Length 0.
		if (responseBody != null && !(responseBody.isEmpty())) {
			try {
				sendStringResponse();
			} catch (Exception e) {
				fail(e, 500);
			}
		} else {
			sendResponseHeadersAndBody(new byte[0], 0);
		}
	}

	/**
	 * Sends a text response
	 *
	 * @throws IOException
	 */
	private void sendStringResponse() throws IOException {
		if (this.request.getContentType() == null) {
			this.request.setContentType("application/json");
		}

		// Encoded with the platform default charset. The length is counted in bytes, not
		// characters.
		byte[] bytes = this.request.getBodyAsString().getBytes(
				Charset.defaultCharset());
		sendResponseHeadersAndBody(bytes, bytes.length);
	}

	/**
	 * Sends a byte response
	 *
	 * @param responseBodyData
	 * @param size
	 * @throws ClosedChannelException
	 */
	private void sendResponseHeadersAndBody(byte[] responseBodyData, int size)
			throws ClosedChannelException {
		if (responseBodyData == null) {
			throw new IllegalArgumentException("responseBodyData");
		}

		// The length is set before buildHttpResponse runs.
		this.request.setContentLength(size);

		RestHelper.buildHttpResponse(this.request);
		writeToChannel();
	}

	private void writeToChannel() {
		// The connection is already gone, so the response is dropped and Finish is never reached.
		if (this.request.getConnection().getChannel() == null) {
			LOGGER.warningFmt("Request %s (%s): Cannot send response, connection closed.",
					this.request.getUri(), this.request.getReferer());
			return;
		}

		this.request.getConnection().getChannel()
				.write(this.request.getBuffer(),
				null, new java.nio.channels.CompletionHandler<Integer, Void>() {

					@Override
					public void completed(Integer result, Void attachment) {
						// A write may be partial. Writing repeats until the buffer is drained, and
						// only then does Finish run.
						if (RestRequestReceiver.this.request.getBuffer().remaining() == 0) {
							processNext(ReceiverStage.Finish);
							return;
						}

						writeToChannel();
					}

					@Override
					public void failed(Throwable exc, Void attachment) {

						// On a write failure the connection is closed and detached, and complete()
						// never runs.
						LOGGER.warning(RestHelper.throwableStackToString(exc));
						Connection cxn = RestRequestReceiver.this.request.getConnection();
						if (cxn != null) {
							cxn.close();
							RestRequestReceiver.this.request.setConnection(null);
						}
					}

				});
	}

	/**
	 * Finalizes the request/response cycle
	 */
	@Override
	void complete() {
		// Clean buffers
		this.request.clearBuffer();
		// A connection is closed when the client asked for it; otherwise it goes back to its
		// server for the next request, as the response's "Connection: Keep-alive" says.
		if (this.request.isConnectionCloseRequested()) {
			// Not keep alive, close it
			this.request.getConnection().close();
			this.request.setConnection(null);
		} else {
			RestServer server = this.request.getConnection().getServer();
			if (server != null) {
				server.reuseConnection(this.request.getConnection());
			}
		}
	}

	/**
	 * Handles request processing errors
	 *
	 * @param error
	 * @param httpCode
	 */
	@Override
	void fail(Exception error, int httpCode) {
		// Matches the exact class only. Subclasses such as AsynchronousCloseException fall through
		// to the handling below.
		if (ClosedChannelException.class == error.getClass()) {
			// Channel is closed, there is no point sending a response. We don't
			// close the connection since client has already done that.
			return;
		}

		Connection connection = this.request.getConnection();
		if (connection == null) {
			// Connection closed
			LOGGER.warningFmt("Error processing request: %s",
					RestHelper.throwableStackToString(error));
			return;
		}

		this.request.flipToResponse();
		URI uri = this.request.getUri();
		// An error of exactly IOException, or a request with no URI, closes the connection without
		// a response. Other errors get an error response.
		if (uri != null && error.getClass() != IOException.class) {
			try {
				// An error body is written only when the operation asks for one.
				if (this.request.generateRestErrorResponse()) {
					this.request.setErrorResponseBody(error);
				}

				if (error instanceof RestWorkerUriNotFoundException) {
					LOGGER.fineFmt("Rest worker uri not found: %s", this.request.getUri().getPath());
				} else {
					LOGGER.warningFmt("Error processing request for URI:%s\n%s",
							uri, this.request.getBodyAsString());
				}

				this.request.setStatusCode(httpCode);
				RestHelper.buildHttpResponse(this.request);
				writeToChannel();

				// Remaining steps will be invoked upon response being sent
			} catch (Exception ex) {
				// If building or sending the error response fails, the connection is closed with
				// no response.
				Connection cxn = this.request.getConnection();
				if (cxn != null) {
					cxn.close();
					this.request.setConnection(null);
				}
			}
		} else {
			if (uri != null) {
				LOGGER.warningFmt("Error processing request for URI:%s\n%s",
						uri, error.getMessage());
			}
			connection.close();
			this.request.setConnection(null);
		}
	}

	@Override
	void processNext(SenderStage stage) {
		// A receiver never runs sender stages.
		throw new IllegalStateException();
	}

}
