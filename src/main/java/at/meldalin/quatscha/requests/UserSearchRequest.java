/*
 * Sends a search by nickname and attribute filters under state 15187. For result 100 it stores a
 * UTF-8 string from the reply as the session user's quote and, when the pref_pmsearchfilter
 * preference is true, resets and refreshes EntityListCache. Any response still null after that
 * becomes an empty list.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;

public class UserSearchRequest extends BaseRequest<ArrayList<Object>>
{

	private UserSearch search;

	public UserSearchRequest(UserSearch search, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15187;
		enabled = true;
		active = false;
		this.search = search;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		
		codec.writeUtf8String(search.nickname);
		// resetUnmatched runs with argument 8 before the attributes are written;
		// UserSearchListRequest passes 3 instead.
		ProfileSections.resetUnmatched(search, 8);
		UserProfileAttribute.writeTypedSearchValues(codec, search.attributes);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (result == 100)
		{
			SessionManager.getInstance().getUser().setQuote(codec.readUtf8String());
			if (AppConfig.getPreferences().getBoolean("pref_pmsearchfilter", false))
			{
				// The reset comes before requestRefresh(0), so the refresh starts from an emptied
				// cache.
				EntityListCache.getInstance().reset();
				EntityListCache.getInstance().requestRefresh(0);
			}
		}
		if (response == null)
			response = new ArrayList<Object>();
	}
		
}
