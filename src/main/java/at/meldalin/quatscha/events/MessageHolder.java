package at.meldalin.quatscha.events;

/**
 * Carries a login-failed flag and message text; message may be null.
 */
public class MessageHolder
{
	public boolean failed;
	public String message;
	
	
	public MessageHolder(boolean failed, String message)
	{
		this.failed = failed;
		this.message = message;
	}
}
