/*
 * Shows a list of UGCContent entries, one ValidationRowView per entry, reusing the recycled row
 * when it is already of that type. setItems swaps the list and triggers a redraw, and a null list
 * counts as empty.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.views.ValidationRowView;

import java.util.ArrayList;

public class UGCContentAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<UGCContent> items;

    /**
     * One Handler, bound to the thread that built the adapter, is shared by every row the adapter
     * creates.
     */
    private Handler handler = new Handler();

    public UGCContentAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<UGCContent> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UGCContent content = items.get(position);
        View view = null;
        ValidationRowView rowView = null;

        // Because of the instanceof test, a recycled view of any other kind is ignored and a fresh
        // row is built.
        if (convertView != null && convertView instanceof ValidationRowView) {
            rowView = (ValidationRowView) convertView;
        }
        else {
            rowView = new ValidationRowView(context, handler);
        }

        // A reused row is rebound with this position's content, so no data from its earlier
        // position remains.
        rowView.setData(content);
        view = rowView;

        return view;
    }
}
