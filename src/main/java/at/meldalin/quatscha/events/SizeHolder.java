/*
 * Wraps one int size value in a public, mutable field.
 */
package at.meldalin.quatscha.events;

public class SizeHolder
{
	public int value;
	
	
	public SizeHolder(int value)
	{
		this.value = value;
	}
}
