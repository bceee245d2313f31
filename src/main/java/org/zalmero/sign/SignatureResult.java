/*
 * Pairs the final state of one signing with its data. The headless task sends FAILED with data
 * whose parts may be null.
 */
package org.zalmero.sign;

/**
 * Outcome of one signing.
 */
public class SignatureResult {

    public enum State {
        DONE, CANCEL, FAILED
    }

    private final State state;
    private final SignatureData data;

    public SignatureResult(State state, SignatureData data) {
        this.state = state;
        this.data = data;
    }

    public State getState() {
        return state;
    }

    public SignatureData getData() {
        return data;
    }
}
