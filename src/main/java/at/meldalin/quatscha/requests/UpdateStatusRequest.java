/*
 * Parses a typed status update under state 15110: an int type and a long time, then a payload
 * whose fields depend on the type, stored in public fields for callers. The request writes nothing
 * beyond the base class.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class UpdateStatusRequest extends BaseRequest<Void>
{
	public UpdateStatusRequest(ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15110;
	}

	public int type;
	public long time;

	public int valueA;
	public int valueB;
	public int valueC;
	public int valueD;
	public int valueE;
	public boolean enabled5;

	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		// The type, time and payload are read before super.finish runs, the reverse of the other
		// requests, so the base reading starts after this payload.
		type = codec.readInt();
		time = codec.readLong();

		// the payload that follows depends on the update type
		switch (type)
		{
		// Types share fields: type 7 fills valueA and valueD, and type 6 fills valueC and
		// enabled5; fields a type does not read keep their earlier values, and unknown types read
		// nothing after the time.
		case 1:
			valueA = codec.readInt();
			valueB = codec.readInt();
			break;
		case 2:
			valueA = codec.readInt();
			break;
		case 3:
			valueC = codec.readInt();
			valueD = codec.readInt();
			break;
		case 4:
			valueC = codec.readInt();
			break;
		case 5:
			valueA = codec.readInt();
			break;
		case 6:
			valueC = codec.readInt();
			enabled5 = codec.readBoolean();
			break;
		case 7:
			valueA = codec.readInt();
			valueD = codec.readInt();
			break;
		case 8:
			valueA = codec.readInt();
			break;
		case 9:
			valueA = codec.readInt();
			break;
		case 10:
			valueE = codec.readInt();
			break;
		case 11:
			valueE = codec.readInt();
			break;
		default:
			break;
		}

		super.finish(codec);
	}
}
