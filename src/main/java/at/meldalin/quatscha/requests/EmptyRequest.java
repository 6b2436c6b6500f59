/*
 * Sends and receives only what the base class writes and reads, with its own state value and no
 * fields of its own.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.net.ResponseListener;

public class EmptyRequest extends BaseRequest<Object> {

    public EmptyRequest(ResponseListener listener, Object arg) {
        super(listener, arg);
        state = 0x3b14;
    }

    @Override
    public void complete() {
        super.complete();
    }
}
