package at.meldalin.quatscha.events;

/**
 * Posted when the location option list was stored.
 */
public class OptionListUpdatedEvent
{
}
