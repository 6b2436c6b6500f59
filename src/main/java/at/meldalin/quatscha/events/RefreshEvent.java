/*
 * Has no fields; receivers can tell it apart only by its class.
 */
package at.meldalin.quatscha.events;

public class RefreshEvent
{
}
