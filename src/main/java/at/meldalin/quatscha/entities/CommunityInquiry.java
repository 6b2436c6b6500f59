/*
 * Reads one community inquiry from a MessageCodec: id and timestamp as longs, an int status code,
 * then subject and message, and exposes them through getters.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;

public class CommunityInquiry {

	private long id;
	private long timestamp;
	private Status status;
	private String subject;
	private String message;

	public CommunityInquiry(MessageCodec in) throws IOException {

		this.id = in.readLong();
		this.timestamp = in.readLong();

		// Codes 0, 1 and 3 map to New, InProgress and SmsSent; 2 and any other value become
		// Closed.
		switch (in.readInt()) {
		case 0:
			this.status = Status.New;
			break;
		case 1:
			this.status = Status.InProgress;
			break;
		case 3:
			this.status = Status.SmsSent;
			break;
		default:
			this.status = Status.Closed;
			break;
		}

		this.subject = in.readUtf8String();
		this.message = in.readUtf8String();
		// Leading and trailing whitespace is trimmed from the message but not from the subject.
		this.message = this.message.trim();
	}

	public long getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Status getStatus() {
		return status;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public static enum Status {
		New, InProgress, Closed, SmsSent,
	}
}
