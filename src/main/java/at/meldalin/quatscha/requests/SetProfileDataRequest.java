/*
 * Sends profile data made of a kind, a text, an amount, a code and an index, on a request marked
 * as needing a session. The reply is read by result code: 128 gives a message string, 142 a
 * count-prefixed list of names, and 141 goes to the base finish. complete always triggers a
 * billing refresh, flagged when the result is not 100.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Sends profile data; the reply is a message or a list of names.
 */
public class SetProfileDataRequest extends BaseRequest<String> {
    private int kind;
    private String text;


    public String message;
    public String[] names;

    private int amount;
    private String code;
    private int index;


    public SetProfileDataRequest(int kind, String text, int amount, String code, int index, ResponseListener listener, Object in) {
        super(listener, in);

        // This is the only request shown here that sets sessionRequired.
        this.sessionRequired = true;
        this.state = 15092;
        // response is never assigned in this class, so callers read message or names instead.
        this.response = null;


        this.kind = kind;
        this.text = text;
        this.amount = amount;
        this.code = code;
        this.index = index;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);
        // The order is kind, text, amount, code and index; the strings are UTF-8.
        codec.writeInt(kind);
        codec.writeUtf8String(text);
        codec.writeInt(amount);
        codec.writeUtf8String(code);
        codec.writeInt(index);
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {

        // For example, result 142 with count 2 fills names with two strings. Any other code,
        // including 100, reads nothing and skips super.finish.
        if (result == 128) {
            message = replyCodec.readUtf8String();
        } else if (result == 142) {
            int count = replyCodec.readInt();
            names = new String[count];
            for (int i = 0; i < count; i++) {
                names[i] = replyCodec.readUtf8String();
            }
        } else if (result == 141 && result != 100) {
            super.finish(replyCodec);
        }
    }

    @Override
    public void complete() {
        super.complete();
        // For example, result 128 calls postUpdate(true), and result 100 calls postUpdate().
        if (this.result != 100) {
            // refresh billing info, flagged when the request failed
            BillingInfo.postUpdate(true);
        } else {
            BillingInfo.postUpdate();
        }
    }

}
