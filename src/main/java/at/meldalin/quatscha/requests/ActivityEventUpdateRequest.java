/*
 * Sends changes to an existing ActivityEvent under state 15207: its id, text fields, category,
 * times, rating data and the client version taken from SessionManager at construction.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ActivityEventUpdateRequest extends BaseRequest<Void>
{
	private ActivityEvent event;
	private int clientVersion;
	
	public ActivityEventUpdateRequest(ActivityEvent event, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15207;
		this.event = event;
		this.clientVersion = SessionManager.getInstance().clientVersion;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		
		// The id leads here, and visibilityFlags and maxParticipants are left out, so this layout
		// differs from ActivityEventSaveRequest and cannot share its write sequence.
		codec.writeInt(event.id);
		codec.writeUtf8String(event.title);
		codec.writeUtf8String(event.description);
		codec.writeUtf8String(event.location);
		codec.writeInt(event.categoryId);
		codec.writeInt(event.startTime);
		codec.writeInt(event.endTime);
		codec.writeInt(event.rating);
		codec.writeInt(event.votes);
		codec.writeInt(clientVersion);
	}
	
	/**
	 * The reply type is Void, and finish reads nothing past the base class.
	 */
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (result == 100)
		{
		}
	}
}
