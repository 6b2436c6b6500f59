package at.meldalin.quatscha.events;

/**
 * Posted when the profile sections were loaded.
 */
public class ProfileSectionsEvent
{
}
