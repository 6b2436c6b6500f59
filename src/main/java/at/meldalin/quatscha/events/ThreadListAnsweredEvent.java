package at.meldalin.quatscha.events;

/**
 * Posted after each response of the message thread list.
 */
public class ThreadListAnsweredEvent
{
}
