/*
 * Sends a logout with no request body. After base completion it posts LogoutCompletedEvent on the
 * default EventBus.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.events.LogoutCompletedEvent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * Logout, posts an event when done
 */
public class LogoutRequest extends BaseRequest<Void> {


    public LogoutRequest(ResponseListener listener, Object in) {
        super(listener, in);
        this.state = 15183;
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        // There is no reply data to read; finish only delegates.
        super.finish(replyCodec);

    }

    @Override
    public void complete() {
        super.complete();
        // The event is posted after super.complete, whatever the result code.
        EventBus.getDefault().post(new LogoutCompletedEvent());
    }

}
