package at.meldalin.quatscha.events;

/**
 * Posted when a new push token was stored.
 */
public class GcmTokenUpdatedEvent
{
}
