/*
 * Wraps one int time value in a public, mutable field.
 */
package at.meldalin.quatscha.events;

public class TimeHolder
{
	public int value;
	
	
	public TimeHolder(int value)
	{
		this.value = value;
	}
}
