/*
 * Shows one category of news in a list topped by an image header row, with the category number
 * taken from the fragment arguments. That number sets the adapter's data and the label of a
 * delete-all menu entry. Between onStart and onStop the fragment is registered on the EventBus and
 * fetches news through NewsManager, both on start and on each unread-count event. Fetch answers
 * arriving in onResponse reload the adapter's cursor and then recompute the header's visibility,
 * while UGC content answers are cached in the adapter. Confirming the delete-all dialog deletes
 * that category's news and fetches again.
 */
package at.meldalin.quatscha.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.NewsManager;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.events.UnreadNewsCountChangedEvent;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.FavoriteListRequest;
import at.meldalin.quatscha.requests.UGCContentRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.NewsAdapter;

import de.greenrobot.event.EventBus;

public class NewsListFragment extends BaseFragment {

	/**
	 * News category shown: 0 when no argument is given, 1 to 4 select the content, people,
	 * activities and system labels below, and any other value falls back to the generic labels.
	 */
	private int newsType;

	private NewsAdapter adapter;
	private ImageView headerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		ListView gridView = (ListView) view.findViewById(R.id.fragment_news_list);

		// Reset before reading the arguments, so a missing bundle or missing key leaves category
		// 0.
		newsType = 0;
		if (getArguments() != null) {
			newsType = getArguments().getInt("a.c.nt", 0);
		}

		// Built after newsType is read because the adapter takes the category; handler and
		// connector are inherited fields, since this class does not declare them.
		adapter = new NewsAdapter(getActivity(), handler, connector, false, newsType);

		headerView = new ImageView(getActivity());
		headerView.setBackgroundResource(R.color.lightgrey_transparent);
		headerView.setImageResource(R.drawable.navigation_accept);
		headerView.setPadding(getResources().getDimensionPixelSize(R.dimen.element_margin),
				getResources().getDimensionPixelSize(R.dimen.element_margin),
				getResources().getDimensionPixelSize(R.dimen.element_margin),
				getResources().getDimensionPixelSize(R.dimen.element_margin)
		);

		// The header starts six margin units tall; updateHeaderVisibility uses ten units when it
		// re-shows a hidden header.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.element_margin) * 6);
		headerView.setLayoutParams(params);

		headerView.setVisibility(View.VISIBLE);
		// The header is added before setAdapter, because on older platform versions ListView
		// rejects headers added after an adapter is set.
		gridView.addHeaderView(headerView);
		// Runs against the newly built adapter, before any fetch has answered, so the header state
		// is corrected again in onResponse.
		updateHeaderVisibility();

		gridView.setAdapter(adapter);

