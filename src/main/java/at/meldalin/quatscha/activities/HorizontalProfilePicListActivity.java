/*
 * Shows one user's pictures in a horizontal strip, loaded by a content-list request for the owner
 * id taken from the intent. onCreate derives a lock flag from billing feature 16, builds the
 * adapter with it and sends the request. onResponse stores the returned list and passes a copy of
 * its contents to populateList, which surrounds the pictures with one empty entry at each end.
 * Item clicks open the picture detail with the stored list, or the freemium dialog for locked
 * positions. Tapping the background closes the screen.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.requests.UGCContentListRequest;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.UGCContentListParameter;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.UGCGridAdapter;
import at.meldalin.quatscha.views.HorizontalListView;

import java.util.ArrayList;

public class HorizontalProfilePicListActivity extends BaseActivity {

	private HorizontalListView profilePicList;
	private UGCGridAdapter adapter;
	private UGCContentList contentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		contentLayoutId = R.layout.activity_horizontal_profilepic_list;
		super.onCreate(savedInstanceState);

		profilePicList = (HorizontalListView) findViewById(R.id.profilepic_list);

		// True when the billing check for feature 16 fails. The flag is passed to the adapter and
		// limits which positions can be opened.
		final boolean lockedFlag = !UIUtils.checkBillingFeature(
				16,
				this,
				getSupportFragmentManager(), new boolean[] { false });
		int imgSize = getResources().getDimensionPixelSize(
				R.dimen.horizontalprofilepic_imgsize);
		adapter = new UGCGridAdapter(this, handler, UIUtils.dpToPx(297),
				imgSize, lockedFlag);

		profilePicList
				.setDividerWidth(getResources()
								.getDimensionPixelSize(
										R.dimen.horizontalprofilepic_divider));
		profilePicList.setAdapter(adapter);
		profilePicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		        // While locked, any position greater than AppConfig.retryLimit shows the freemium
		        // dialog instead of the detail view.
		        if (position > AppConfig.retryLimit  && lockedFlag) {
                    UIUtils.showFreemiumDialog(16,
                            HorizontalProfilePicListActivity.this,
                            getSupportFragmentManager());
		        } else if (position != 0 && position != adapter.getCount() - 1) {
		            // The empty padding entries at both ends open nothing. Subtracting one matches
		            // the single empty entry that populateList puts before the real pictures.
		            UIUtils.openContentDetail(
                            HorizontalProfilePicListActivity.this,
                            contentList,
                            getString(R.string.albumname_private), (int) id - 1);
		        }
			}
		});

		// Tapping the backdrop outside the strip closes the activity.
		findViewById(R.id.profilepiclist_bg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// A missing extra gives -1 as the owner user id. The request asks for subcategory -2 of
		// that owner.
		int userId = getIntent().getIntExtra("a.c.user_id", -1);
		UGCContentListParameter parameter = new UGCContentListParameter(1);
		parameter.setSubcategoryId(-2);
		parameter.setOwnerUserId(userId);

		RequestHelper.requestContentList(parameter, 100, activityHelper, activityHelper.nextRequestId());

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.info("DESTROY HUL-ACTIVITY");
		// The adapter is unregistered from the default EventBus when the activity is destroyed.
		de.greenrobot.event.EventBus.getDefault().unregister(adapter);
	}

	@Override
	public void onResponse(ResponseEvent ev) {
		// Errors only show a server error. On success, only a content-list response is handled,
		// and it is kept in contentList because item clicks pass it to the detail screen.
		super.onResponse(ev);
		if (ev.isError()) {
			UIUtils.showServerError(ev, new String[] {});

		} else {
			if (ev.getRequest() instanceof UGCContentListRequest) {
				contentList = (UGCContentList) ev.getData();
				this.populateList(contentList.copyContents());
			}
		}

	}

	private void populateList(ArrayList<UGCContent> list) {
		// The adapter is rebuilt from scratch with an empty entry before and after the pictures.
		// Three pictures give a count of 5, with real pictures at positions 1 to 3. The start
		// offset of half a divider is applied after the data change.
		adapter.clearContents();
		adapter.addContent(new UGCContent());
		for (UGCContent ugcContent : list) {
			adapter.addContent(ugcContent);
		}
		adapter.addContent(new UGCContent());
		adapter.notifyDataSetChanged();

		profilePicList
				.setStartOffset(getResources().getDimensionPixelSize(
						R.dimen.horizontalprofilepic_divider) / 2);
	}

}
