package at.meldalin.quatscha.events;

/**
 * Posted when the in-app notification was dismissed.
 */
public class NotificationDismissedEvent
{
}
