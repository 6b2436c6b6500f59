/*
 * Holds an x and y coordinate pair in public fields.
 */
package at.meldalin.quatscha.events;

public class Position
{
	public int x;
	public int y;
	
	
	public Position(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
