/*
 * Stores the first argument as minValue and the second as maxValue without comparing them.
 */
package at.meldalin.quatscha.events;

public class RangeHolder
{
	public int minValue;
	public int maxValue;
	
	
	public RangeHolder(int value1, int value2)
	{
		this.minValue = value1;
		this.maxValue = value2;
	}
}
