/*
 * Shows a grid of users for the list type read from the arguments, filled by a user search that
 * ChatCommands sends on start and whenever a matching UserFieldCopier event arrives. Search
 * answers come through onResponse, which hands them to the adapter and restores the scroll
 * position saved in onPause. For list type 0 the same step also shows either the
 * save-as-search-profile card or the "see below" note. Taps are dispatched by item view type to a
 * profile, profile editing, the search screen or a jump past a span, and some are gated by billing
 * checks. Profile images load through a ProfileImageLoader plugged into the grid's ItemManager.
 */
package at.meldalin.quatscha.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.SearchActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ResponsePayload;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.UserFieldCopier;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UserSearchListRequest;
import at.meldalin.quatscha.util.ProfileImageLoader;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.PeopleListAdapter;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.util.ArrayList;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.ItemManager;

import de.greenrobot.event.EventBus;

public class PeopleListFragment extends BaseFragment {

	private ProfileImageLoader imageCache;
	private AsyncGridView gridView;
	private PeopleListAdapter adapter;
	/**
	 * Starts from the peoplelist_columncount resource and is replaced by the poke-list count for
	 * list types 15, 16, 21 and 22; both the adapter and the image width use it.
	 */
	public int columnCount;

	/**
	 * Looked up only for list type 0 and null otherwise, which is how onResponse skips the card
	 * logic for other lists.
	 */
	private View seeBelowView;
	private View saveSearchView;
	/**
	 * Saved in onPause and reapplied after each new result set, so a reload keeps the scroll
	 * position.
	 */
	private int firstVisiblePosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_peoplelist, container, false);

		gridView = (AsyncGridView) view.findViewById(R.id.peoplelist_grid);
		columnCount = getResources().getInteger(R.integer.peoplelist_columncount);

		final int listType = getListType();

		// For these types the column count is also pushed to the grid view; other types keep the
		// layout's own column count.
		if ((listType == 15) || (listType == 16) ||
				(listType == 21) || (listType == 22)) {
			columnCount = getResources().getInteger(R.integer.peoplepokelist_columncount);
			gridView.setNumColumns(columnCount);
		}

		adapter = new PeopleListAdapter(getActivity(), columnCount, listType,
				gridView);

		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
			                        View view, int position, long id) {
				// View type 0 is a user cell. List type 8 must pass billing feature 8, and types
				// 15 and 16 must pass feature 13, otherwise the tap is ignored. Type 10 opens
				// profile editing at subpage 1, type 4 opens search with CLEAR_TOP, and type 2
				// jumps past a span.
				switch (adapter.getItemViewType(position)) {
					case 0:
						if (listType == 8) {
							if (!UIUtils
									.checkBillingFeature(8, getActivity(), getFragmentManager())) {
								return;
							}
						} else if ((listType == 15)
								|| (listType == 16)) {
							if (!UIUtils
									.checkBillingFeature(13, getActivity(),
											getFragmentManager())) {
								return;
							}
						}
						User user = (User) adapter.getItem(position);
						if (user != null) {
							UIUtils.openProfileInList(getActivity(),
									user.getUserId(),
									(ArrayList) adapter.getItems());
						}
						break;
					case 10:
						Intent intent = new Intent(getActivity(),
								EditProfileActivity.class);
						intent.putExtra("a.c.opensubpage", 1);
						getActivity().startActivity(intent);
						break;
					case 4:
						Intent searchIntent = new Intent(getActivity(),
								SearchActivity.class);
						searchIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().startActivity(searchIntent);
						break;
					case 2:
						// The target is the span length found at position + 1, added to position +
						// 1. Example: position 5 with a span length of 3 at 6 selects 9.
						int firstPos = adapter.getSpanLength(position + 1);
						int nextPos = firstPos + position + 1;
						gridView.setSelection(nextPos);
						break;
				}
			}
		});

		// Image width depends on the final columnCount, so this must come after the poke-list
		// override above.
		imageCache = new ProfileImageLoader(
				UIUtils.getGridItemWidth(getActivity(), columnCount));
		ItemManager.Builder builder = new ItemManager.Builder(
				imageCache);
		builder.setPreloadItemsEnabled(true);
		// Preloads 12 items ahead, using 6 loader threads.
		builder.setPreloadItemsCount(12);
		builder.setThreadPoolSize(6);
		gridView.setItemManager(builder.build());

		if (listType == 0) {
			seeBelowView = view.findViewById(R.id.peoplelist_seebelow);
			saveSearchView = view.findViewById(R.id.peoplelist_searchsave);

			// A fling with velocityY below -100 (finger moving upward) hides a visible see-below
			// note 400 ms later; returning false leaves the grid's own scrolling untouched.
			final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					if (velocityY < -100 && seeBelowView.getVisibility() == View.VISIBLE) {

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								seeBelowView.setVisibility(View.GONE);
							}
						}, 400);
					}
					return false;
				}
			});

			gridView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}
			});
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter is registered on the bus as well; onStop unregisters both and ignores any
		// failures.
		EventBus.getDefault().register(this);

		if (adapter != null) {
			EventBus.getDefault().register(adapter);
		}
		reloadResults();
	}

	@Override
	public void onPause() {
		super.onPause();
		// gridView is set in onCreateView, which runs before any pause.
		firstVisiblePosition = gridView.getFirstVisiblePosition();
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			EventBus.getDefault().unregister(this);
		} catch (Exception ignore) {
		}
		if (adapter != null) {
			try {
				EventBus.getDefault().unregister(adapter);
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public void onDestroy() {
		// Releasing comes before super.onDestroy, so the adapter is cleared while the fragment is
		// still intact.
		releaseResources();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.searchresult, menu);

		// The save item is shown only for list type 0 when the current search has an empty
		// nickname; otherwise the menu resource's own visibility stays.
		if (getListType() == 0 && UserSearch.getCurrent().nickname.length() == 0) {
			menu.findItem(R.id.menu_searchresult_saveassearchprofile)
					.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_searchresult_saveassearchprofile) {
			UserSearch.saveAsProfile();
			QuatschaApp.trackEvent("searchresult", "saveassearchprofile", "", 0);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reloads for list type 12 or when the event reports extra fields or the participant flag.
	 */
	public void onEventMainThread(UserFieldCopier command) {
		if (((getListType() == 12) || command.hasExtraFields()
				|| command.hasParticipantFlag())) {
			reloadResults();
		}
	}

	/**
	 * Clears and nulls the adapter and nulls the image loader; onResponse checks for a null
	 * adapter, so late answers are skipped.
	 */
	public void releaseResources() {
		try {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				adapter = null;
			}
		} catch (Exception ignore) {
		}
		try {
			if (imageCache != null) {
				imageCache = null;
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Requires the arguments bundle to be set; yields 0 when the key is absent.
	 */
	public int getListType() {
		return getArguments().getInt("a.c.typeOfList", 0);
	}

	@Override
	public void onResponse(ResponseEvent result) {
		super.onResponse(result);

		if (result.getRequest() instanceof UserSearchListRequest) {
			if (result.isError()) {
				// The error text names the list when the arguments hold a title string resource id
				// above zero, and uses a generic text otherwise.
				String title = getTitleText();
				UIUtils.showServerError(
						result,
						TextUtils.isEmpty(title) ? getString(R.string.peoplelist_errornotitle)
								: getString(R.string.peoplelist_error, title));
			} else {
				ArrayList list = (ArrayList) result.getData();

				if (seeBelowView != null) {
					boolean nomatch = false;

					// Because && binds tighter than ||, this reads as: empty, or a single entry
					// that is a ResponsePayload.
					if (list.size() == 0
							|| list.size() == 1
							&& list.get(0) instanceof ResponsePayload) {
						nomatch = true;
					}

					// The card needs the stored preference (true by default) and a current search
					// with no nickname; all other cases show the see-below note.
					boolean showSaveAsProfile = AppConfig
							.getPreferences().getBoolean(
									"shsase",
									true);

					boolean isSearchProfile = UserSearch.getCurrent().nickname
							.length() > 0;

					showSaveAsProfile = isSearchProfile ? false
							: showSaveAsProfile;
					if (!nomatch && showSaveAsProfile) {
						saveSearchView.setVisibility(View.VISIBLE);

						QuatschaApp.trackEvent("searchresult", "card_show", "", 0);

						saveSearchView
								.findViewById(R.id.peoplelist_searchsave_save)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										saveSearchView
												.setVisibility(View.GONE);
										UserSearch.saveAsProfile();
										QuatschaApp.trackEvent("searchresult",
												"card_saveassearchprofile", "", 0);
									}
								});

						saveSearchView
								.findViewById(R.id.peoplelist_searchsave_cancel)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										saveSearchView
												.setVisibility(View.GONE);
										// Cancel stores false under the same preference key, so
										// later results no longer offer the card.
										AppConfig.saveBoolean(
												"shsase",
												false);
										InAppNotificationView.InAppNotifier
												.show(R.string.saveassearchprofile_hint);
										QuatschaApp.trackEvent("searchresult",
												"card_hide", "", 0);
									}
								});
					} else {
						seeBelowView.setVisibility(View.VISIBLE);
						TextView tv = ((TextView) seeBelowView
								.findViewById(R.id.seebelow_text));
						// Without a match the no-match text is shown; otherwise the count is the
						// list size minus one, so 11 entries display 10.
						tv.setText(nomatch ? getString(R.string.usersearch_nomatch)
								: String.format(
								getString(R.string.usersearch_seebelow),
								list.size() - 1));
					}
				}

				// The adapter can be null after releaseResources, in which case results are
				// dropped.
				if (adapter != null) {
					adapter.setItems(list);
					gridView.setSelection(firstVisiblePosition);
				}
			}
		}
	}

	private String getTitleText() {
		// The title is stored in the arguments as a string resource id, and 0 means none.
		final int titleId = getArguments().getInt("a.c.titleOfList", 0);
		if (titleId > 0) {
			return getString(titleId);
		} else {
			return null;
		}
	}

	private int getItemId() {
		return getArguments().getInt("a.c.item_id", 0);
	}

	private void reloadResults() {
		// Requests page 0 with the current search and the item id from the arguments.
		ChatCommands.searchUsers(getListType(), UserSearch.getCurrent(), 0, false, getItemId(), connector, connector.nextRequestId());
	}
}
