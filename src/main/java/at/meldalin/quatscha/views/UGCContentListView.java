/*
 * Lays out user content thumbnails in rows that fill a configured width. populate splits items
 * into rows by width units, 16 for a published item and 9 for others, with at most the
 * album_contentrow_count resource per row. computeSizes turns those units into pixel sizes keyed
 * by content id, and populate then builds one horizontal holder of item views per row. configure
 * must set the width before populate. setAlbumId must also come first for items to get the
 * listener that opens the detail screen at the tapped index.
 */
package at.meldalin.quatscha.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.util.UIUtils;

import java.util.ArrayList;

public class UGCContentListView extends LinearLayout {
    private Context context;
    private Handler handler;
    private UGCContentList contentList;
    private String albumId;
    private int totalWidth;
    /**
     * Items sharing a content id share one entry, and the later computation wins.
     */
    private SparseArray<int[]> sizes = new SparseArray<>();
    private boolean clickable = false;
    private boolean compact = false;
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null || !(v.getTag() instanceof UGCContent)) { return; }
            UGCContent content = (UGCContent) v.getTag();

            // The search compares references, so it relies on copyContents holding the same
            // objects that populate tagged.
            int idx = 0;
            boolean found = false;
            for (UGCContent c : contentList.copyContents()) {
                if (c == content) {
                    found = true;
                    break;
                }
                idx++;
            }
            // fall back to the first item if the tagged content is not in the list
            if (!found) {
                idx = 0;
            }

            UIUtils.openContentDetail(context, contentList, albumId, idx);
        }
    };

	public UGCContentListView(Context context) {
		super(context);
		this.context = context;
	}

	public UGCContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public UGCContentListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

    public void configure(Handler handler, int width) {
        setOrientation(VERTICAL);
        this.totalWidth = width;
        this.handler = handler;
    }

    public void setAlbumId(String id) {
        this.albumId = id;
        clickable = true;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void enableCompact() {
        this.compact = true;
    }

    public void populate(ArrayList<UGCContent> contents, int maxRows, boolean showLabel, boolean redDot) {
        this.contentList = new UGCContentList(contents);
        removeAllViews();
        sizes.clear();
        int metrics = getResources().getInteger(R.integer.album_contentrow_count);
        ArrayList<ArrayList<UGCContent>> rows = new ArrayList<>();

        ArrayList<UGCContent> items = new ArrayList<>(5);
        int widthCount = 0;
        int rowIdx = 0;
        for (UGCContent content : contents) {
            // Example with a 25-unit limit: a published item (16) plus an unpublished one (9) fill
            // 25 exactly. A further 9-unit item would exceed that, so the row closes and the item
            // starts the next row.
            int nextCount = content.published ? 16 : 9;

            if (widthCount + nextCount > metrics) {
                rows.add(items);
                computeSizes(items, widthCount, true);
                widthCount = 0;
                items = new ArrayList<>(5);

                rowIdx++;
                // After maxRows rows are closed, the overflowing item and all later ones are
                // dropped; items is empty then, so no partial row is added below.
                if (rowIdx >= maxRows) {
                    break;
                }
            }

            items.add(content);
            widthCount += nextCount;
        }

        if (items.size() != 0) {
            rows.add(items);

            // Pads the last row's units with virtual 16 or 9 slots until fewer than 9 remain, so
            // its items get the size they would have in a full row instead of stretching.
            while (widthCount + 9 <= metrics) {
                if (metrics - widthCount >= 16) {
                    widthCount += 16;
                } else if (metrics - widthCount >= 9) {
                    widthCount += 9;
                }
            }

            computeSizes(items, widthCount, false);
        }

        for (ArrayList<UGCContent> row : rows) {
            LinearLayout holder = new LinearLayout(getContext());

            int size = 0;
            for (int i = 0; i < row.size(); i++) {
                UGCContent content = row.get(i);
                int[] rowSizes = sizes.get(content.getContentId());
                int width = rowSizes[0];

                if (i == 0) {
                    // The row height comes from its first item and applies to every item in the
                    // row.
                    size = rowSizes[1];
                }

                UGCContentItemView view = new UGCContentItemView(getContext(), handler);
                QuatschaImageView imageView = view.getImage();
                imageView.setInitialHeight(size);
                imageView.setInitialWidth(width);

                imageView.setOverlay(content);
                imageView.setRotateCount(content.rank);
                imageView.setAgeRating(content.height);

                if (compact) {
                    imageView.load(content.getContentId(),
                            content.getType(),
                            content.getSequence(),
                            false, 4);
                } else {
                    imageView.load(content.getContentId(),
                            content.getType(),
                            content.getSequence(),
                            redDot);
                }

                LayoutParams params = new LayoutParams(width, size);

                // Items are separated by 1 dp on inner edges only; a single-item row takes the
                // first branch.
                if (i == 0) {
                    params.leftMargin = 0;
                    params.rightMargin = UIUtils.dpToPx(1);
                    params.topMargin = UIUtils.dpToPx(1);
                    params.bottomMargin = UIUtils.dpToPx(1);
                } else if (i == row.size() - 1) {
                    params.leftMargin = UIUtils.dpToPx(1);
                    params.rightMargin = 0;
                    params.topMargin = UIUtils.dpToPx(1);
                    params.bottomMargin = UIUtils.dpToPx(1);
                } else {
                    params.leftMargin = UIUtils.dpToPx(1);
                    params.rightMargin = UIUtils.dpToPx(1);
                    params.topMargin = UIUtils.dpToPx(1);
                    params.bottomMargin = UIUtils.dpToPx(1);
                }

                view.setLayoutParams(params);
                if (showLabel) {
                    view.setCounts(content.getLikes(), content.getReplies());
                } else {
                    view.setCounts(0, 0);
                }
                if (clickable) {
                    view.setTag(content);
                    view.setOnClickListener(itemClickListener);
                }

                holder.addView(view);
            }

            addView(holder);
        }
    }

    /**
     * Also drops the handler, so a later populate creates item views with a null handler unless
     * configure or setHandler runs first.
     */
    public void clear() {
        removeAllViews();
        this.contentList = null;
        sizes.clear();
        handler = null;
    }

    /**
     * width = units * (100 / regionFactor) * (totalWidth / 100). Example with regionFactor 25 and
     * a width of 1000: 16 units give 640 and 9 give 360, with heights 640/4*3 = 480 and 360/3*4 =
     * 480, so a mixed row shares one height.
     */
    private void computeSizes(ArrayList<UGCContent> items, float regionFactor, boolean useCorrectWidth) {
        int totalWidth = 0;

        for (int i = 0; i < items.size(); i++) {
            UGCContent content = items.get(i);
            int width = (int)(((content.published ? 16 : 9) * (100f / regionFactor)) * (this.totalWidth / 100f));

            totalWidth += width;

            // The local totalWidth sums widths so far and shadows the field. Truncation can leave
            // a closed row a few pixels short, so its last item absorbs the remainder when the row
            // has more than one item.
            if (useCorrectWidth && i == items.size() - 1 && items.size() > 1) {
                width += this.totalWidth - totalWidth;
            }

            int height = (int)(content.published ? (width / 4f) * 3f : (width / 3f) * 4f);

            sizes.put(content.getContentId(), new int[] {width, height});
        }
    }

}
