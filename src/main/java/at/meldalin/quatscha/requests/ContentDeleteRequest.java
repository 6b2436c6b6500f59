/*
 * Asks the server to delete a set of content items within one subcategory. It drops the cached
 * list for that subcategory owned by the current user as soon as the request is built.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.UGCContentListParameter;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;

public class ContentDeleteRequest extends BaseRequest<Void>
{	
	private int[] ids;
	private int id;
	
	public ContentDeleteRequest(int[] ids, int id, ResponseListener connection, Object tag)
	{
		super(connection, tag);
		this.ids = ids;
		this.id = id;
		UGCContentListParameter par = new UGCContentListParameter(1);
		par.setSubcategoryId(this.id);
		par.setOwnerUserId(SessionManager.getInstance().getUserId());
		
		// The cache entry is removed in the constructor, before anything is sent, so it is gone
		// even if the deletion later fails.
		ContentCache.getInstance().removeContentList(par);		
		this.state = 0x3B47;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		
		// A count precedes the ids; an empty array writes just 0 and then the subcategory id.
		codec.writeInt(this.ids.length);
		
		for (int id : this.ids)
		{
			codec.writeInt(id);
		}
		
		codec.writeInt(this.id);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
	};
}
