/*
 * Pairs an int index with a User reference in public fields.
 */
package at.meldalin.quatscha.events;

import at.meldalin.quatscha.entities.User;

public class SlotHolder
{
	public int index;
	public User user;
	
	
	public SlotHolder(int index, User user)
	{
		this.index = index;
		this.user = user;
	}
}