		return view;
	}

	public void refresh() {
	}

	@Override
	public void onStart() {
		super.onStart();
		reloadNews();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Retitles the existing delete-all item, or adds one with that id when the menu has none, so
	 * the entry carries this page's category label; for example newsType 3 gives
	 * news_deleteactivities.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.menu_news_delete_all);
		if (item != null) {
			switch (newsType) {
				case 1:
					item.setTitle(R.string.news_deletecontent);
					break;
				case 2:
					item.setTitle(R.string.news_deletepeople);
					break;
				case 3:
					item.setTitle(R.string.news_deleteactivities);
					break;
				case 4:
					item.setTitle(R.string.news_deletesystem);
					break;
				default:
					item.setTitle(R.string.userprofilegallery_delete_all);
					break;
			}
		} else {
			switch (newsType) {
				case 1:
					menu.add(0, R.id.menu_news_delete_all, 0, R.string.news_deletecontent);
					break;
				case 2:
					menu.add(0, R.id.menu_news_delete_all, 0, R.string.news_deletepeople);
					break;
				case 3:
					menu.add(0, R.id.menu_news_delete_all, 0, R.string.news_deleteactivities);
					break;
				case 4:
					menu.add(0, R.id.menu_news_delete_all, 0, R.string.news_deletesystem);
					break;
				default:
					menu.add(0, R.id.menu_news_delete_all, 0, R.string.userprofilegallery_delete_all);
					break;
			}
		}
	}

	/**
	 * Chooses the title and message strings by category, then shows a yes/no dialog in which only
	 * the positive button deletes; returning true marks the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_news_delete_all) {
			int txtId;
			int dlgTxtId;
			switch (newsType) {
				case 3:
					txtId = R.string.news_deleteactivities;
					dlgTxtId = R.string.news_deleteall_popup_activities;
					break;
				case 1:
					txtId = R.string.news_deletecontent;
					dlgTxtId = R.string.news_deleteall_popup_content;
					break;
				case 2:
					txtId = R.string.news_deletepeople;
					dlgTxtId = R.string.news_deleteall_popup_people;
					break;
				case 4:
					txtId = R.string.news_deletesystem;
					dlgTxtId = R.string.news_deleteall_popup_system;
					break;
				default:
					txtId = R.string.userprofilegallery_delete_all;
					dlgTxtId = R.string.news_deleteall_popup;
					break;
			}

			YesNoDialogFragment.YesNoDialogBuilder yesNoDialogBuilder = new YesNoDialogFragment.YesNoDialogBuilder()
					.setMessageRes(dlgTxtId)
					.setTitleRes(txtId)
					.setPositiveListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The local delete happens first and the fetch follows, so the list
							// reloads without the removed entries; newsType is read from the field
							// at click time.
							NewsManager.getInstance().deleteNewsOfType(newsType);
							reloadNews();
							QuatschaApp.trackEvent("news", "delteAll", "", 0);
						}
					});
			yesNoDialogBuilder.show(getFragmentManager(), "");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * For FavoriteListRequest or NewsManager answers, the cursor must reload before
	 * updateHeaderVisibility reads the adapter's first item, or the header would reflect stale
	 * rows.
	 */
	@Override
	public void onResponse(ResponseEvent result) {
		super.onResponse(result);

		if (result.getRequest() instanceof FavoriteListRequest
				|| result.getRequest() instanceof NewsManager) {
			if (result.isError()) {
				UIUtils.showServerError(
						result,
						QuatschaApp.getAppContext().getString(
								R.string.cmd_default_error));
			} else {
				adapter.reloadCursor();
				updateHeaderVisibility();
			}
		}

		if (result.getRequest() instanceof UGCContentRequest) {
			if (!result.isError()) {
				// A successful UGCContentRequest is expected to carry a UGCContent;
				// notifyDataSetChanged redraws the rows that can now use the cached content.
				UGCContent content = (UGCContent) result.getData();
				adapter.cacheContent(content);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The EventBus calls this on the main thread only while the fragment is registered; any
	 * exception thrown by the fetch is dropped here.
	 */
	public void onEventMainThread(UnreadNewsCountChangedEvent command) {
		try {
			reloadNews();
		} catch (Exception e) {

		}
	}

	/**
	 * Shows the header when the adapter has rows and its first item is null or not visible,
	 * otherwise collapses it to one pixel and GONE. The ten-unit height is applied only when the
	 * header was GONE, so an already visible header keeps its params. Example: rows present, first
	 * item invisible, header GONE gives a visible header ten margin units tall.
	 */
	private void updateHeaderVisibility() {
		NewsItem firstItem = adapter.getNewsItem(0);
		if (!adapter.isEmpty() && (firstItem == null || !firstItem.isVisible())) {
			if (headerView.getVisibility() == View.GONE) {
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.element_margin) * 10);
				headerView.setLayoutParams(params);
				headerView.setVisibility(View.VISIBLE);
			}
		} else {
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
			headerView.setLayoutParams(params);
			headerView.setVisibility(View.GONE);
		}
	}

	/**
	 * A fresh request id is taken from the connector for each fetch; the answer comes back through
	 * onResponse.
	 */
	private void reloadNews() {
		NewsManager.getInstance().fetchNews(connector, connector.nextRequestId(), false);
	}
}
