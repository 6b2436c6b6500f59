/*
 * Sends an image request whose result comes back through a separate receiver. execute takes a new
 * id from a shared counter, registers an ImageReceiver under that id, then writes the image
 * parameters including the id. If finish sees a result other than 100, it cancels that id and
 * reports the request finished.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ImageInfo;
import at.meldalin.quatscha.net.ImageReceiver;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import at.meldalin.netio.common.MessageCodec;

public class MessageSendRequest extends BaseRequest<ImageReceiver> {
	
	/**
	 * The counter is shared by all instances, so ids stay distinct within the process until the
	 * int wraps around.
	 */
	private static AtomicInteger counter = new AtomicInteger(0);
	
	public int requestId;
	private ResponseListener connection;
	private Object tag;
	public ImageInfo message;
	
	public MessageSendRequest(ImageInfo message, ResponseListener connection, Object tag)
	{
		super(connection, tag);
		this.connection = connection;
		this.tag = tag;
		this.state = 15022;
		// notify starts false and is set true in finish only when the result is not 100.
		this.notify = false;
		this.message = message;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		this.requestId = counter.getAndIncrement();
		// The receiver is registered before any field is written, so it is already in place when
		// the id goes out.
		QuatschaApp.getNetworkManager().dispatchResponse(new ImageReceiver(this.message, this, connection, tag), requestId);
		codec.writeInt(this.message.imageId);
		codec.writeInt(this.message.contentType.getValue());
		codec.writeInt(this.message.fitType);
		codec.writeInt(this.message.getScaledWidth());
		codec.writeInt(this.message.getScaledHeight());
		codec.writeInt(requestId);
		codec.writeInt(this.message.quality);
		codec.writeUtf8String(this.message.tag);
		codec.writeInt(this.message.imageEffect);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (this.result != 100)
		{
			QuatschaApp.getNetworkManager().getNetIo().cancelRequest(this.requestId);
			QuatschaApp.getNetworkManager().onRequestFinished(this);
			this.notify = true;
		}
	}
}
