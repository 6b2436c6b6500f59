/*
 * Backs a grid of users mixed with header or teaser payloads, switching the grid to one column
 * while the list is empty so the empty view spans it. Each item's view type comes from the item
 * itself: 0 for a User, otherwise the payload's identifier. getView uses that type to choose and
 * recycle either a PeopleListItemView or a PeopleListTeaserView. getSpanLength lets a header
 * become a wide header when the next header lies in the same grid row. UserFieldCopier events
 * update a matching User in place through findUserById.
 */
package at.meldalin.quatscha.util.adapters;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ResponsePayload;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.UserFieldCopier;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.PeopleListItemView;
import at.meldalin.quatscha.views.PeopleListTeaserView;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.smoothie.AsyncGridView;

public class PeopleListAdapter extends BaseAdapter
{
	private int itemWidth;
	private int emptyType;
	private List<Object> items;
	/**
	 * Set by setItems; chooses between the empty message and the loading text.
	 */
	private boolean loaded = false;
	private AsyncGridView gridView;

	private Handler handler = new Handler();
	private Activity activity;

	private int numColumns;

	public PeopleListAdapter(Activity a, int p_columnCount, int p_emptyType, AsyncGridView p_gridView)
	{
		activity = a;
		numColumns = p_columnCount;
		emptyType = p_emptyType;
		gridView = p_gridView;
		itemWidth = UIUtils.getGridItemWidth(activity, numColumns);
	}

	public void setItems(List<Object> p_items)
	{
		loaded = true;

		// Copied, so later changes to the caller's list do not reach the adapter.
		if(p_items != null)
			items = new ArrayList(p_items);
		else
			items = null;

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		int c = 0;

		if(items != null)
			c = items.size();

		if(c == 0)
		{
			// Every count query sets the column count: one column for the empty view, and
			// numColumns again once items exist.
			gridView.setNumColumns(1);
			return 1;
		}

		gridView.setNumColumns(numColumns);
		return c;
	}

	@Override
	public Object getItem(int position)
	{
		if(items != null && items.size() != 0)
			return items.get(position);

		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public List<Object> getItems()
	{
		return items;
	}

	@Override
	public int getViewTypeCount()
	{
		// View types must lie in 0..12: 0 for users, and payload identifiers, including 2 and 3
		// for headers.
		return 13;
	}

	@Override
	public int getItemViewType(int position)
	{
		Object item = getItem(position);
		if (item instanceof User)
			return 0;

		if(item == null)
			return -1;

		return ((ResponsePayload) item).identifier;
	}

	public int getSpanLength(int position)
	{
		// Counts positions up to the next header (type 2 or 3) and returns 0 when no header
		// follows. Example: a header at 3, a user at 4 and a header at 5 give 2.
		int count = 1;

		while(position + count < getCount() && getItemViewType(position + count) != 2 && getItemViewType(position + count) != 3)
			count++;

		if(position + count >= getCount())
			return 0;

		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result;
		if(items == null || items.size() == 0)
		{
			result = LayoutInflater.from(activity).inflate(R.layout.view_emptylist, parent, false);
			Button click = (Button) result.findViewById(R.id.emptylist_click);
			TextView tv = (TextView) result.findViewById(R.id.emptylist_text);

			ImageView iv = (ImageView)result.findViewById(R.id.emptylist_pic);
			iv.setImageResource(R.drawable.peoplelist_empty);

			if(loaded)
			{
				click.setVisibility(View.GONE);

				switch(emptyType)
				{
					case 15:
						tv.setText(R.string.peoplelist_pokedme);
						break;

					case 16:
						tv.setText(R.string.peoplelist_pokematches);
						break;

					case 6:
						tv.setText(R.string.peoplelist_nearby);
						break;

					case 14:
						tv.setText(R.string.peoplelist_newbies);
						break;

					case 8:
						// Without feature 8 the empty view shows an upgrade button instead.
						if(UIUtils.checkBillingFeature(8, null, null, new boolean[]{false}))
						{
							tv.setText(R.string.peoplelist_visitor);
							break;
						}

						tv.setText(Html.fromHtml(activity.getString(R.string.peoplelist_visitor_freemium_text)));
						click.setText(R.string.peoplelist_visitor_freemium_action);
						click.setVisibility(View.VISIBLE);
						click.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								QuatschaApp.trackEvent("billing", "openBillingFeature_8", "", 0);
								UIUtils.openUpgrade(activity, new boolean[]{true});
							}
						});
						break;

					case 1:
						tv.setText(R.string.peoplelist_friends);
						break;

					case 4:
						tv.setText(R.string.peoplelist_flirter);
						break;

					case 12:
						tv.setText(R.string.peoplelist_blocked);
						break;

					case 17:
						tv.setText(R.string.peoplelist_inthemood_empty);
						click.setText(R.string.peoplelist_setnow);
						click.setVisibility(View.VISIBLE);
						click.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								UIUtils.openEditProfileSubpage(activity, 2 );
								QuatschaApp.trackEvent("people", "clickmoodfor", "", 0);
							}
						});
						break;

					default:
						tv.setText(R.string.peoplelist_default_empty);

				}
			}
			else
			{
				tv.setText(R.string.peoplelist_loading);
				click.setVisibility(View.GONE);
			}
		}
		else
		{
			if (getItemViewType(position) == 0)
			{
				PeopleListItemView pliv;
				// Android only hands back a recycled view of the same view type, which keeps the
				// cast valid.
				if(convertView == null)
				{
					pliv = new PeopleListItemView(activity, handler, itemWidth, emptyType);
					result = pliv;
				}
				else
				{
					pliv = (PeopleListItemView) convertView;
					result = pliv;
				}

				pliv.bindUser((User) getItem(position), true);
			}
			else
			{
				PeopleListTeaserView pltv;
				if(convertView == null)
				{
					pltv = new PeopleListTeaserView(activity, itemWidth);
					result = pltv;
				}
				else
				{
					pltv = (PeopleListTeaserView) convertView;
					result = pltv;
				}

				ResponsePayload data = (ResponsePayload) getItem(position);

				pltv.setContent(data);

				// A header that shares its grid row with the next header becomes a wide header
				if(data.identifier == 2)
				{
					// Example with 3 columns: a header at 3 and the next at 5 give nextPos 5, and
					// 5 / 3 equals 3 / 3, so both lie in grid row 1 and this header becomes type
					// 3. The change is made on the payload itself, so later type queries return 3.
					int nextPos = getSpanLength(position) + position;
					if (nextPos != position && (nextPos / numColumns) == (position / numColumns))
						data.identifier = 3;
				}
			}
		}

		return result;
	}

	public void clear()
	{
		items = null;
		// Releases the list and the activity reference.
		activity = null;
	}

	public void onEventMainThread(UserFieldCopier result)
	{
		// getUserFlags supplies the user id to match.
		User user = findUserById(result.getUserFlags());
		if(user != null)
		{
			result.applyTo(user);
			notifyDataSetChanged();
		}
	}

	public User findUserById(int userId)
	{
		try
		{
			// Scans by position through getItem and skips non-User payloads; any exception during
			// the scan yields null.
			for (int i = 0; i < getCount(); i++)
			{
				Object item = getItem(i);
				if (!(item instanceof User))
					continue;

				User user = (User) item;
				if (user.getUserId() == userId)
					return user;
			}
		}
		catch(Exception exc)
		{
		}

		return null;
	}
}
