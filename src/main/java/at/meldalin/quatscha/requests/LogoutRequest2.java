/*
 * Sends a request with no body. When the result code is 100, it resets the background loader's
 * activity time and selected entity and posts SizeHolder(-1), all before the base completion runs.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.events.SizeHolder;

import de.greenrobot.event.EventBus;

public class LogoutRequest2 extends BaseRequest<RoomInfo>
{	
	public LogoutRequest2()
	{
		super(null, 0);
		this.state = 15149;
	}

	@Override
	public void complete()
	{
		if (this.result == 100)
		{
			BackgroundLoader.lastActivityTime = 0L;
			BackgroundLoader.getInstance().setSelectedEntity(null);
			EventBus.getDefault().post(new SizeHolder(-1));
		}
		super.complete();
	}
}
