/*
 * Sends one boolean setting and, on the reply, replaces SessionManager's billingInfo. On result
 * 100 the info is decoded from the stream and a BillingUpdatedEvent is posted on the default
 * EventBus. Otherwise a fresh BillingInfo is stored instead, and no event is posted. No listener
 * or argument is passed to the base class.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.events.BillingUpdatedEvent;
import de.greenrobot.event.EventBus;

import java.io.IOException;

public class MpfSettingRequest extends BaseRequest<Void> {

    private boolean enabled3;

    /**
     * Only arr[0] is used. true is both sent and saved under "mpf"; false is sent but not saved,
     * so a later call without arguments still reads the stored value. With no arguments or a null
     * array, the stored "mpf" value is sent, defaulting to false.
     */
    public MpfSettingRequest(boolean... arr) {
        super(null, null);
        this.state = 0x3b0c;
        if(arr != null && arr.length > 0) {
            this.enabled3 = arr[0];
            if(this.enabled3) {
                AppConfig.saveBoolean("mpf", true);
            }
        } else {
            this.enabled3 = AppConfig.getPreferences().getBoolean("mpf", false);
        }
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeBoolean(enabled3);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        if(result == 100) {
            SessionManager.getInstance().billingInfo = BillingInfo.readFull(ms);
            // The event is posted after billingInfo is assigned, so subscribers see the new info.
            EventBus.getDefault().post(new BillingUpdatedEvent());
        } else {
            // fallback
            SessionManager.getInstance().billingInfo = new BillingInfo();
            SessionManager.getInstance().billingInfo.hasObjects = false;
            SessionManager.getInstance().billingInfo.billingNotified = false;
            // errorMessage becomes the title only when it is non-null and non-empty; otherwise the
            // title stays as BillingInfo created it.
            if(errorMessage != null && errorMessage.length() > 0) {
                SessionManager.getInstance().billingInfo.title = errorMessage;
            }
        }
    }

}
