/*
 * Handles an upload notification pushed from the server. finish reads category, status, message
 * and a news id in that order, and complete passes this object to the running UploadService, or,
 * when none exists, updates the session user's profile image with the news id.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.netio.connection.Operation;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.net.UploadService;

import java.io.IOException;

/**
 * Extends Operation directly rather than BaseRequest, so no listener or callback is involved.
 */
public class UploadPushRequest extends Operation
{
	private int category;
	private int status;
	public String message;
	public int newsId;
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		category = codec.readInt();
		status = codec.readInt();
		message = codec.readUtf8String();
		newsId = codec.readInt();
		AppLog.info("UPLOADPUSH NEWSCOC " + newsId);
	}
	
	@Override
	public void complete()
	{
		if (UploadService.instance != null)
			UploadService.instance.onPushReceived(this);
		else
		{
			SessionManager.getInstance().getUser().updateProfileImage(newsId);
		}
	}
	
	public int getCategory()
	{
		return category;
	}
	
	public boolean isFinished()
	{
		// Status 0 or 4 counts as finished, and any other status does not.
		return status == 0 || status == 4;
	}
}
