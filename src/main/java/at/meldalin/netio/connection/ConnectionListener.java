/*
 * Callbacks a Connection uses to report status codes, session details and queue size, and to
 * obtain operations for server-initiated frames.
 */
package at.meldalin.netio.connection;

public interface ConnectionListener {
    void onStatus(int status);

    void onSession(
            int sessionId,
            int sessionVersion,
            String remoteVersion,
            String loginHint,
            boolean demoSession);

    void onMessage(Upload upload, int messageId);

    void onProgress(int pendingCount);

    Operation takeRequest(int code);
}
