package at.meldalin.quatscha.events;

/**
 * Posted when the billing info of another user (gift) changed.
 */
public class BillingInfoChangedEvent
{
}
