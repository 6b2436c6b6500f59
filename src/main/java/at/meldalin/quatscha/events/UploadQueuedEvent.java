package at.meldalin.quatscha.events;

/**
 * Posted when an upload was queued.
 */
public class UploadQueuedEvent
{
}
