/*
 * Wraps a single User reference, stored as given, in a public field.
 */
package at.meldalin.quatscha.events;

import at.meldalin.quatscha.entities.User;

public class UserHolder
{
	public User user;
	
	
	public UserHolder(User user)
	{
		this.user = user;
	}
}
