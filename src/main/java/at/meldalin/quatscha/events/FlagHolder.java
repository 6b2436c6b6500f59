/*
 * Bundles an active flag with an int priority in public fields.
 */
package at.meldalin.quatscha.events;

public class FlagHolder
{
	public boolean active;
	public int priority;
	
	
	public FlagHolder(boolean active, int priority)
	{
		this.active = active;
		this.priority = priority;
	}
}
