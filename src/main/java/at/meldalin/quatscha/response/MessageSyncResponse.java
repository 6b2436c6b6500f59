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

	/**
	 * Filled by the entry page requests (EntryPage, EntryPageSync, EntryPageTail, PagedEntity)
	 * and read by MessageCache: threadId is the room the entries were tagged with (-1 tail,
	 * -2 paged), ownerId the partner of a tail page, pageCount the group of a paged page, age the
	 * unread count of that partner or group, requestId the new total pending count, reload the
	 * server's flag to drop the cached bucket, completed true when the page came back full (more may
	 * remain); a short page is the end, which MessageCache marks as modified.
	 */
	public int threadId;
	public int ownerId;
	public int pageCount;
	public int age;
	public int requestId;
	public boolean reload;
	public boolean completed;
	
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
