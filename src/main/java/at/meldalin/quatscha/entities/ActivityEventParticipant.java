/*
 * A User read through User's stream constructor, plus eventId and status2, which ActivityEvent
 * fills in after each read.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;

public class ActivityEventParticipant extends User {

	public int eventId;
	public int status2;

	public ActivityEventParticipant(int apiClientVersion, MessageCodec in)
			throws IOException {
		super(apiClientVersion, in);
	}

}
