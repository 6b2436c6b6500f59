/*
 * Fetches a window of comments for a piece of content. execute writes contentId, offset, limit,
 * the content's own id and its type value. finish reads a total and a count-prefixed list,
 * reverses the list, and stores it on the passed UGCContent as well as returning it.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.entities.UGCComment;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class UGCCommentListRequest extends BaseRequest<ArrayList<UGCComment>> {

    private int offset;
    private int limit;
    private int contentId;
    private int contentKind;
    private UGCContentType contentType;

    public UGCContent content;
    public int total;

    /**
     * c must be non-null, because its type and id are taken here. rp becomes offset and newpage
     * becomes limit; id is sent as contentId, separate from c.getContentId().
     */
    public UGCCommentListRequest(int rp, int newpage, int id, UGCContent c,
                                 ResponseListener listener, Object arg) {
        super(listener, arg);
        this.state = 0x3aa1;
        this.content = c;
        this.contentId = id;
        this.offset = rp;
        this.limit = newpage;
        this.contentType = c.getType();
        this.contentKind = c.getContentId();
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(contentId);
        ms.writeInt(offset);
        ms.writeInt(limit);
        ms.writeInt(contentKind);
        // The type goes over the wire as the int from getValue, after the four other ints.
        ms.writeInt(contentType.getValue());
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // An empty, non-null list is returned when the result is not 100, and content.comments is
        // left unchanged.
        response = new ArrayList<UGCComment>();
        if(result == 100) {
            // total is read before the count of the comments in this reply.
            total = ms.readInt();
            int len = ms.readInt();
            for(int i = 0; i < len; i++) {
                UGCComment r = new UGCComment();
                r.readFrom(ms);
                response.add(r);
            }
            // The list is reversed in place before it is attached, so content.comments and
            // response are the same list: a reply of A, B, C becomes C, B, A in both.
            Collections.reverse(response);
            content.comments = response;
        }
    }
}
