/*
 * Pairs an id with a copy of a UserRecord list; a null list leaves entries null.
 */
package at.meldalin.quatscha.events;

import at.meldalin.quatscha.entities.UserRecord;

import java.util.ArrayList;

public class EntryListHolder
{
	public int id;
	public ArrayList<UserRecord> entries;
	
	
	public EntryListHolder(int id, ArrayList<UserRecord> entries)
	{
		this.id = id;
		
		if (entries != null)
		{
			this.entries = new ArrayList<UserRecord>(entries);
		}
	}
}
