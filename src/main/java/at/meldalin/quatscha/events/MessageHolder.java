package at.meldalin.quatscha.events;

/**
 * Carries a success flag and message text; message may be null.
 */
public class MessageHolder
{
	public boolean success;
	public String message;
	
	
	public MessageHolder(boolean success, String message)
	{
		this.success = success;
		this.message = message;
	}
}
