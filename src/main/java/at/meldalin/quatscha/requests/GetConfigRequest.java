/*
 * Reads the connection type and last client type from the server into AppConfig statics. On
 * completion it triggers a billing refresh and posts ConfigLoadedEvent.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.events.ConfigLoadedEvent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * Reads config values from the server
 */
public class GetConfigRequest extends BaseRequest<Void> {


    public GetConfigRequest(ResponseListener listener, Object in) {
        super(listener, in);
        this.state = 15193;
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);
        // Both values are read whatever the result code, in this order: an int, then a UTF-8
        // string.
        AppConfig.connectionType = replyCodec.readInt();

        AppConfig.lastClientType = replyCodec.readUtf8String();
    }

    @Override public void complete() {

        super.complete();

        // A failure in the billing refresh is logged and swallowed, so ConfigLoadedEvent is still
        // posted.
        try {
            // refresh billing info
            BillingInfo.postUpdate();
        } catch (Exception ignore) {
            AppLog.error("", ignore);
        }

        // notify that the config was loaded
        EventBus.getDefault().post(new ConfigLoadedEvent());
    }
}
