/*
 * Wraps one in-app notification's data object so it travels as one value.
 */
package at.meldalin.quatscha.events;

import at.meldalin.quatscha.views.InAppNotificationView;

public class NotificationHolder
{
	public InAppNotificationView.NotificationData notification;
	
	
	public NotificationHolder(InAppNotificationView.NotificationData n)
	{
		notification = n;
	}
}
