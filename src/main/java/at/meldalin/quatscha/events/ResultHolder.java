/*
 * Pairs a result code with any payload; ready starts false until set.
 */
package at.meldalin.quatscha.events;

public class ResultHolder
{
	public int code;
	public Object payload;
	
	public boolean ready;
	
	
	public ResultHolder(int code, Object payload)
	{
		this.code = code;
		this.payload = payload;
	}
}
