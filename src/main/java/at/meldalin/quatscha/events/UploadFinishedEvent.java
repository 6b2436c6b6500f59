package at.meldalin.quatscha.events;

/**
 * Posted when an upload finished.
 */
public class UploadFinishedEvent
{
}
