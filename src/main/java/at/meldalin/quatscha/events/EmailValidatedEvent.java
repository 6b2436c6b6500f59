package at.meldalin.quatscha.events;

/**
 * Posted when the e-mail validation screen is to close.
 */
public class EmailValidatedEvent
{
}
