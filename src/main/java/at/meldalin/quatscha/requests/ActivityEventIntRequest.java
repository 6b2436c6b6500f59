/*
 * Sends an int id and then a boolean, after whatever the base request writes, under state 15204;
 * finish reads nothing beyond the base class, so the reply carries no payload for this request.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ActivityEventIntRequest extends BaseRequest<ActivityEvent>
{
	public ActivityEventIntRequest(int aid, boolean enable, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15204;
		this.number = aid;
		this.flag = enable;
	}
	/**
	 * Written before flag; the receiver must read the int first.
	 */
	private int number;
	private boolean flag;
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(number);
		codec.writeBoolean(flag);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (result == 100)
		{
		}
	}
}
