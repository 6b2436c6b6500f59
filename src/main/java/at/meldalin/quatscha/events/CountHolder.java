/*
 * Wraps a single int count in a public, mutable field.
 */
package at.meldalin.quatscha.events;

public class CountHolder
{
	public int value;
	
	
	public CountHolder(int value)
	{
		this.value = value;
	}
}
