/*
 * Fetches one page of user content for a list parameter. When the result code is 100 it reads a
 * count, a total and that many items. It then wraps them in a UGCContentList tagged with the
 * parameter and stores the list in the ContentCache under that parameter.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.UGCContentListParameter;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;

public class UGCContentListRequest extends BaseRequest<UGCContentList> {

    private int page;

    public UGCContentListParameter parameter;

    public UGCContentListRequest(UGCContentListParameter parameter, int page, ResponseListener connection, Object tag) {
        super(connection, tag);
        this.parameter = parameter;
        this.page = page;
        this.state = 0x3B3E;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);
        // The list type goes first because the fields after it depend on it. Type one adds a
        // subcategory id and type two a category id. Only type one adds owner, page size and order
        // after the sort order.
        codec.writeInt(parameter.getListType());
        if (parameter.isTypeOne()) {
            codec.writeInt(parameter.getSubcategoryId());
        }
        else if (parameter.isTypeTwo()) {
            codec.writeInt(parameter.getCategoryId());
        }
        codec.writeInt(page);
        codec.writeInt(parameter.getSortOrder());
        if (parameter.isTypeOne()) {
            codec.writeInt(parameter.getOwnerUserId());
            codec.writeInt(parameter.getPageSize());
            codec.writeBoolean(parameter.isAscending());
        }
    }

	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
        if (result == 100)
        {
        	// size is the number of items in this reply and bounds the loop, while total is read
        	// separately and only stored in the list.
        	int size = codec.readInt();
        	int total = codec.readInt();
        	ArrayList<UGCContent> list = new ArrayList<UGCContent>(size);
        	
        	for (int i = 0; i < size; i++)
        	{
        		UGCContent content = new UGCContent();
        		content.readFrom(codec);
        		
        		list.add(content);
        	}
        	
        	this.response = new UGCContentList(0, size, total, list);
            ((UGCContentList) this.response).parameter = parameter;
            ContentCache.getInstance().putContentList(parameter, response);
        }
	}
}
