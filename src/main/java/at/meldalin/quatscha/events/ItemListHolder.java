/*
 * Carries a copy of a ChatEntry list plus display settings. A null list leaves items null, and
 * pageCount and pageOffset stay 0 until they are set directly.
 */
package at.meldalin.quatscha.events;

import at.meldalin.quatscha.entities.ChatEntry;

import java.util.ArrayList;

public class ItemListHolder
{
	public ArrayList<ChatEntry> items;

	public boolean expanded;
	public int position;
	
	public boolean selectable;

	public int pageCount;
	public int pageOffset;
	
	
	public ItemListHolder(ArrayList<ChatEntry> items, boolean expanded, int position, boolean selectable)
	{
		if (items != null)
		{
			this.items = new ArrayList<ChatEntry>(items);
		}
		
		this.expanded = expanded;
		this.position = position;
		this.selectable = selectable;
	}
}
