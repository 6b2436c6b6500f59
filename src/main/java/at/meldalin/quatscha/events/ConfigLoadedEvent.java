package at.meldalin.quatscha.events;

/**
 * Posted when the server configuration push was applied.
 */
public class ConfigLoadedEvent
{
}
