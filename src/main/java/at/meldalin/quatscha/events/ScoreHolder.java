/*
 * Wraps one int score value in a public, mutable field.
 */
package at.meldalin.quatscha.events;

public class ScoreHolder
{
	public int value;
	
	
	public ScoreHolder(int value)
	{
		this.value = value;
	}
}
