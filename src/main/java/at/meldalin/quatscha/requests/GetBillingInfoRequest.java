/*
 * Requests billing info for one product id. On result 100 it reads a basic BillingInfo and saves
 * it in BillingInfoCache under that id. The request's own response stays null.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.BillingInfoCache;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * GetBillingInfo
 */
public class GetBillingInfoRequest extends BaseRequest<Void> {

    private int productId;


    public GetBillingInfoRequest(int productId, ResponseListener listener, Object in) {
        super(listener, in);
        this.state = 15209;
        this.productId = productId;
    }


    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);
        codec.writeInt(this.productId);
    }


    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);

        if (result == 100) {
            // The parsed info goes only into the cache. This local variable hides the response
            // field, which is never assigned.
            BillingInfo response = BillingInfo.readBasic(replyCodec);
            // Any other result leaves the cache untouched.
            BillingInfoCache.saveBillingInfo(this.productId, response);
        }
    }

}
