package at.meldalin.quatscha.events;

/**
 * Posted when the session user's billing info was replaced.
 */
public class BillingUpdatedEvent
{
}
