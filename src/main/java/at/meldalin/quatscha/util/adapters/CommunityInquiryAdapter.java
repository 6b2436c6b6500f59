/*
 * Shows community inquiries as CommunityInquiryView rows, or a single hint row when the list is
 * null or empty. Each bind receives the shared Handler, one Calendar and a day index fixed at
 * construction, so rows can date themselves relative to today.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.CommunityInquiry;
import at.meldalin.quatscha.views.CommunityInquiryView;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CommunityInquiryAdapter extends BaseAdapter {

	private Context context;
	private List<CommunityInquiry> inquiries;
	protected Handler handler;
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Counts whole days since the epoch in local time by adding the zone offset before dividing by
	 * 86400000 ms. For example, at 23:30 UTC in a zone one hour ahead the sum passes midnight, so
	 * the index already counts the next day. The value is computed once and does not advance if
	 * the adapter outlives that day.
	 */
	private long todayIndex = (System.currentTimeMillis() + calendar.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000L;

	public CommunityInquiryAdapter(Context context, List<CommunityInquiry> inquiries, Handler handler) {
		this.context = context;
		this.inquiries = inquiries;
		this.handler = handler;
	}

	public void setInquiries(List<CommunityInquiry> inquiries) {
		// Reverses the caller's list in place and keeps that same list, so the caller sees the new
		// order too.
		Collections.reverse(inquiries);
		this.inquiries = inquiries;
		notifyDataSetChanged();
	}
	
	public void prependInquiries(List<CommunityInquiry> inquiries) {

		// Each insert goes to index 0, so the given list ends up reversed on top; for example,
		// prepending [a, b] to [x] gives [b, a, x].
		for (CommunityInquiry ci : inquiries)
			this.inquiries.add(0, ci);

		notifyDataSetChanged();
	}

	/**
	 * Hands out the live list, not a copy.
	 */
	public List<CommunityInquiry> getInquiries() {
		return this.inquiries;
	}

	@Override
	public int getCount() {
		return inquiries != null && inquiries.size() > 0 ? inquiries.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		return inquiries != null && position < inquiries.size() ? inquiries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View result = null;

		if (inquiries == null || inquiries.size() == 0) {
			result = LayoutInflater.from(context).inflate(R.layout.view_emptylist, parent, false);
			View v = result.findViewById(R.id.emptylist_click);
			TextView tv = (TextView) result.findViewById(R.id.emptylist_text);
			ImageView iv = (ImageView) result.findViewById(R.id.emptylist_pic);

			iv.setImageResource(R.drawable.peoplelist_empty);

			result.setBackgroundColor(context.getResources().getColor(R.color.background));
			v.setVisibility(View.GONE);
			tv.setText(R.string.communityinquiries_hint);
		}
		else {

			CommunityInquiry item = (CommunityInquiry) getItem(position);

			if (item != null) {
				if (convertView != null && convertView instanceof CommunityInquiryView)
					result = convertView;
				else result = new CommunityInquiryView(context);

				CommunityInquiryView civ = (CommunityInquiryView) result;
				civ.bind(item, this.handler, this.todayIndex, this.calendar);
			}
			else result = convertView;
		}

		return result;
	}


}
