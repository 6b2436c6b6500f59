/*
 * Sends a request with no body, marked not persistent, and adds nothing to the base completion.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.net.ResponseListener;

public class EmptyRequest2 extends BaseRequest<Object>
{	
	public EmptyRequest2(ResponseListener connection, Object tag)
	{
		super(connection, tag);
		this.persistent = false;
		this.state = 15029;
	}
	
	@Override
	public void complete()
	{
		super.complete();
	}
}
