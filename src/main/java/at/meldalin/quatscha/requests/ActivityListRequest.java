/*
 * Requests one page of activity events of a given type. It writes the type, offset, limit and a
 * session value. On result 100 it parses the event list and stores it in ActivityEventCache under
 * the same type, offset and limit. For type 3 the reply also carries the current category, which
 * goes to the cache before the list is read.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.ActivityEventCache;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads a page of activity events.
 */
public class ActivityListRequest extends BaseRequest<ArrayList<ActivityEvent>> {

    public int sessionId;
    public int type;
    public int offset;
    public int limit;

    public ActivityListRequest(int type, int offset, int limit, ResponseListener listener, Object in) {
        super(listener, in);

        // The state field carries this request's code; each request class sets its own code here.
        this.state = 15199;

        this.type = type;
        this.offset = offset;
        this.limit = limit;
        // sessionId is taken from SessionManager's clientVersion at construction and sent as the last
        // field.
        this.sessionId = SessionManager.getInstance().clientVersion;
    }


    @Override
    public void execute(MessageCodec codec) throws IOException {
        // The base fields are written first, then the four ints in this order; reordering them
        // changes the request layout.
        super.execute(codec);

        codec.writeInt(this.type);
        codec.writeInt(this.offset);
        codec.writeInt(this.limit);
        codec.writeInt(this.sessionId);
    }


    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);

        // Any other result leaves response null and the cache untouched.
        if (result == 100) {

            // type 3 carries the current category first
            if (this.type == 3) {
                // This read must come before the count because, for type 3, the category precedes
                // it in the reply.
                ActivityEventCache.setCurrentCategory(replyCodec.readInt());
            }

            int count = replyCodec.readInt();

            // The count read from the reply sizes the list. A count of 0 yields an empty list,
            // which is still stored in the cache.
            this.response = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {
                this.response.add(new ActivityEvent(replyCodec, false));
            }

            // refresh cache only on successful response
            ActivityEventCache.put(response, this.type, this.offset, this.limit);

        }
    }
}
