package com.f5.rest.common;

/**
 * Base class for receiver and sender, state machine that handles network communication for this
 * RestOperation
 *
 *
 */
public abstract class RestOperationNetworkHandler {
	/**
	 * Each subclass drives one of the two stage types. RestRequestReceiver rejects SenderStage.
	 */
	abstract void processNext(SenderStage stage);

	abstract void processNext(ReceiverStage stage);

	abstract void complete();

	abstract void fail(Exception error, int httpCode);

	/**
	 * Identifies the stages of sending out a request/receiving response
	 */
	enum SenderStage {
		/**
		 * The stages run in the order listed.
		 */
		Started, Connected, HeadersAndBodySent, ReadingResponse, DeserializeBody, Finish,
	};

	/**
	 * Identifies the stages of receiving a request/sending response
	 */
	enum ReceiverStage {
		Started, ReadingRequest, DeserializeBody, Dispatch, SendResponse, Finish
	};
}
