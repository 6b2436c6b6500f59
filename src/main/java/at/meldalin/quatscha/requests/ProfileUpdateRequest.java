package at.meldalin.quatscha.requests;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

/**
 * Sends a support inquiry or a report in a fixed order: text, a reserved int (every caller passes
 * 0), the reported user id, content type, content id, reason code, then the reported message's
 * time as a long. An inquiry passes 0 for all of them after the text. Values are written exactly
 * as passed, with no range checks.
 */
public class ProfileUpdateRequest extends BaseRequest<Object> {
	
	private String text;
	private int reserved;
	private int reportedUserId;
	private int contentType;
	private int contentId;
	private int reasonCode;
	private long messageTime;
	
	public ProfileUpdateRequest(String text, int reserved, int reportedUserId, int contentType, int contentId, int reasonCode, long messageTime, ResponseListener connection, Object tag)
	{
		super(connection, tag);
		this.state = 15048;
		this.text = text;
		this.reserved = reserved;
		this.reportedUserId = reportedUserId;
		this.contentType = contentType;
		this.contentId = contentId;
		this.reasonCode = reasonCode;
		this.messageTime = messageTime;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeUtf8String(this.text);
		codec.writeInt(this.reserved);
		codec.writeInt(this.reportedUserId);
		codec.writeInt(this.contentType);
		codec.writeInt(this.contentId);
		codec.writeInt(this.reasonCode);
		codec.writeLong(this.messageTime);
	}
}
