/*
 * Requests a page of list or search results under state 15144 and turns the reply into a mixed
 * list. execute writes the mode, the search data only for mode 0, and then offset, limit and
 * fullList. finish reads a count and one entity per element, choosing its class by a type int, and
 * always leaves response non-null.
 */
package at.meldalin.quatscha.requests;

import android.util.SparseArray;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ActivityEventParticipant;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.ResponsePayload;
import at.meldalin.quatscha.entities.TopListUser;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;

public class UserSearchListRequest extends BaseRequest<ArrayList<Object>>
{
	private UserSearch search;
	private int offset;
	public int mode;
	private boolean fullList;
	private int limit;

	public UserSearchListRequest(int mode, UserSearch search, int offset,
			boolean fullList, int limit, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15144;
		enabled = true;
		active = false;
		this.search = search;
		this.offset = offset;
		this.mode = mode;
		this.fullList = fullList;
		this.limit = limit;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		
		codec.writeInt(mode);
		if (mode == 0)
		{
			codec.writeUtf8String(search.nickname);
			// With a nickname, an empty SparseArray is sent in place of the attributes; only an
			// empty nickname sends the attribute filters, after resetUnmatched has adjusted them
			// with argument 3.
			if (search.nickname.length() > 0)
				UserProfileAttribute.writeTypedSearchValues(codec, new SparseArray<Object>(1));
			else
			{
				ProfileSections.resetUnmatched(search, 3);
				UserProfileAttribute.writeTypedSearchValues(codec, search.attributes);
			}
		}
		// These three fields follow every mode, so a non-zero mode sends only mode, offset, limit
		// and fullList.
		codec.writeInt(offset);
		codec.writeInt(limit);
		codec.writeBoolean(fullList);
	}

	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (result == 100)
		{
			int count = codec.readInt();
			// count is the initial capacity, so a negative count throws IllegalArgumentException.
			response = new ArrayList<Object>(count);
			for (int i = 0; i < count; i++)
			{
				// Type 0 builds a User, 11 an ActivityEventParticipant, 12 a TopListUser, and any
				// other value a ResponsePayload that keeps the type.
				int entityType = codec.readInt();
				if (entityType == 0)
				{
					((ArrayList<Object>) response).add(new User(15144, codec));
				}
				else if (entityType == 11)
				{
					ActivityEventParticipant participant = new ActivityEventParticipant(15144, codec);
					// Participants carry an extra status int after their own fields, and their
					// eventId is set from limit rather than read from the reply.
					participant.status2 = codec.readInt();
					participant.eventId = limit;
					((ArrayList<Object>) response).add(participant);
				}
				else if (entityType == 12)
				{
					TopListUser user = new TopListUser(15144, codec);
					// The extra chunk for displayName2 must be consumed here, or every later entry
					// would be misread.
					user.displayName2 = codec.readUtf8Chunk();
					((ArrayList<Object>) response).add(user);
				}
				else
					((ArrayList<Object>) response).add(new ResponsePayload(15144, codec, entityType));
			}
		}
		// A result other than 100 leaves response null, and it is replaced here by an empty list.
		if (response == null)
			response = new ArrayList<Object>();
	}

}
