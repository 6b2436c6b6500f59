package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.events.ToggleHolder;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;

import de.greenrobot.event.EventBus;

public class CounterRequest extends BaseRequest<ActivityEvent> {

	private int id;
	public int result4;
	
	public CounterRequest(int id, ResponseListener connection, Object tag)
	{
		super(connection, tag);
		this.state = 0x3B65;
		this.id = id;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(this.id);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		// result4 stays 0 unless the result code is 100. In that case a ToggleHolder(true) event is
		// posted after the int is read.
		if (this.result == 100)
		{
			this.result4 = codec.readInt();
			EventBus.getDefault().post(new ToggleHolder(true));
		}
	}

}
