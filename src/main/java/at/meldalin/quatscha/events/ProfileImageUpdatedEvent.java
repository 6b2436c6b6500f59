package at.meldalin.quatscha.events;

/**
 * Posted when the session user's profile picture changed.
 */
public class ProfileImageUpdatedEvent
{
}
