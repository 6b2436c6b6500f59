/*
 * Announces a content upload under state 15126 and passes the outcome to an UploadService. execute
 * writes the content's metadata, with extra fields chosen by media kind. finish may read an upload
 * id, and complete then either starts the upload with that id and the mode, or reports the upload
 * as finished.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.net.UploadService;

import java.io.IOException;

public class ContentUploadRequest extends BaseRequest<Void>
{
	private UploadService service;
	private ContentObject content;
	private int mode;
	private int uploadId;
	
	public ContentUploadRequest(ContentObject content, UploadService service, int mode)
	{
		super(null, null);
		state = 15126;
		this.service = service;
		this.content = content;
		this.mode = mode;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		// super.execute is not called, so this payload begins directly with the MIME type.
		codec.writeLatin1String(content.getMimeType());
		// Avatars are sent as 1, and all other content as 2.
		codec.writeInt(content.isAvatar() ? 1 : 2);
		codec.writeInt(content.getContentType());
		codec.writeInt(mode);
		codec.writeUtf8String(content.getCaption());
		// After the kind, kind 1 adds visible; kind 2 adds duration, stream index and visible;
		// kind 3 adds folder and parent id; kind 5 adds link type; any other kind adds nothing.
		codec.writeInt(content.getMediaKind());
		// the remaining fields depend on the media type
		if (content.getMediaKind() == 1)
		{
			codec.writeBoolean(content.visible);
		}
		else if (content.getMediaKind() == 2)
		{
			codec.writeInt(content.getDuration());
			codec.writeInt(content.streamIndex);
			codec.writeBoolean(content.visible);
		}
		else if (content.getMediaKind() == 3)
		{
			codec.writeBoolean(content.folder);
			codec.writeInt(content.parentId);
		}
		else if (content.getMediaKind() == 5)
		{
			codec.writeInt(content.linkType);
		}
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		// The upload id is read only for result 100 with a null or empty caption; otherwise
		// uploadId keeps its default 0, and startUpload receives 0.
		if (result == 100 && (content.getCaption() == null || content.getCaption().length() == 0))
			uploadId = codec.readInt();
	}
	
	@Override
	public void complete()
	{
		// Both branches check service for null, so a request built without a service does nothing
		// on completion.
		if (result == 100)
		{
			if (service != null)
				service.startUpload(content, uploadId, mode);
		}
		else
		{
			if (service != null)
				service.onUploadFinished(content);
		}
	}
	
}
