package at.meldalin.quatscha.events;

/**
 * Posted when the user's login data (nickname, password, e-mail) changed.
 */
public class LoginDataChangedEvent
{
}
