/*
 * Renders chat history rows, picking one of four row views per entry: system messages, group
 * system messages, flagged entries as private-message rows, and everything else as regular chat
 * rows. Private rows for messages unread by the user are queued per partner in pendingReads.
 * MessageHandler flushes that queue to MessageCache.markAsRead in one batch, half a second after
 * the last such row is bound. The Context has to be a FragmentActivity, because private and chat
 * rows are built with its fragment manager.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.MessageCache;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.SettingsManager;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.text.ChatMessageType;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.ChatMessageView;
import at.meldalin.quatscha.views.GroupSystemMessageView;
import at.meldalin.quatscha.views.PrivateMessageView;
import at.meldalin.quatscha.views.SystemMessageView;

import java.util.ArrayList;

public class ChatMessageAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Maps each partner id to the message ids waiting to be marked read. getView fills it and
	 * MessageHandler empties it, both on the handler's thread.
	 */
	private SparseArray<ArrayList<Integer>> pendingReads = new SparseArray<ArrayList<Integer>>(10);
	private ArrayList<ChatEntry> messages;
	private final MessageHandler handler = new MessageHandler();
	private boolean compactMode;
	private int maxWidth;
	
	public ChatMessageAdapter(Context context) {
		this.context = context;
		
		maxWidth = 0;
		try	{
			// Any failure reading the setting leaves maxWidth at 0. Both this value and
			// compactMode are read only once here, so later setting changes are not seen by this
			// adapter.
			maxWidth=SettingsManager.getBlockMode(null);
		} catch (Exception e) {}
		compactMode=AppConfig.getPreferences().getBoolean("pref_compactmode", false);
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	public void setMessages(ArrayList<ChatEntry> messages)	{
		if (messages == null)
			this.messages = null;
		else this.messages = new ArrayList<ChatEntry>(messages);
		notifyDataSetChanged();
	}

	public ChatEntry getMessage(int position) {
		return messages == null ? null : messages.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatEntry entry = messages.get(position);

		View view = null;
		
		if (entry.getType() == ChatMessageType.SYSTEM) {
			// System message style
			if (convertView != null && convertView instanceof SystemMessageView)
				view = convertView;
			else {
				view = new SystemMessageView(context, handler);
			}

			SystemMessageView sv = (SystemMessageView) view;
			sv.setMessage(entry.getMessage(), entry.getEmote());
			sv.setTime(entry.tag, entry.hidden);
		}
		else if (entry.getType() == ChatMessageType.GROUPSYSTEM) {

			// Group system message style
			if (convertView != null && convertView instanceof GroupSystemMessageView)
				view = convertView;
			else {
				view = new GroupSystemMessageView(context);
			}

			GroupSystemMessageView sv = (GroupSystemMessageView) view;
			sv.setMessage(entry.getMessage());
			sv.setTime(entry.tag, entry.hidden);
		}
		else if (entry.flagged) {
			if (convertView != null && convertView instanceof PrivateMessageView)
				view = convertView;
			else {
				view = new PrivateMessageView(context, handler, ((FragmentActivity) context).getSupportFragmentManager());
			}

			PrivateMessageView cv = (PrivateMessageView) view;
			cv.setSender(entry.getUsername(), entry.getColor());
			cv.setMessageInfo(entry.getUserId(), entry.getTimestamp());
			cv.setTime(entry.tag, entry.hidden);
			cv.setPictureVisible(entry.getChannelId(), entry.read, entry.getUserId(), entry.getSex());
			
			// Only show receipt on PM, not on GM
			if (entry.getType() == ChatMessageType.GROUP)
				cv.setMessageRead(false);
			else {
				
					// The receipt is shown only when billing feature 31 passes. It stays hidden
					// for messages whose recipient is the current user; otherwise it reflects the
					// delivery state.
					if (!UIUtils.checkBillingFeature(31, context, ((FragmentActivity) context).getSupportFragmentManager(), new boolean[] { false}))
						cv.setMessageRead(false); 
				else
					cv.setMessageRead(entry.getRecipientId() == SessionManager.getInstance().getUserId() ? false : entry.isDelivered());
			}
			cv.setMessage(entry.getMessage(), entry.getEmote());

			// Queues the id under its partner. Removing and re-posting 324 restarts the 500 ms
			// delay, so a burst of rows bound while scrolling produces a single flush 500 ms after
			// the last one.
			if (entry.getType() != ChatMessageType.GROUP && entry.isUnreadForMe()) {
				ArrayList<Integer> messages = pendingReads.get(entry.getPartnerId());
				if (messages == null) {
					messages = new ArrayList<Integer>();
				}
				messages.add(entry.messageId);
				pendingReads.put(entry.getPartnerId(), messages);

				entry.setDelivered(true);
				
				handler.removeMessages(324);
				handler.sendEmptyMessageDelayed(324, 500);
			}
		}
		else {
			if (convertView != null && convertView instanceof ChatMessageView)
				view = convertView;
			else {
				view = new ChatMessageView(context, handler, ((FragmentActivity) context).getSupportFragmentManager());
			}

			
			
			ChatMessageView cv = (ChatMessageView) view;
			// In compact mode a non-empty prefix replaces the title: prefix and message are joined
			// with one space, and no emote is passed.
			if (compactMode && !TextUtils.isEmpty(entry.getPrefix())) {
				cv.hideTitle();
				cv.setMessage(entry.getPrefix() + " " + entry.getMessage(), null);
			}
			else {
				cv.setTitle(entry.getUsername(), entry.getColor());
				cv.setMessage(entry.getMessage(), entry.getEmote());
			}
			cv.setTime(entry.tag, entry.hidden, compactMode);
			cv.setReportInfo(entry.getUsername(), entry.getUserId(), entry.getTimestamp());
			cv.applyState(maxWidth, entry.isHighlighted());
		}

		return view;
	}
	/**
	 * Built without a Looper argument, so it runs on the thread that created the adapter, the same
	 * thread that calls getView.
	 */
	private class MessageHandler extends Handler {

		public MessageHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Makes one markAsRead call per partner with all of that partner's queued ids, then
			// clears the whole queue.
			if (msg.what == 324 && ChatMessageAdapter.this.pendingReads.size() > 0) {
				for (int i = 0; i < ChatMessageAdapter.this.pendingReads.size(); i++) {
					int partnerId = ChatMessageAdapter.this.pendingReads.keyAt(i);
					ArrayList<Integer> messages = ChatMessageAdapter.this.pendingReads.get(partnerId);
					MessageCache.getInstance().markAsRead(messages, partnerId);
				}
				ChatMessageAdapter.this.pendingReads.clear();
			}
		}
	};
}
