/*
 * Backs the news list. Rows come from a local-store cursor chosen by the current server id and
 * listType. Each row is parsed into a NewsItem whose protocol number picks both the view type and
 * the row view that getView builds and binds. Data for comments, visitors or album photos is read
 * from the item's string params and parsed into entities before binding. Photo rows need their
 * content from contentCache: loadContent starts a request on a miss, and cacheContent is how
 * content enters the cache. With a header, a support-hint row sits at position 3. Empty news shows
 * one placeholder row whose image and text depend on listType.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.UGCComment;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.ConnectionHelper;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.DynamicSupportView;
import at.meldalin.quatscha.views.NewsActivityRow;
import at.meldalin.quatscha.views.NewsCommentsPhotoView;
import at.meldalin.quatscha.views.NewsContentValidationView;
import at.meldalin.quatscha.views.NewsFakeCheckView;
import at.meldalin.quatscha.views.NewsFriendView;
import at.meldalin.quatscha.views.NewsPhotosView;
import at.meldalin.quatscha.views.NewsVisitorsView;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {
	private Context context;
	private ConnectionHelper session;
	private Handler handler;
	private Cursor cursor;
	private boolean hasHeader;
	/**
	 * Keyed by content id; starts with room for 10 entries and grows as needed.
	 */
	private SparseArray<UGCContent> contentCache;
	private final int itemWidth;
	private int listType;

	/**
	 * context is cast to FragmentActivity, so it must be an instance of FragmentActivity. The item width is the screen width
	 * minus element_margin on both sides, e.g. 1080 - 2*16 = 1048 px.
	 */
	public NewsAdapter(Context context, Handler handler,
			ConnectionHelper session, boolean hasHeader, int type) {
		this.context = context;
		this.handler = handler;
		this.session = session;
		this.hasHeader = hasHeader;
		this.contentCache = new SparseArray<>(10);
		this.listType = type;
        int screenWidth = UIUtils.getScreenWidth((FragmentActivity) context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.element_margin)*2;
        itemWidth = screenWidth - padding;
		// The cursor is loaded here, so the adapter can serve rows right after construction.
		reloadCursor();
	}

	/**
	 * A later content with the same id replaces the earlier entry.
	 */
	public void cacheContent(UGCContent content) {
		contentCache.put(content.getContentId(), content);
	}

	/**
	 * The new cursor is swapped in and the list notified before the old one is closed, so the list
	 * is pointed at live data first; the identity check keeps a cursor that the store hands back
	 * again from being closed while in use.
	 */
	public void reloadCursor() {
		Cursor oldCursor = cursor;
		cursor = QuatschaApp.getLocalStore().getNewsCursor(SessionManager.getInstance().getServerId(), listType);
		notifyDataSetChanged();
		if (oldCursor != null && oldCursor != cursor) {
			oldCursor.close();
		}
	}

	@Override
	public int getCount() {
		// Never below 1, so there is always a row for the placeholder. Five cursor rows with a
		// header give 6; zero rows with a header give 1.
		int returner = 1;

		if (cursor != null) {
			returner = cursor.getCount() + (hasHeader ? 1 : 0);
			if (returner <= 1) {
				returner = 1;
			}
		}

		return returner;
	}

	@Override
	public Object getItem(int position) {
		return getNewsItem(position);
	}

	@Override
	public boolean isEmpty() {
		// A cursor with a single row also counts as empty, so that lone row is shown as the
		// placeholder rather than as itself.
		if (cursor == null || cursor.getCount() <= 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Android requires each getItemViewType result to lie between 0 and 33, so every protocol
		// used here must stay below 34.
		return 34;
	}

	@Override
	public int getItemViewType(int position) {
		NewsItem item = getNewsItem(position);

		if (item == null) {
			return 21;
		} else {
			return item.protocol;
		}
	}

	public NewsItem getNewsItem(int position) {
		NewsItem item = null;
		if (cursor != null) {
			int newPos = position;
			// With a header, position 3 is the hint slot, so each later position reads one row
			// earlier: position 4 reads row 3 and position 5 reads row 4. Position 3 itself also
			// reads row 3 and turns it into the protocol 22 hint when that row is visible;
			// otherwise row 3 appears there as it is.
			if (position > 3 && this.hasHeader) {
				newPos--;
			}
			// A new item is parsed on every call, so getItemViewType and getView each read the row
			// again.
			item = new NewsItem();
			cursor.moveToPosition(newPos);
			item.loadFromCursor(cursor);
			if (item.isVisible() && position == 3 && this.hasHeader) {
				item.protocol = 22;
			}

			// In an empty list a separator row with protocol 10 is replaced by a blank item with
			// protocol 21.
			if (isEmpty() && item.protocol == 10) {
				item = new NewsItem();
				item.protocol = 21;
			}
		}

		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewsItem item = getNewsItem(position);
		View view = null;
		
		// The placeholder is inflated anew on every call instead of reusing convertView.
		if (this.isEmpty()) {
			view = LayoutInflater.from(context).inflate(R.layout.view_emptylist, parent, false);
        	Button button = (Button) view.findViewById(R.id.emptylist_click);
        	button.setVisibility(View.GONE);
        	
        	TextView tv = (TextView) view.findViewById(R.id.emptylist_text);
        	ImageView empty_pic = (ImageView) view.findViewById(R.id.emptylist_pic);
			// listType selects the placeholder: 1 content, 2 people, 3 activities, 4 system; any
			// other value gets the general news text.
			switch (listType){
			case 2:
				empty_pic.setImageResource(R.drawable.peoplelist_empty);
				tv.setText(R.string.news_empty_people); 
				break;
			case 3:
				empty_pic.setImageResource(R.drawable.activities_empty);
				tv.setText(R.string.news_empty_activities); 
				break;
			case 4:
				empty_pic.setImageResource(R.drawable.ic_action_news_empty);
				tv.setText(R.string.news_empty_system); 
				break;
			case 1:
				empty_pic.setImageResource(R.drawable.ic_action_picture_empty);
				tv.setText(R.string.news_empty_content); 
				break;
			default:
				empty_pic.setImageResource(R.drawable.ic_action_news_empty);
				tv.setText(R.string.news_empty); 
				break;
			}
			convertView = view;
		} else {
			// A RelativeLayout handed back by the list is not reused, so the cases below build a
			// fresh row view instead.
			if (convertView instanceof android.widget.RelativeLayout) {
				convertView = null;
			}
	
			Resources resources = context.getResources();
			// Most cases reuse convertView as it is, relying on the list to return only views of
			// the same view type, which is the protocol.
			switch (item.protocol) {
			case 1:
			case 9:
				if (convertView == null) {
					convertView = new NewsCommentsPhotoView(context, handler, itemWidth);
				}
	
				NewsCommentsPhotoView cview = (NewsCommentsPhotoView) convertView;
	
				UGCContent commentContent = new UGCContent(item.getContentType(), item.contentImageId);
				// A cache miss returns null and starts a request, so this row is left unbound
				// until the content is cached and the list is drawn again.
				commentContent = loadContent(commentContent, false);
	
				if (commentContent != null) {
					// params carry total and cnt plus per-index keys such as nick0, msg0 and
					// time0; cnt sets how many indexes are read, so cnt 2 reads indexes 0 and 1.
					int total = Integer
							.parseInt((String) item.params.get("total"));
					int count = Integer.parseInt((String) item.params.get("cnt"));
					UGCComment[] comments = new UGCComment[count];
	
					for (int i = 0; i < count; i++) {
						comments[i] = new UGCComment();
	
						comments[i]
								.setReplyCount(Integer.parseInt((String) item.params
										.get("uid" + i)));
						comments[i].setAuthor((String) item.params
								.get("nick" + i));
						comments[i]
								.setType(Integer.parseInt((String) item.params
										.get("profImg" + i)));
						comments[i].setText((String) item.params
								.get("msg" + i));
						comments[i]
								.setTime(Long.parseLong((String) item.params
										.get("time" + i)));
					}
	
					cview.bind(session, handler, commentContent, item, comments, total);
	
				}
	
				break;
			case 2:
				if (convertView == null) {
					convertView = new NewsContentValidationView(context);
				}
	
				((NewsContentValidationView) convertView).bind(context,
						handler, itemWidth, item);
				break;
			case 3:
				if (convertView == null) {
					convertView = new NewsFakeCheckView(context);
				}
	
				((NewsFakeCheckView) convertView).bindNews(context, handler, item);
				break;
			case 4:
				if (convertView == null) {
					convertView = new NewsFriendView(context);
				}
	
				((NewsFriendView) convertView).bindFriendNews(context, handler, item,
						4, resources.getString(R.string.news_survey), 1, item.extras
								.get(3), null);
				break;
			case 5:
				if (convertView == null) {
					convertView = new NewsFriendView(context);
				}
	
				((NewsFriendView) convertView).bindFriendNews(context, handler, item,
						4, null, 0, null, null);
				break;
			case 6:
				if (convertView == null) {
					convertView = new View(context);
				}
				break;
			case 7:
				if (convertView == null) {
					convertView = new NewsFriendView(context);
				}
	
				String buttonText = resources.getString(R.string.news_accountinfo);
	
				// A non-empty button param replaces the default account-info label; a null or
				// empty value keeps the default.
				if (item.params != null) {
					String txt = (String) item.params.get("button");
					if (txt != null && txt.length() > 0) {
						buttonText = txt;
					}
				}
	
				((NewsFriendView) convertView).bindFriendNews(context, handler, item,
						4, buttonText, 2, null, null);
				break;
			case 8:
				if (convertView == null) {
					convertView = new NewsFakeCheckView(context);
				}
	
				((NewsFakeCheckView) convertView).bindNews(context, handler, item);
				break;
			case 10:
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.view_newsseparator, parent, false);
				}
				break;
			case 11:
			case 12:
				UGCContent content = new UGCContent(item.getContentType(), item.contentImageId);
	
				// The class is checked here because the no-content branch below returns a plain
				// View under this same view type, and that view may come back as convertView.
				if (convertView == null || !(convertView instanceof NewsCommentsPhotoView)) {
					convertView = new NewsCommentsPhotoView(context, handler, itemWidth);
				}
	
				NewsCommentsPhotoView commentsView = (NewsCommentsPhotoView) convertView;
	
				content = loadContent(content, false);
	
				if (content != null) {
					int total = Integer.parseInt((String) item.params.get("total"));
					int count = Integer.parseInt((String) item.params.get("cnt"));
					User[] people = new User[count];
	
					for (int i = 0; i < count; i++) {
						people[i] = new User();
						people[i].setUserId(Integer.parseInt((String) item.params.get("uid"	+ i)));
						people[i].setNickname((String) item.params.get("nick"	+ i));
						people[i].setProfileImage(Integer.parseInt((String) item.params.get("profImg"	+ i)));
						people[i].setSex(User.sexFromCode(Integer
								.parseInt((String) item.params.get("sex" + i))));
						people[i].setFlags(Integer.parseInt((String) item.params.get("flags" + i)));
					}
	
					commentsView.bind(session, handler, content,
							item, people, total);
	
				} else {
					// no content
					convertView = new View(context);
				}
				break;
			case 13:
				// Each of the cnt album entries becomes a UGCContent with its type, id, landscape
				// flag, rotation and optional age rating, plus the poster's nickname, album name
				// and album id.
				User albumUser = new User(item);
				ArrayList<UGCContent> contents = new ArrayList<UGCContent>();
	
				String alname = (String) item.params.get("albumname");
				int albumId = Integer.parseInt((String) item.params.get("albumid"));
	
				int alcount = Integer.parseInt((String) item.params.get("cnt"));
	
				for (int i = 0; i < alcount; i++) {
					// The per-entry type is written into item.contentType, so after the loop the
					// item holds the last entry's type.
					item.contentType = Integer.parseInt((String) item.params	.get("contenttype" + i));
					UGCContent ugc = new UGCContent(item.getContentType(),
							Integer.parseInt((String) item.params.get("contentid" + i)));
					boolean landscape = Integer.parseInt((String) item.params.get("contentlandscape" + i)) == 1 ? true: false;
					int rot = Integer.parseInt((String) item.params.get("contentrotate" + i));
					// The landscape flag goes into published, and the rotation into rank, which
					// the image views read as their rotate count.
					ugc.published = landscape;
					ugc.rank = rot;
					
					String agerating = (String) item.params.get("contentagerating" + i);
					// A missing age rating leaves height at the value the UGCContent constructor
					// gave it.
					if (agerating != null)
						ugc.height = Integer.parseInt(agerating);
	
					ugc.setText(albumUser.getNickname());
					ugc.setCaption(alname);
					ugc.setScore(albumId);
	
					contents.add(ugc);
				}
	
				if (convertView == null) {
					convertView = new NewsPhotosView((FragmentActivity) context);
				}
	
				((NewsPhotosView) convertView).bindNewsPhotos((FragmentActivity) context, handler,
						itemWidth, albumUser, contents, 0, item);
	
				break;
			case 14:
				if (convertView == null) {
					convertView = new NewsFriendView(context);
				}
	
				((NewsFriendView) convertView).bindFriendNews(context, handler, item,
						1, null, 0, null, new User(item));
	
				break;
			case 15:
				if (convertView == null) {
					convertView = new NewsFriendView(context);
				}
	
				((NewsFriendView) convertView).bindFriendNews(context, handler, item,0, null, 0,	null, new User(item));
				break;
			case 16:
				if (convertView == null) {
					convertView = new NewsFriendView(context);
				}
	
				((NewsFriendView) convertView).bindFriendNews(context, handler, item,	8, resources.getString(R.string.news_blog), 3, item.extras.get(5), null);
				break;
			case 20:
				int total = Integer
				.parseInt((String) item.params.get("total"));
				int count = Integer.parseInt((String) item.params.get("cnt"));
				User[] visitors = new User[count];
	
				for (int i = 0; i < count; i++) {
					visitors[i] = new User();
	
					visitors[i].setUserId(Integer
							.parseInt((String) item.params.get("uid" + i)));
					visitors[i].setNickname((String) item.params
							.get("nick" + i));
					visitors[i].setProfileImage(Integer
							.parseInt((String) item.params.get("profImg" + i)));
					visitors[i].setSex(User.sexFromCode(Integer.parseInt((String) item.params.get("sex" + i))));
					visitors[i].setFlags(Integer.parseInt((String) item.params.get("flags" + i)));
					
					// An empty or missing age or location becomes -1 instead of reaching parseInt.
					String age = (String)item.params.get("age"+i);
					if (TextUtils.isEmpty(age)){
						visitors[i].setAge(-1);
					}else{
						visitors[i].setAge(Integer.parseInt((String)item.params.get("age"+i)));
					}
					
					String location = (String)item.params.get("loc"+i);
					if (TextUtils.isEmpty(location)){
						visitors[i].setRegionId(-1);
					}else{
						visitors[i].setRegionId(Integer.parseInt((String)item.params.get("loc"+i)));
					}
				}
				
				if (convertView == null) {
					convertView = new NewsVisitorsView(context);
				}
				
				((NewsVisitorsView)convertView).bindVisitors(context, handler, item, total, visitors);
				
				break;
				case 22:
					AppLog.info("DynamicSupport!!!!!!!");
					if(convertView == null){
						convertView  = new DynamicSupportView(context);
					}
					((DynamicSupportView)convertView).setButtonTexts(R.string.news_hint_text,R.string.news_hint_textbutton);
					
					break;
				case 31:
				case 30:
				case 29:
				case 28:
				case 27:
					int eventId = Integer.parseInt((String) item.params.get("eventId"));
					int imageIndex = Integer.parseInt((String)item.params.get("catId"));
					User users = null;
					int userId = Integer.parseInt((String)item.params.get("uid"));

					// A uid of 0 or below leaves users null, so the row is bound without a user.
					if(userId > 0)
					   users = new User(item);

					// Protocol sets refType: 27 gives 5, 28 gives 6, 29 gives 4, 31 gives 8, and
					// 30 keeps 7.
					int refType = 7;
					if(item.protocol == 29)
						refType = 4;
					else if(item.protocol == 27)
						refType = 5;
					else if(item.protocol == 28)
						refType = 6;
					else if(item.protocol == 31)
						refType = 8;

					if (convertView == null) {
						convertView = new NewsActivityRow(context); 
					}

					((NewsActivityRow)convertView).bind(context, handler, item, 9, imageIndex,
														 item.protocol == 31 ? resources.getString(R.string.activityevent_create) : 
															 resources.getString(R.string.news_action_activity), 
														 refType, 
														 eventId, 
														 users);
					
					break;
				case 32:
				  if (convertView == null) {
					convertView = new NewsFriendView(context); 
				  }

				  ((NewsFriendView)convertView).bindFriendNews(context, handler, item, 4, "", 0, 
					                                    null, null);
				  break;
				case 33:
					if (convertView == null) {
						convertView = new NewsFriendView(context);
					}
  
					((NewsFriendView)convertView).bindFriendNews(context, handler, item, 10, resources.getString(R.string.news_paymentpresent_action),10, null,new User(item));
					
					break;
			// An unknown protocol is logged and shown as an empty View.
			default:
				AppLog.info("UNKNOWN NEWS");
				if (convertView == null) {
					convertView = new View(context);
				}
				break;
			}
		
		}
		
		return convertView;
	}

	public UGCContent loadContent(UGCContent content, boolean forceRefresh) {

		UGCContent cachedContent = null;
		if (forceRefresh) {
			// Forcing a refresh clears the cached entry first, so the lookup below misses and a
			// new request is always sent.
			contentCache.put(content.getContentId(), null);
		}

		cachedContent = contentCache.get(content.getContentId());

		// On a miss the request is started and null is returned; this method never stores content,
		// and cacheContent is the only place shown here that adds a non-null entry.
		if (cachedContent == null) {
			RequestHelper.requestContent(content, true, forceRefresh,
					session, Integer.valueOf(session.startRequest()));
		}

		return cachedContent;
	}
}
