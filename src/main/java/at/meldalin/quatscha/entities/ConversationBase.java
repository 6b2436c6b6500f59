/*
 * Holds receiverId and serverAppId, which Conversation inherits and persists.
 */
package at.meldalin.quatscha.entities;

public class ConversationBase {
	public int receiverId;
	public int serverAppId;
}
