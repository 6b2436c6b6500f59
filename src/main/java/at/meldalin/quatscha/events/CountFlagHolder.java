/*
 * Bundles a count with an enabled flag in public, mutable fields.
 */
package at.meldalin.quatscha.events;

public class CountFlagHolder
{
	public int count;
	
	public boolean enabled;
	
	
	public CountFlagHolder(int count, boolean enabled)
	{
		this.count = count;
		this.enabled = enabled;
	}
}
