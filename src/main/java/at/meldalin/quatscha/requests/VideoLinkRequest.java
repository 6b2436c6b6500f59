/*
 * Asks for a playable link to a profile or live video under state 15081 and parses the returned
 * string into a Uri. The constructor rejects any other content type with IllegalArgumentException
 * before it sets any field.
 */
package at.meldalin.quatscha.requests;

import android.net.Uri;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class VideoLinkRequest extends BaseRequest<Uri>
{
	private UGCContent content;
	private int width;
	private int height;
	private boolean isPublic;

	/**
	 * Takes height before width, and execute writes them in that same height-first order.
	 */
	public VideoLinkRequest(UGCContent content, int height, int width, boolean isPublic, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		if (content.getType() != UGCContentType.ProfileVideo && content.getType() != UGCContentType.LiveVideo)
		{
			throw new IllegalArgumentException("VideoLinkRequest invalid videoType: " + content.getType());
		}
		this.state = 15081;
		this.content = content;
		// response stays null unless a result of 100 brings a string that Uri.parse accepts.
		response = null;
		this.width = width;
		this.height = height;
		this.isPublic = isPublic;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(content.getContentId());
		codec.writeInt(content.getType().getValue());
		codec.writeInt(height);
		codec.writeInt(width);
		codec.writeBoolean(isPublic);
	}

	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);

		if (result == 100)
		{
			String surl = codec.readUtf8String();
			try
			{
				response = Uri.parse(surl);
			}
			catch (Exception e)
			{
				AppLog.error("videolink", e);
			}
		}
	}
}
