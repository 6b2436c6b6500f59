/*
 * List of chat messages that asks for older messages when the user scrolls to the top. onScroll
 * tracks whether the last row is visible, and at the top it shows the loading header and calls the
 * LoadMoreListener. appendMessages then hands the messages to the ChatMessageAdapter, hides the
 * header and picks a scroll position. It follows the end, jumps to the end the first time, or
 * keeps the reader's place after older rows arrive. The adapter must be set through
 * setAdapter(ChatMessageAdapter) so appendMessages has one to update.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.util.adapters.ChatMessageAdapter;

import java.util.ArrayList;

public class ChatMessageListView extends ListView implements AbsListView.OnScrollListener {

    private View loadingView;

    /**
     * True from the load request in onScroll until appendMessages runs, so only one request is in
     * flight at a time.
     */
    private boolean loadingMore = false;

    /**
     * Starts true and is set false once the end has been seen, so no load is requested before the
     * list has first shown its last row.
     */
    private boolean awayFromEnd = true;

    private boolean atEnd = false;

    public interface LoadMoreListener {
        void onLoadMore();
    }

    private LoadMoreListener listener;

    private boolean initialScroll = true;

    /**
     * Set in onScroll to the visible row count when the end is reached and the rows do not all fit
     * on screen.
     */
    public int scrollPosition = 0;

    /**
     * Set by appendMessages; once true, onScroll stops requesting older messages.
     */
    private boolean noMoreMessages;

    private ChatMessageAdapter adapter;

    public ChatMessageListView(Context context) {
        super(context);

        registerScrollListener();
    }

    public ChatMessageListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        registerScrollListener();
    }

    public ChatMessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        registerScrollListener();
    }

    public void setChatMessageListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (getAdapter() != null && getAdapter().getCount() != 0) {
            // End is reached
            if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                awayFromEnd = false;
                atEnd = true;

                // remember the visible item count if not all items fit on screen
                if (visibleItemCount < totalItemCount) {
                    scrollPosition = visibleItemCount;
                }
            }
            else {
                atEnd = false;
            }

            // scrolled to the top: load older messages
            if (firstVisibleItem == 0 && !loadingMore && !awayFromEnd && !noMoreMessages) {
                // The header is shown while the listener fetches; appendMessages removes it again.
                addHeaderView(loadingView);
                loadingMore = true;

                listener.onLoadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void setLoadingView(int resId) {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; it is added here, removed by setAdapter, and re-added each
        // time a load starts.
        loadingView = inflater.inflate(resId, null);

        addHeaderView(loadingView);
    }

    public void setAdapter(ChatMessageAdapter adapter) {
        super.setAdapter(adapter);

        this.adapter = adapter;

        // The loading header stays hidden until a top scroll actually starts a load.
        removeHeaderView(loadingView);
    }

    public void appendMessages(ArrayList<ChatEntry> messages, boolean noMoreMessages) {
        removeHeaderView(loadingView);

        this.noMoreMessages = noMoreMessages;

        // The sizes before and after setMessages give the number of new rows.
        int oldSize = adapter.getCount();
        adapter.setMessages(messages);
        int newSize = adapter.getCount();

        // If the reader was at the end, the list animates to the new end; on the first batch it
        // jumps there. After a top load, it selects the first old row so the view stays put. For
        // example, when 30 rows grow to 50, selection 20 is the row that was on top before.
        if (atEnd) {
            smoothScrollToPosition(adapter.getCount());
        }
        else if (initialScroll) {
            setSelection(adapter.getCount());
            initialScroll = false;
        }
        else if (oldSize < newSize && loadingMore) {
            setSelection(newSize - oldSize);
        }

        // Cleared on every path so the next top scroll can request again.
        loadingMore = false;
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void scrollToEnd() {
        setSelection(adapter.getCount());
    }

    private void registerScrollListener() {
        setOnScrollListener(this);
    }
}
