/*
 * Requests news items for a set of ids. When the result code is 100 it reads back three counted
 * lists: news items, integer pairs and ids. Each list starts with its count and every field is
 * read in a fixed order, so the reads here must match the reply layout exactly. On any other
 * result the response is a NewsListResponse whose lists this method never fills.
 */
package at.meldalin.quatscha.requests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.NewsListResponse;
import at.meldalin.quatscha.util.Pair;

public class FavoriteListRequest extends BaseRequest<NewsListResponse> {

    private Set<Integer> ids;

    public FavoriteListRequest(Set<Integer> ids, ResponseListener listener, Object tag) {
        super(listener, tag);
        this.ids = ids;
        this.state = 15108;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);
        // The set's size is written first, then each id in the set's iteration order; an empty set
        // sends just 0.
        codec.writeInt(this.ids.size());
        for (Integer id : this.ids) {
            codec.writeInt(id);
        }
    }

	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		this.response = new NewsListResponse();

        if (this.result == 100) {
            int newsCount = codec.readInt();

            ((NewsListResponse)this.response).newsItems = new ArrayList<NewsItem>(newsCount);

            for (int i = 0; i < newsCount; i++) {
                NewsItem newsItem = new NewsItem();
                newsItem.newsId = codec.readInt();
                newsItem.flags = codec.readInt(); // flags
                newsItem.timestamp = codec.readLong(); // timestamp
                newsItem.protocol = codec.readInt(); // protocol
                newsItem.title = codec.readUtf8String(); // title
                newsItem.message = codec.readUtf8String(); // message
                newsItem.contentType = codec.readInt(); // content type
                // The image id is present only when the content type is non-zero; for example,
                // type 0 goes straight on to reading the news type.
                if (newsItem.contentType != 0x0) {
                    newsItem.contentImageId = codec.readInt(); // image id
                }
                newsItem.newsType = codec.readInt();

                // A non-zero news type carries extra fields that the item reads itself from the
                // same codec, before the next item starts.
                if (newsItem.newsType != 0) {
                    newsItem.readFrom(codec);
                }

                ((NewsListResponse)this.response).newsItems.add(newsItem);
            }

            // Each pair is two ints in a row, first then second; the ids list follows with its own
            // count.
            int pairCount = codec.readInt();
            ((NewsListResponse)this.response).pairs = new ArrayList<Pair<Integer,Integer>>(pairCount);
            for (int i = 0; i < pairCount; i++) {
                Pair<Integer, Integer> pair = new Pair<Integer, Integer>();
                pair.setFirst(codec.readInt());
                pair.setSecond(codec.readInt());
                ((NewsListResponse)this.response).pairs.add(pair);
            }

            int idCount = codec.readInt();
            ((NewsListResponse)this.response).ids = new ArrayList<Integer>(idCount);
            for (int i = 0; i < idCount; i++) {
                ((NewsListResponse)this.response).ids.add(codec.readInt());
            }
        }
	}
}
