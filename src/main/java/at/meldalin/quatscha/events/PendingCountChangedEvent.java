package at.meldalin.quatscha.events;

/**
 * Posted when the count of pending messages changed.
 */
public class PendingCountChangedEvent
{
}
