/*
 * Wraps one int rating value in a public, mutable field.
 */
package at.meldalin.quatscha.events;

public class RatingHolder
{
	public int value;
	
	
	public RatingHolder(int value)
	{
		this.value = value;
	}
}
