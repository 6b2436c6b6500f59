/*
 * Refreshes a given UGCContent in place. execute sends its id and whether comments are wanted. On
 * result 100, finish reads the content into the same object and optionally reads a reversed
 * comment list. That object then becomes the response and is put into ContentCache.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.entities.UGCComment;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class UGCContentRequest extends BaseRequest<UGCContent> {

    private UGCContent content;
    /**
     * Package-private rather than private; it is read in execute and again in finish, so both must
     * see the same value.
     */
    boolean withComments;

    public UGCContentRequest(UGCContent t, boolean comments,
                             ResponseListener listener, Object arg) {
        super(listener, arg);
        state = 0x3b41;
        content = t;
        withComments = comments;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(content.getContentId());
        ms.writeBoolean(withComments);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        if(result == 100) {
            // The data is read into the object passed in, so any holder of that reference sees the
            // update even before the listener runs.
            content.readFrom(ms);
            // The comment block is read only when withComments is true, matching what execute
            // sent; otherwise content.comments keeps its previous value.
            if(withComments) {
                int len = ms.readInt();
                ArrayList<UGCComment> list = new ArrayList<UGCComment>();
                for(int i = 0; i < len; i++) {
                    UGCComment r = new UGCComment();
                    r.readFrom(ms);
                    list.add(r);
                }
                // The reply order is reversed, so comments X, Y arrive as Y, X in
                // content.comments.
                Collections.reverse(list);
                content.comments = list;
            }
            // response is the same instance as content, and that instance is the one put into
            // ContentCache.
            response = content;
            ContentCache.getInstance().putContent(response);
        }
    }
}
