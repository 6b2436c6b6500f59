/*
 * Holds one activity event, built from explicit values, from a MessageCodec stream, or through the
 * nested Builder. The stream constructor reads one of two wire layouts. The short calendar form
 * fills a few fields and sets the rest to -1, empty or null. The full form also reads the
 * organizer and every participant. Bit and value tests on status, visibilityFlags and stateFlags
 * answer the closed, private, featured and pinned queries. Apart from status, every field is final
 * and set once in a constructor.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class ActivityEvent implements Serializable {

	public final int id;
	public final String title;
	public final String description;
	public final String location;
	public final int capacity;
	public final int startTime;
	public final int endTime;
	/**
	 * status is the one non-final field, so it can change after construction; isClosed reads it.
	 */
	public int status;
	public final int createdAt;
	public final int categoryId;
	public final int maxParticipants;
	public final User organizer;
	public final ArrayList<ActivityEventParticipant> participants;
	public final int participantCount;
	public final int visibilityFlags;
	public final int stateFlags;
	public final int rating;
	public final int votes;
	public final int price;
	public final boolean isOpen;
	public final boolean isRecurring;

	public ActivityEvent(int id, String title, String description,
			String location, int capacity, int startTime, int endTime,
			int status, int createdAt, int categoryId, int maxParticipants,
			User organizer, ArrayList<ActivityEventParticipant> participants,
			int participantCount, int visibilityFlags, int stateFlags,
			int rating, int votes, int price, boolean isOpen,
			boolean isRecurring) {

		this.id = id;
		this.title = title;
		this.description = description;
		this.location = location;
		this.capacity = capacity;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
		this.createdAt = createdAt;
		this.categoryId = categoryId;
		this.maxParticipants = maxParticipants;
		this.organizer = organizer;
		this.participants = participants;
		this.participantCount = participantCount;
		this.visibilityFlags = visibilityFlags;
		this.stateFlags = stateFlags;
		this.rating = rating;
		this.votes = votes;
		this.price = price;
		this.isOpen = isOpen;
		this.isRecurring = isRecurring;
	}

	/**
	 * isCalendar picks the layout. Each read consumes the next value, so the reads must follow the
	 * stream's field order exactly; a wrong order shifts every later field.
	 */
	public ActivityEvent(MessageCodec in, boolean isCalendar) throws IOException {

		// Short form: id, title, startTime, capacity, categoryId, createdAt and stateFlags, in
		// that order. On the wire capacity comes after startTime.
		if (isCalendar) {
			this.id = in.readInt();
			this.title = in.readUtf8String();
			this.description = "";
			this.location = "";
			this.startTime = in.readInt();
			this.capacity = in.readInt();
			this.categoryId = in.readInt();
			this.createdAt = in.readInt();

			this.maxParticipants = -1;
			this.stateFlags = in.readInt();
			this.rating = -1;
			this.votes = -1;

			this.visibilityFlags = -1;
			this.endTime = -1;
			this.status = -1;
			this.organizer = null;
			// An empty list rather than null, so participants can be iterated for both layouts.
			this.participants = new ArrayList<ActivityEventParticipant>(0);
			this.participantCount = 0;

			this.price = 0;
			this.isOpen = false;
			this.isRecurring = false;
		} else {
			this.id = in.readInt();
			this.title = in.readUtf8String();
			this.description = in.readUtf8String();
			this.location = in.readUtf8String();
			this.startTime = in.readInt();
			this.capacity = in.readInt();
			this.categoryId = in.readInt();
			this.maxParticipants = in.readInt();
			this.stateFlags = in.readInt();
			this.rating = in.readInt();
			this.votes = in.readInt();
			this.visibilityFlags = in.readInt();
			this.endTime = in.readInt();
			this.status = in.readInt();
			this.createdAt = in.readInt();
			this.price = in.readInt();
			this.isOpen = in.readBoolean();
			// The organizer record follows the fixed fields and is read by User's stream
			// constructor with 15199 as its first argument, the same value passed for each
			// participant.
			this.organizer = new User(15199, in);
			// Count prefix for the participant list; each participant record is followed by one
			// int that is stored as status2.
			int n = in.readInt();
			this.participants = new ArrayList<ActivityEventParticipant>(n);
			for (int i = 0; i < n; i++) {
				ActivityEventParticipant aep = new ActivityEventParticipant(
						15199, in);
				// eventId is not read per participant; it is copied from this event's id.
				aep.eventId = this.id;
				aep.status2 = in.readInt();
				this.participants.add(aep);
			}
			// participantCount is a separate value read after the list, so it is not derived from
			// participants.size().
			this.participantCount = in.readInt();
			this.isRecurring = in.readBoolean();
		}
	}

	public boolean isClosed() {
		// Status 5 means closed; a calendar-form event has status -1, so this is false for it.
		return this.status == 5;
	}

	public boolean isPrivate() {
		// Bit 4 of visibilityFlags. Calendar-form events carry -1, which has every bit set, so -1
		// & 4 = 4 and this returns true for them.
		return (this.visibilityFlags & 4) != 0;
	}

	public boolean isFeatured() {
		// Bit 2 of stateFlags; for example, stateFlags 6 makes both isFeatured and isPinned true,
		// while 4 makes only isPinned true.
		return (this.stateFlags & 2) != 0;
	}

	public boolean isPinned() {
		return (this.stateFlags & 4) != 0;
	}

	/**
	 * Fluent setter chain: each with* call stores one value and returns the same Builder. Fields
	 * with no setter, and any setter not called, stay at the Java defaults (0, null, false) when
	 * build runs.
	 */
	public static class Builder {
		private int id;
		private String title;
		private String description;
		private String location;
		private int capacity;
		private int participantCount;
		private int startTime;
		private int status;
		private int createdAt;
		private int categoryId;
		private int maxParticipants;
		private User organizer;
		private ArrayList<ActivityEventParticipant> participants;
		private int extraCount;
		private int visibilityFlags;
		private int stateFlags;
		private int rating;
		private int votes;
		private int price;
		private boolean isOpen;
		private boolean isRecurring;

		public Builder() {
		}

		public Builder withId(int id) {
			this.id = id;
			return this;
		}

		public Builder withTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder withDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder withLocation(String location) {
			this.location = location;
			return this;
		}

		public Builder withCapacity(int capacity) {
			this.capacity = capacity;
			return this;
		}

		public Builder withParticipantCount(int participantCount) {
			this.participantCount = participantCount;
			return this;
		}

		public Builder withMaxParticipants(int maxParticipants) {
			this.categoryId = maxParticipants;
			return this;
		}

		public Builder withVisibilityFlags(int visibilityFlags) {
			this.visibilityFlags = visibilityFlags;
			return this;
		}

		public Builder withStateFlags(int stateFlags) {
			this.stateFlags = stateFlags;
			return this;
		}

		public Builder withRating(int rating) {
			this.rating = rating;
			return this;
		}

		public Builder withVotes(int votes) {
			this.votes = votes;
			return this;
		}

		public ActivityEvent build() {
			return new ActivityEvent(id, title, description, location,
					capacity, participantCount, startTime, status, createdAt,
					categoryId, maxParticipants, organizer, participants,
					extraCount, visibilityFlags, stateFlags, rating, votes,
					price, isOpen, isRecurring);
		}
	}
}
