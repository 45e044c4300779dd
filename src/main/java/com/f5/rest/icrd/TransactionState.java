/*
 * Request and response body for a transaction: its numeric id and, for a commit, its state.
 */
package com.f5.rest.icrd;

/**
 * A configuration daemon transaction: the POST that creates one answers with its transId, and a
 * PATCH setting state to VALIDATING commits it.
 */
public class TransactionState {

    public enum State {
        VALIDATING
    }

    public long transId;
    public State state;
}
