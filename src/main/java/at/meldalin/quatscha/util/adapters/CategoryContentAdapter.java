/*
 * Lays out user content as a justified grid for a ListView, where each list position is a
 * horizontal row of items rather than a single item. setContent (and reload or refresh) picks the
 * list to show and calls buildRows, which packs items into rows by width units and has layoutRow
 * turn those units into pixel sizes cached per content id. getView then builds one LinearLayout
 * per row from those sizes. On server type 3 in restricted mode an extra promo row can sit at
 * specialRowIndex, shifting later positions by one. selectMode and selectedIds are shared by the
 * click listener, startSelection/endSelection and getView.
 */
package at.meldalin.quatscha.util.adapters;

import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.PromoItemView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.SwitchView;
import at.meldalin.quatscha.views.UGCContentItemView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class CategoryContentAdapter extends BaseAdapter
{
	/**
	 * While true, taps toggle selection instead of opening content; startSelection sets it and
	 * endSelection clears it.
	 */
	private boolean selectMode;
	private android.support.v7.view.ActionMode actionMode;

	private Handler handler = new Handler();
	private BaseActivity activity;

	/**
	 * Rows are keyed by row index 0..n-1 as built by buildRows; rowSizes holds each item's {width,
	 * height} in pixels keyed by content id, so two items with the same id share one entry.
	 */
	private SparseArray<ArrayList<UGCContent>> rows = new SparseArray<ArrayList<UGCContent>>();
	private SparseArray<int[]> rowSizes = new SparseArray<int[]>();

	/**
	 * Set by setContent and not cleared here; getView shows the empty-list message when true and
	 * the loading text when false.
	 */
	private boolean loading = false;
	/**
	 * Together with restricted, makes buildRows mark items from AppConfig.retryLimit onward with
	 * index 4, which the click listener treats as locked.
	 */
	private boolean cutoff = false;
	private OnLongClickListener longClickListener;

	/**
	 * When hasSpecialRow is set, list position specialRowIndex shows a PromoItemView and getCount
	 * reports one extra position.
	 */
	private boolean hasSpecialRow = false;
	private int specialRowIndex = -1;
	private UGCContent firstContent = null;
	private SwitchView.Status switchStatus;

	private boolean restricted;
	private int listType;
	/**
	 * Screen width in pixels, the total width every row is scaled to; buildRows shadows this name
	 * with its unit budget.
	 */
	private int rowWidth;
	private HashSet<Integer> selectedIds;
	private UGCAlbum album;
	private UGCContentList contentList;
	/**
	 * sourceList is the list passed to setContent; contentList is what is shown and may be a
	 * filtered copy of it.
	 */
	private UGCContentList sourceList;

	private String contentKey;

	private OnClickListener itemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Only item views carry a UGCContent tag; taps on anything else are ignored.
			if(v.getTag() == null || !(v.getTag() instanceof UGCContent))
				return;

			if(selectMode)
			{
				toggleSelection((UGCContent) v.getTag());
				// Overwrites the title toggleSelection just set, so the bar shows the count
				// followed by the label.
				actionMode.setTitle(getSelectedCount() + " " + activity.getString(R.string.pmthreads_menu_markcount));
			}
			else
			{
				UGCContent curContent = (UGCContent) v.getTag();
				if(contentList != null)
				{
					int index = 0;
					boolean found = false;
					// Matched by reference in a copy, so index is the item's position in the flat
					// list that openContentDetail pages through.
					ArrayList<UGCContent> contents = contentList.copyContents();
					for(UGCContent content : contents)
					{
						if(content == curContent)
						{
							// Index 4 is the marker buildRows sets on items past the cutoff; these
							// open the freemium dialog instead of the detail view.
							if(content.index == 4)
							{
								UIUtils.showFreemiumDialog(16, activity, activity.getSupportFragmentManager());
								return;
							}

							found = true;
							break;
						}

						index++;
					}

					// Content no longer in the list: open at the first item
					if(!found)
						index = 0;

					UIUtils.openContentDetail(activity, contentList, contentKey, index);
				}
			}
		}
	};

	@Override
	public Object getItem(int i)
	{
		// Indexes the flat content list, not the row positions getView uses.
		return getContent(i);
	}

	public CategoryContentAdapter(BaseActivity act, boolean restricted)
	{
		this.activity = act;
		this.selectedIds = new HashSet<>();
		rowWidth = UIUtils.getScreenWidth(activity);
		setRestricted(restricted);
	}

	public void enableCutoff()
	{
		cutoff = true;
	}

	public void reload(int targetCategory)
	{
		// Starts again from sourceList, so a different category can select a different subset of
		// the same data.
		setContent(sourceList, contentKey, targetCategory);
	}

	public int getSourceSize()
	{
		return sourceList == null ? 0 : sourceList.size();
	}

	public void setContent(UGCContentList clist, String idSource, int category)
	{
		loading = true;
		this.sourceList = clist;
		this.contentList = sourceList;
		this.contentKey = idSource;

		if (this.contentList != null)
		{
			UGCContent randomContent = null;
			UGCContent firstForShuffle = null;
			firstContent = null;
			specialRowIndex = -1;

			hasSpecialRow = false;
			int shuffleCount = 0;

			// Server type 3 splits the list: height-1 items go to shuffleList and the rest are
			// counted. firstContent is the first other item, randomContent the fourth,
			// firstForShuffle the last height-1 item seen before the fourth other item. Example
			// with heights [1, 0, 1, 0, 0, 0]: firstContent is the item at 1, firstForShuffle the
			// one at 2, randomContent the one at 5.
			if (SessionManager.getInstance().getServerType() == 3)
			{
				ArrayList<UGCContent> shuffleList = new ArrayList<>();
				boolean assignedFirst = false;
				for (UGCContent item : this.contentList.copyContents())
				{
					if (item.height == 1)
						shuffleList.add(item);
					else
					{
						shuffleCount++;
						if (shuffleCount <= 4 && shuffleList.size() > 0)
							firstForShuffle = shuffleList.get(shuffleList.size() - 1);

						if (shuffleCount == 4)
							randomContent = item;

						if (!assignedFirst)
						{
							firstContent = item;
							assignedFirst = true;
						}
					}
				}

				// Category 131072 shows only the height-1 items, while sourceList keeps the full
				// list.
				if (category == 131072)
					this.contentList = new UGCContentList(this.contentList.getPageNumber(), shuffleList.size(), this.contentList.getTotal(), shuffleList);
			}

			// Rows must exist before the promo position can be found in them.
			buildRows();

			if(isRestricted() && SessionManager.getInstance().getServerType() == 3)
			{
				switchStatus = category == 131072 ? SwitchView.Status.LEFT : SwitchView.Status.RIGHT;

				// Fewer than four other items puts the promo at the last row. Otherwise it goes
				// right below the row holding an anchor: firstForShuffle for 131072, whose rows
				// contain no randomContent, and randomContent for 262144.
				if(shuffleCount != 0)
				{
					if(shuffleCount < 4)
					{
						hasSpecialRow = true;
						specialRowIndex = (rows.size() > 0) ? rows.size() - 1 : 0;
					}
					else
					{
						hasSpecialRow = true;

						if(category == 131072)
						{
							// No height-1 item came before the fourth other item, so the promo
							// leads the list.
							if (firstForShuffle == null)
								specialRowIndex = 0;
							else
							{
								boolean rowFound = false;
								for (int i = 0; i < rows.size() && !rowFound; i++)
								{
									ArrayList<UGCContent> row = rows.get(i);
									for (UGCContent item : row)
									{
										if (item == firstForShuffle)
										{
											specialRowIndex = i + 1;
											rowFound = true;
											break;
										}
									}
								}
							}
						}

						if(category == 262144)
						{
							boolean rowFound = false;
							for (int i = 0; i < rows.size() && !rowFound; i++)
							{
								ArrayList<UGCContent> row = rows.get(i);
								for (UGCContent item : row)
								{
									if (item == randomContent)
									{
										specialRowIndex = i + 1;
										rowFound = true;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		else
		{
			rows.clear();
			rowSizes.clear();
		}

		notifyDataSetChanged();
	}

	public void refresh()
	{
		// Repacks the current contentList without recomputing the promo position.
		if (this.contentList != null)
			buildRows();
		else
		{
			rows.clear();
			rowSizes.clear();
		}

		notifyDataSetChanged();
	}

	public void setAlbum(UGCAlbum album)
	{
		this.album = album;
	}

	private void buildRows()
	{
		int position = 0;
		int currentWidth = 0;
		int innerIndex = 0;

		ArrayList<UGCContent> contents = contentList.copyContents();
		rows.clear();
		rowSizes.clear();
		// Row capacity in width units; a published item takes 16 units and any other 9.
		int rowWidth = activity.getResources().getInteger(R.integer.album_contentrow_count);
		ArrayList<UGCContent> currentRow = new ArrayList<>(5);
		for(UGCContent content : contents)
		{
			int desiredWidth = content.published ? 16 : 9;

			// An item that would overflow starts a new row, and the closed row is scaled to the
			// full screen width.
			if (currentWidth + desiredWidth > rowWidth)
			{
				rows.append(position, currentRow);
				layoutRow(currentRow, currentWidth, true);
				position++;

				currentRow = new ArrayList<>(5);
				currentWidth = 0;
			}

			// Marks every item at or past AppConfig.retryLimit in list order; the marker stays on
			// the entity itself.
			if(restricted && cutoff && innerIndex >= AppConfig.retryLimit)
				content.index = 4;

			currentRow.add(content);
			currentWidth += desiredWidth;
			innerIndex++;
		}

		if(currentRow.size() != 0)
		{
			rows.append(position, currentRow);

			// Pad the last row with virtual slots so its items keep the regular size
			while(currentWidth + 9 <= rowWidth)
			{
				if (rowWidth - currentWidth >= 16)
				{
					currentWidth += 16;
					continue;
				}
				else if (rowWidth - currentWidth >= 9)
				{
					currentWidth += 9;
					continue;
				}
			}

			// Passing false gives the padded final row no remainder, so it may stop short of the
			// right edge.
			layoutRow(currentRow, currentWidth, false);
		}
	}

	/**
	 * Each item gets units / desiredWidth of the screen width, truncated to int. With last set,
	 * which buildRows does for rows it closes on overflow, the final item of a multi-item row
	 * absorbs the truncation loss. Example with 34 units on a 1080 px screen and items 16, 9, 9:
	 * 508 + 285 + 285 = 1078, so the last becomes 287.
	 */
	private void layoutRow(ArrayList<UGCContent> row, float desiredWidth, boolean last)
	{
		int actualWidth = 0;
		for(int i = 0; i < row.size(); i++)
		{
			UGCContent cont = row.get(i);

			int localX = (int) (((100F / desiredWidth) * (cont.published ? 16 : 9)) * ((float) rowWidth / 100F));

			actualWidth += localX;

			if(last && i == row.size() - 1 && row.size() > 1)
				localX += rowWidth - actualWidth;

			// Published items get a 4:3 landscape height, others a 3:4 portrait one; for example
			// 508 px wide gives 381 and 287 px wide gives 382.
			int localY = (int) (cont.published ? ((float) localX / 4F) * 3F : ((float) localX / 3F) * 4F);

			rowSizes.put(cont.getContentId(), new int[]{localX, localY});
		}
	}

	public void setListType(int type)
	{
		this.listType = type;
	}

	public void startSelection(android.support.v7.view.ActionMode mode)
	{
		actionMode = mode;

		selectMode = true;
		notifyDataSetChanged();
	}

	public void endSelection()
	{
		selectedIds.clear();
		selectMode = false;
		actionMode = null;

		notifyDataSetChanged();
	}

	public int[] getSelectedIds()
	{
		int[] result = new int[selectedIds.size()];
		// Order follows HashSet iteration, not the order of selection.
		Iterator idList = selectedIds.iterator();
		int i = 0;
		while(idList.hasNext())
		{
			result[i] = (int)idList.next();
			i++;
		}

		return result;
	}

	public void toggleSelection(UGCContent content)
	{
		Integer id = content.getContentId();
		if (!selectedIds.contains(id))
		{
			selectedIds.add(id);
		}
		else
			selectedIds.remove(id);

		if(actionMode != null)
			actionMode.setTitle(selectedIds.size() > 0 ? selectedIds.size() + "" : activity.getString(R.string.pmthreads_menu_markcount) + "");

		notifyDataSetChanged();
	}

	public int getSelectedCount()
	{
		return selectedIds.size();
	}

	@Override
	public int getCount()
	{
		int rowCount = 0;
		if(rows != null)
			rowCount = rows.size();

		// With no rows one position remains for the empty or loading view, or for the promo when
		// specialRowIndex is 0.
		if(rowCount != 0)
			return rowCount + (hasSpecialRow ? 1 : 0);

		return 1;
	}

	public int getContentCount()
	{
		return contentList == null ? 0 : contentList.size();
	}

	public UGCContent getContent(int position)
	{
		if(contentList != null && position < contentList.size())
			return contentList.getContentAt(position);

		return null;
	}

	public UGCContent findContentById(int contentId)
	{
		if(contentList != null)
		{
			for(UGCContent content : contentList.copyContents())
			{
				if(content.getContentId() == contentId)
					return content;
			}
		}

		return null;
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		// Type 1 is the promo row; type 0 is a content row or the empty view.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		if(hasSpecialRow)
		{
			if(position == specialRowIndex)
				return 1;
		}

		return 0;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent)
	{
		View result;
		if(getItemViewType(position) == 1)
		{
			// A new promo view is built each time and never recycled.
			result = new PromoItemView(activity, handler, switchStatus, firstContent, this);
		}
		else
		{
			if (contentList == null || contentList.size() == 0)
			{
				result = LayoutInflater.from(activity).inflate(R.layout.view_emptylist, parent, false);
				View click = result.findViewById(R.id.emptylist_click);
				TextView tv = (TextView) result.findViewById(R.id.emptylist_text);
				if(loading)
				{
					// List types -1006 and -1009 have their own empty text and picture; any other
					// type offers an upload button.
					if(listType == -1006)
					{
						tv.setText(R.string.ugclist_favorites_empty);
						click.setVisibility(View.GONE);

						ImageView pic = (ImageView) result.findViewById(R.id.emptylist_pic);
						pic.setImageResource(R.drawable.fav_empty);
					}
					else if(listType == -1009)
					{
						tv.setText(R.string.ugclist_friends_empty);
						click.setVisibility(View.GONE);

						ImageView pic = (ImageView) result.findViewById(R.id.emptylist_pic);
						pic.setImageResource(R.drawable.peoplelist_empty);
					}
					else
					{
						tv.setText(R.string.album_empty);

						if(click != null)
						{
							click.setVisibility(View.VISIBLE);
							click.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									UIUtils.openUploadSelect(activity, album);
								}
							});
						}
					}
				}
				else
				{
					tv.setText(R.string.album_loading);
					click.setVisibility(View.GONE);
				}
			}
			else
			{
				// Positions after the promo are shifted back by one to get the row index.
				int innerIndex = position;
				if(hasSpecialRow)
				{
					if (position > specialRowIndex)
						innerIndex--;
				}

				ArrayList<UGCContent> row = rows.get(innerIndex);
				LinearLayout ll;
				// A recycled row layout is emptied and refilled, but its item views are always
				// created anew.
				if(contentView != null && contentView instanceof LinearLayout)
				{
					ll = (LinearLayout) contentView;
					ll.removeAllViews();
				}
				else
				{
					ll = new LinearLayout(activity);
					ll.setOrientation(LinearLayout.HORIZONTAL);
				}

				if(row == null)
					return ll;

				int height = 0;
				int width = 0;
				for(int j = 0; j < row.size(); j++)
				{
					UGCContent content = row.get(j);

					UGCContentItemView view = new UGCContentItemView(activity, handler);

					int[] size = rowSizes.get(content.getContentId());
					// Without a cached size this uses the layoutRow formula for a fixed 34-unit
					// row, since 2.9411764 is 100/34.
					if (size == null || size.length == 0)
					{
						width = (int) ((content.published ? 16 : 9) * 2.9411764F * ((float) rowWidth / 100F));
						// Every item in a row takes the first item's height so the row stays
						// level.
						height = j == 0 ? (content.published ? (int) ((float) width / 4) * 3 : (int) ((float) width / 3) * 4) : height;
					}
					else
					{
						width = size[0];
						height = j == 0 ? size[1] : height;
					}

					QuatschaImageView img = view.getImage();
					img.setInitialHeight(height);
					img.setInitialWidth(width);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

					// 1 dp gaps between items and above and below, none at the outer left and
					// right edges.
					if(j == 0)
					{
						params.leftMargin = 0;
						params.rightMargin = UIUtils.dpToPx(1);
						params.topMargin = UIUtils.dpToPx(1);
						params.bottomMargin = UIUtils.dpToPx(1);
					}
					else if (j == row.size() - 1)
					{
						params.leftMargin = UIUtils.dpToPx(1);
						params.rightMargin = 0;
						params.topMargin = UIUtils.dpToPx(1);
						params.bottomMargin = UIUtils.dpToPx(1);
					}
					else
					{
						params.leftMargin = UIUtils.dpToPx(1);
						params.rightMargin = UIUtils.dpToPx(1);
						params.topMargin = UIUtils.dpToPx(1);
						params.bottomMargin = UIUtils.dpToPx(1);
					}

					view.setLayoutParams(params);

					ll.addView(view);

					view.setDetails(content.getReplies(), content.getCategory());

					QuatschaImageView imgView = view.getImage();

					view.setSelectionState(selectMode, selectedIds.contains(content.getContentId()));

					imgView.setOverlay(content);
					imgView.setRotateCount(content.rank);
					imgView.setAgeRating(content.height);
					// index passes the locked marker from buildRows on to the image load.
					imgView.load(content.getContentId(), content.getType(), content.getSequence(), !restricted, content.index);
					view.setTag(content);

					view.setOnClickListener(itemClickListener);
					if(longClickListener != null)
						view.setOnLongClickListener(longClickListener);
				}

				result = ll;
			}
		}

		return result;
	}

	public void setLongClickListener(OnLongClickListener listener)
	{
		this.longClickListener = listener;
	}

	private boolean isRestricted()
	{
		return restricted;
	}

	public void setRestricted(boolean restricted)
	{
		this.restricted = restricted;
	}
}
