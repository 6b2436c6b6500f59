/*
 * Pairs an id with a RoomInfo list; the list is stored as given, not copied.
 */
package at.meldalin.quatscha.events;

import at.meldalin.quatscha.entities.RoomInfo;

import java.util.ArrayList;

public class DetailListHolder
{
	public int id;
	public ArrayList<RoomInfo> details;
	
	
	public DetailListHolder(int id, ArrayList<RoomInfo> details)
	{
		this.id = id;
		this.details = details;
	}
}
