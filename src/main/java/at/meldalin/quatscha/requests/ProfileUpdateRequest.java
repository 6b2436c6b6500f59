package at.meldalin.quatscha.requests;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

/**
 * Sends the profile in a fixed order: name, birth year, month, day, region, flags, then a long
 * timestamp. Values are written exactly as passed, with no range checks.
 */
public class ProfileUpdateRequest extends BaseRequest<Object> {
	
	private String name;
	private int birthYear;
	private int birthMonth;
	private int birthDay;
	private int regionId;
	private int flags;
	private long timestamp;
	
	public ProfileUpdateRequest(String name, int birthYear, int birthMonth, int birthDay, int regionId, int flags, long timestamp, ResponseListener connection, Object tag)
	{
		super(connection, tag);
		this.state = 15048;
		this.name = name;
		this.birthYear = birthYear;
		this.birthMonth = birthMonth;
		this.birthDay = birthDay;
		this.regionId = regionId;
		this.flags = flags;
		this.timestamp = timestamp;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeUtf8String(this.name);
		codec.writeInt(this.birthYear);
		codec.writeInt(this.birthMonth);
		codec.writeInt(this.birthDay);
		codec.writeInt(this.regionId);
		codec.writeInt(this.flags);
		codec.writeLong(this.timestamp);
	}
}
