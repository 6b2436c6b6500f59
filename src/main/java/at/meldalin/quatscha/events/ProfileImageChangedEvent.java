package at.meldalin.quatscha.events;

/**
 * Posted when a content was set as profile picture.
 */
public class ProfileImageChangedEvent
{
}
