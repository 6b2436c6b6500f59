/*
 * Request with state 15184 that adds nothing to the base class's output and parses no reply
 * payload of its own.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

public class EmptyRequest3 extends BaseRequest<MessageSyncResponse>
{
	public EmptyRequest3(ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15184;
	}
}
