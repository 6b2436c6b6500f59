/*
 * Reads a server notification: a type and text, then for some types an id, and posts matching
 * in-app notification data on the EventBus. Type 3 gives a sticky notification whose positive
 * action opens a chat room. Type 1 gives a 3000 ms one whose positive action opens a private
 * message. Types 7 and 8 give a sticky one with a neutral action only. Any other type reads
 * nothing more and posts nothing.
 */
package at.meldalin.quatscha.requests;

import android.annotation.SuppressLint;
import android.view.View;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;

import de.greenrobot.event.EventBus;

@SuppressLint("ResourceAsColor")
public class NotificationRequest extends BaseRequest<Void>
{	
	public int type;
	public String text;
	public int senderId;
	public int targetId;
	
	public NotificationRequest(ResponseListener connection, Object tag)
	{
		super(connection, tag);
		
		this.state = 15197;
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{	
		this.type = codec.readInt();
		this.text = codec.readUtf8String();
		
		switch (type)
		{
		case 3:
			// The id is kept in a field, so the click listener reads it when tapped, not when it
			// is built.
			this.targetId = codec.readInt();
			InAppNotificationView.NotificationData chat = new InAppNotificationView.NotificationData()
				.setText(this.text)
				.setNegative(R.drawable.navigation_no, null)
				.setBackgroundColor2(R.color.notification)
				.setSticky(true)
				.setPositive(R.drawable.navigation_yes, new View.OnClickListener() {
			
				@Override
				public void onClick(View view) 
				{
					UIUtils.openChatRoom(QuatschaApp.getAppContext(), targetId, true);
				}
			});
			EventBus.getDefault().post(chat);
			break;
		case 1:
			this.senderId = codec.readInt();
			InAppNotificationView.NotificationData notification = new InAppNotificationView.NotificationData()
				.setText(this.text)
				.setNegative(R.drawable.navigation_no, null)
				.setBackgroundColor2(R.color.notification)
				.setDurationMillis(3000L)
				.setSticky(false)
				.setPositive(R.drawable.navigation_message, new View.OnClickListener() {
				
					@Override
					public void onClick(View view) 
					{
						UIUtils.openPrivateMessage(QuatschaApp.getAppContext(), senderId, true, false, null);
					}
				});
			EventBus.getDefault().post(notification);
			break;
		case 7:
		case 8:
			InAppNotificationView.NotificationData notification2 = new InAppNotificationView.NotificationData()
				.setText(this.text)
				.setBackgroundColor2(R.color.notification)
				.setSticky(true)
				.setNeutral(R.drawable.navigation_yes, null);
			EventBus.getDefault().post(notification2);
			break;
		}
		// The base finish runs after the type-specific reads, so the codec is already past this
		// notification's fields.
		super.finish(codec);
	}
}
