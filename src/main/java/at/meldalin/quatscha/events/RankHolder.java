/*
 * Wraps one int rank value in a public, mutable field.
 */
package at.meldalin.quatscha.events;

public class RankHolder
{
	public int value;
	
	
	public RankHolder(int value)
	{
		this.value = value;
	}
}
