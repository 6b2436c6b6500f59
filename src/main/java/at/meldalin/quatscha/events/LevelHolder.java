/*
 * Wraps one int level value in a public, mutable field.
 */
package at.meldalin.quatscha.events;

public class LevelHolder
{
	public int value;
	
	
	public LevelHolder(int value)
	{
		this.value = value;
	}
}
