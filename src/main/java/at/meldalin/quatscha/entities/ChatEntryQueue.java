/*
 * Sorted holder for chat entries; its TreeSet uses ChatEntry.idOrdering when sortById is set and
 * timeOrdering otherwise, and capacity is only stored.
 */
package at.meldalin.quatscha.entities;

import java.util.TreeSet;

public class ChatEntryQueue
{
	public final TreeSet<ChatEntry> entries;
	int capacity;
	public boolean modified;
	public boolean sortById;
	
	public ChatEntryQueue(int capacity, boolean sortById)
    {
		this.sortById = sortById;
		if (sortById)
			entries = new TreeSet<ChatEntry>(ChatEntry.idOrdering);
		else		
			entries = new TreeSet<ChatEntry>(ChatEntry.timeOrdering);
		this.capacity = capacity;
    }
}
