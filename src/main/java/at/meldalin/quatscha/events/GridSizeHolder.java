/*
 * Holds a row count and a column count in public, mutable fields.
 */
package at.meldalin.quatscha.events;

public class GridSizeHolder
{
	public int rows;
	public int columns;
	
	
	public GridSizeHolder(int rows, int columns)
	{
		this.rows = rows;
		this.columns = columns;
	}
}
