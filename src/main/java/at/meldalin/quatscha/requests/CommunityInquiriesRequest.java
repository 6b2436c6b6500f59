/*
 * Fetches a window of community inquiries, described by a start position and a count. On result
 * 100 it reads a count-prefixed list of CommunityInquiry entries.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.CommunityInquiry;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;

public class CommunityInquiriesRequest extends BaseRequest<ArrayList<CommunityInquiry>> {
    /**
     * start and count are private and exposed only through getters, so a listener can see which
     * window was requested.
     */
    private int start;
    private int count;

    public CommunityInquiriesRequest (int start, int count, ResponseListener listener, Object in) {
        super(listener, in);
        this.state = 15047;
        this.start = start;
        this.count = count;
    }

	public int getStart() {
		return start;
	}
	
	public int getCount() {
		return count;
	}

	@Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);
        codec.writeInt(this.start);
        codec.writeInt(this.count);
    }
	    
    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);
        if (result == 100) {
            // The loop is bounded by the count in the reply, not by the requested count. For
            // example, a request with start 20 and count 10 whose reply count is 3 yields 3
            // entries. For any other result, response stays null.
            int totalCount = replyCodec.readInt();

            response = new ArrayList<CommunityInquiry>(totalCount);

            for (int i = 0; i < totalCount; i++) {
                response.add(new CommunityInquiry(replyCodec));
            }
        }
    }
}
