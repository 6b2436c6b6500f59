package at.meldalin.quatscha.events;

/**
 * Posted when the count of unread news changed.
 */
public class UnreadNewsCountChangedEvent
{
}
