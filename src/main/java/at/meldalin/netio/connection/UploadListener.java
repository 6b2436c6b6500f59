package at.meldalin.netio.connection;

// --------------------------------------------------------------------
/**
 * Upload event listener.
 */
// --------------------------------------------------------------------
public interface UploadListener {
    // ================================================================
    // Interface
    // ================================================================

    /**
     * Invoked when an upload event occurs.
     *
     * @param stream The affected upload
     *
     * @param eventType The type of event
     */
    void onEvent(Upload stream, int eventType);
}
