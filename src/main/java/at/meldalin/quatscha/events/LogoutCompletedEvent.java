package at.meldalin.quatscha.events;

/**
 * Posted when the server logged the session out.
 */
public class LogoutCompletedEvent
{
}
