package at.meldalin.quatscha.response;

import at.meldalin.quatscha.entities.ChatEntry;

import java.util.ArrayList;

public class MessageSyncResponse {

	/**
	 * Plain holder with no parsing of its own; entries and cursor go through accessors, the other
	 * fields are set directly.
	 */
	public int syncId;
	public boolean hasMore;
	
	public boolean isFull;
	public int receivedCount;
	public int totalCount;
	public int pendingCount;
	public int ackCount;
	
	private ArrayList<ChatEntry> entries;
	private int cursor;

	public ArrayList<ChatEntry> getEntries() {
		return entries;
	}

	public void setEntries(ArrayList<ChatEntry> entries) {
		this.entries = entries;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(final int cursor) {
		this.cursor = cursor;
	}

}
