/*
 * Serializes a new ActivityEvent and the session's client version under state 15198, and when the
 * result is 100 builds the reply ActivityEvent from the codec.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ActivityEventSaveRequest extends BaseRequest<ActivityEvent>
{
	private ActivityEvent event;
	private int clientVersion;
	
	public ActivityEventSaveRequest(ActivityEvent event, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15198;
		this.event = event;
		// The client version is captured at construction, so a later change in SessionManager does
		// not reach a request that is already built.
		this.clientVersion = SessionManager.getInstance().clientVersion;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		
		// The layout is three UTF-8 strings and then eight ints, ending with clientVersion; the
		// event id is not sent, and the receiver must read these fields in exactly this order.
		codec.writeUtf8String(event.title);
		codec.writeUtf8String(event.description);
		codec.writeUtf8String(event.location);
		codec.writeInt(event.visibilityFlags);
		codec.writeInt(event.categoryId);
		codec.writeInt(event.maxParticipants);
		codec.writeInt(event.startTime);
		codec.writeInt(event.endTime);
		codec.writeInt(event.rating);
		codec.writeInt(event.votes);
		codec.writeInt(clientVersion);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (result == 100)
		{
			response = new ActivityEvent(codec, false);
		}
	}
}
