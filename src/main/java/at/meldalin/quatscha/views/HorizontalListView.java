/*
 * Scrolling is driven by two offsets: gestures and a Scroller move nextX and request a layout, and
 * onLayout clamps nextX, turns the change from currentX into a shift dx, drops children that leave
 * either edge into a recycle queue, adds adapter views at the open edges and places every child
 * from displayOffset. leftViewIndex and rightViewIndex bracket the attached children in adapter
 * positions. Scroll state is changed under the view's own lock. A data change rebuilds the
 * children at the same scroll position, while an invalidation or a new adapter starts again at the
 * beginning.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A horizontally scrolling list that recycles its item views. Items are laid out from left to
 * right, starting at the start offset and separated by the divider width. A tap reports the
 * item's position and its adapter id to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Adapter position just left of the first attached child; -1 means the first child is item 0
     * or nothing is attached.
     */
    private int leftViewIndex = -1;
    /**
     * Adapter position of the next view to add on the right.
     */
    private int rightViewIndex = 0;
    /**
     * Scroll offset applied at the last layout; nextX is the offset the next layout moves to.
     */
    private int currentX;
    private int nextX;
    /**
     * Stays Integer.MAX_VALUE, so nothing clamps on the right, until item sizes are set or the
     * last item has been laid out.
     */
    private int maxX = Integer.MAX_VALUE;
    /**
     * Left x of the first attached child relative to this view.
     */
    private int displayOffset = 0;
    private int dividerWidth = 0;
    private int startOffset = 0;
    private int itemWidth = 0;
    private int spacerWidth = 0;
    private Scroller scroller;
    private GestureDetector gesture;
    /**
     * Views scrolled out of sight, handed back to the adapter as convertView.
     */
    private final Queue<View> removedViewQueue = new LinkedList<View>();
    private OnItemSelectedListener onItemSelected;
    private OnItemClickListener onItemClicked;
    private OnItemLongClickListener onItemLongClicked;
    /**
     * Set by the data observer and handled in the next onLayout.
     */
    private boolean dataChanged = false;

    public HorizontalListView(Context context) {
        super(context);
        initView();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Resets scroll state only; the scroller and gesture detector survive resets. displayOffset
     * starts at startOffset, so with startOffset 20 the first layout puts item 0 at x 20.
     */
    private synchronized void initView() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = startOffset;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        if (scroller == null) {
            scroller = new Scroller(getContext());
        }
        if (gesture == null) {
            gesture = new GestureDetector(getContext(), onGesture);
        }
    }

    /**
     * Space in pixels between two items.
     */
    public void setDividerWidth(int width) {
        // Only a relayout is needed, because positionItems applies the divider to every child on
        // each pass.
        dividerWidth = width;
        requestLayout();
    }

    /**
     * Space in pixels before the first item.
     */
    public void setStartOffset(int offset) {
        // The offset only takes effect through initView, so the list is rebuilt from the start.
        startOffset = offset;
        reset();
    }

    /**
     * Fixed item width (including its margin) and the spacer at both ends. With these the full
     * scroll range is known before the last item is laid out.
     */
    public void setItemSizes(int itemWidthWithMargin, int spacerWidth) {
        this.itemWidth = itemWidthWithMargin;
        this.spacerWidth = spacerWidth;
        requestLayout();
    }

    /**
     * Same as setItemSizes.
     */
    public void setItemDimensions(int itemWidthWithMargin, int spacerWidth) {
        setItemSizes(itemWidthWithMargin, spacerWidth);
    }

    /**
     * Scrolls so that the given pixel offset of the content is at the left edge.
     */
    public synchronized void scrollToOffset(int px) {
        // Stopping the fling first keeps the next layout from replacing nextX with the scroller's
        // position.
        scroller.forceFinished(true);
        nextX = px;
        requestLayout();
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelected = listener;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClicked = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClicked = listener;
    }

    /**
     * onChanged keeps the scroll position by letting onLayout rebuild at the old currentX;
     * onInvalidated discards the position and starts over.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (HorizontalListView.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // The old adapter must stop forcing layouts on this view.
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            this.adapter.registerDataSetObserver(dataObserver);
        }
        reset();
    }

    private synchronized void reset() {
        initView();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * addViewInLayout adds without requesting another layout, which matters because this runs
     * inside onLayout. A positive layout width is measured exactly; wrap_content or match_parent
     * (negative values) are capped at this view's width, and height is capped at this view's
     * height.
     */
    private void addAndMeasureChild(final View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }

        addViewInLayout(child, viewPos, params, true);
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // with a wrap_content height, take the height of the first item
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            // Without attached children, item 0 is built from the adapter just to measure it.
            View child = getChildCount() > 0 ? getChildAt(0) : adapter.getView(0, removedViewQueue.poll(), this);
            int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, heightSpec);
            // Example: a 80 px item with padding 4 and 4 gives 88, cut to the spec size under
            // AT_MOST.
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
            // A view built here is unattached, so it goes into the recycle queue for fillListRight
            // to reuse.
            if (child.getParent() == null) {
                removedViewQueue.offer(child);
            }
        }
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (adapter == null) {
            return;
        }

        // After initView currentX is 0, so nextX set to the old offset makes this pass fill and
        // shift the fresh children to where the list was scrolled.
        if (dataChanged) {
            int oldCurrentX = currentX;
            initView();
            removeAllViewsInLayout();
            nextX = oldCurrentX;
            dataChanged = false;
        }

        // While a fling runs, the scroller supplies the position for this frame.
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }

        if (itemWidth > 0) {
            // Example: startOffset 10, 20 items of 100 px, spacer 30, width 500 gives 10 + 2000 +
            // 30 - 500 = 1540.
            maxX = Math.max(0, startOffset + adapter.getCount() * itemWidth + spacerWidth - getWidth());
        }

        // with known item sizes the spacer before the first item can be scrolled into view
        int minX = itemWidth > 0 ? -spacerWidth : 0;
        if (nextX <= minX) {
            nextX = minX;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }

        // Example: currentX 100 and nextX 130 give dx -30, moving every child 30 px left. Removing
        // comes first so its views can be reused by the fill, and both use pre-shift edges plus
        // dx.
        int dx = currentX - nextX;

        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);

        currentX = nextX;

        // While a fling is running, each layout posts the next one, which animates the scroll.
        if (!scroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /**
     * The right edge continues after the last child plus a divider, or at startOffset when empty;
     * with no children the left edge is 0 and leftViewIndex is -1, so nothing is added on the
     * left.
     */
    private void fillList(final int dx) {
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight() + dividerWidth;
        } else {
            edge = startOffset;
        }
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft() - dividerWidth;
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, final int dx) {
        // Edges are positions before the shift, so adding dx tests where they will be once
        // positionItems runs.
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, removedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth() + dividerWidth;

            // rightEdge already includes a trailing divider, so it is taken off. Example: currentX
            // 300, rightEdge 1210, divider 10, width 480 gives maxX 1020.
            if (rightViewIndex == adapter.getCount() - 1 && itemWidth == 0) {
                // the last item is in place: the scroll range is known now
                maxX = Math.max(0, currentX + rightEdge - dividerWidth - getWidth());
            }
            rightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, final int dx) {
        // Each view added at index 0 moves displayOffset left by its width plus divider, so
        // positionItems starts from the new first child.
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, removedViewQueue.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth() + dividerWidth;
            leftViewIndex--;
            displayOffset -= child.getMeasuredWidth() + dividerWidth;
        }
    }

    /**
     * Dropping a child on the left moves displayOffset right by its width plus divider so the
     * remaining children keep their places; children dropped on the right do not change it.
     */
    private void removeNonVisibleItems(final int dx) {
        View child = getChildAt(0);
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth() + dividerWidth;
            removedViewQueue.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        while (child != null && child.getLeft() + dx >= getWidth()) {
            removedViewQueue.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(final int dx) {
        if (getChildCount() > 0) {
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                // Children are placed at the top padding; no left padding is applied.
                child.layout(left, getPaddingTop(), left + childWidth, getPaddingTop() + child.getMeasuredHeight());
                left += childWidth + dividerWidth;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the event first, then the gesture detector always sees it too, so item taps
        // and list scrolling both work.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gesture.onTouchEvent(ev);
        return handled;
    }

    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (HorizontalListView.this) {
            // Velocity is negated because a finger moving right lowers the scroll offset; the
            // fling starts from nextX and stays within the same bounds onLayout clamps to.
            scroller.fling(nextX, 0, (int) -velocityX, 0, itemWidth > 0 ? -spacerWidth : 0, maxX, 0, 0);
        }
        requestLayout();
        return true;
    }

    protected boolean onDown(MotionEvent e) {
        // A touch stops a running fling where it is.
        scroller.forceFinished(true);
        return true;
    }

    private final GestureDetector.OnGestureListener onGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return HorizontalListView.this.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return HorizontalListView.this.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // keep a vertical parent (scroll view) from taking a horizontal drag
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            synchronized (HorizontalListView.this) {
                // distanceX is the previous x minus the current x, so a leftward drag gives a
                // positive value and scrolls further into the list.
                nextX += (int) distanceX;
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int index = findChildAt(e);
            if (index >= 0) {
                View child = getChildAt(index);
                // Example: leftViewIndex 4 means items 0 to 4 are off screen, so a tap on child 2
                // is position 7.
                int position = leftViewIndex + 1 + index;
                if (onItemClicked != null) {
                    onItemClicked.onItemClick(HorizontalListView.this, child, position, adapter.getItemId(position));
                }
                if (onItemSelected != null) {
                    onItemSelected.onItemSelected(HorizontalListView.this, child, position, adapter.getItemId(position));
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int index = findChildAt(e);
            if (index >= 0 && onItemLongClicked != null) {
                View child = getChildAt(index);
                int position = leftViewIndex + 1 + index;
                onItemLongClicked.onItemLongClick(HorizontalListView.this, child, position, adapter.getItemId(position));
            }
        }

        // Hit rects are in this view's coordinates, matching the event; the first child containing
        // the point wins, and -1 means none.
        private int findChildAt(MotionEvent e) {
            Rect viewRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(viewRect);
                if (viewRect.contains((int) e.getX(), (int) e.getY())) {
                    return i;
                }
            }
            return -1;
        }
    };
}
