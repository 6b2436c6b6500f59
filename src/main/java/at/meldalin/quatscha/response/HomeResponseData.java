/*
 * Reads one home-screen teaser block from a MessageCodec. A fixed header comes first: type, title,
 * total count, more text, color and flags. teaserType then picks which private reader consumes the
 * rest. Each reader reads a count and then that many entries into items, which holds Users or
 * ResponsePayloads, UserRecords, RoomInfos, UGCContent or calendar-form ActivityEvents depending
 * on the type.
 */
package at.meldalin.quatscha.response;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.entities.ResponsePayload;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserRecord;

import java.io.IOException;
import java.util.ArrayList;

public class HomeResponseData {

	public int teaserType;
	public String title;
	public int numOfTotal;
	public String more;
	public int color;
	public int flags;

	public ArrayList<Object> items;

	public HomeResponseData(MessageCodec in) throws IOException {
		this.teaserType = in.readInt();
		this.title = in.readUtf8String();
		this.numOfTotal = in.readInt();
		this.more = in.readUtf8String();
		this.color = in.readInt();
		this.flags = in.readInt();

		// Types not listed here, such as 7, read no list and leave items null; toString then
		// reports size 0.
		switch (this.teaserType) {
		case 0:
		case 3:
		case 4:
		case 5:
		case 11:
		case 12:
		case 13: {
			this.readUsers(in);
		}
			break;
		case 1: {
			this.readTeasers(in);
		}
			break;
		case 2:
		case 6: {
			this.readFeedEntries(in);
		}
			break;

		case 8:
		case 9:
		case 10: {
			this.readContents(in);
		}
			break;

		case 14: {
			this.readEvents(in);
		}
			break;
		}
	}

	@Override
	public String toString() {
		return "HomeResponseData: teaserType=" + teaserType
				+ ", title=" + title + ", numOfTotal=" + numOfTotal + ", more=" + more
				+ ", color=" + color + ", list size=" + (items != null ? items.size() : 0);
	}
	
	private void readUsers(MessageCodec in) throws IOException {
		int n = in.readInt();
		this.items = new ArrayList<Object>(n);

		for (int i = 0; i < n; i++) {
			// Each entry starts with a type id: 0 is a plain User, and any other value goes to
			// ResponsePayload together with that id.
			int typeId = in.readInt();
			if (typeId == 0) {
				this.items.add(new User(15144, in));
			}else{
				this.items.add(new ResponsePayload(15144, in, typeId));
			}
		}
	}

	private void readFeedEntries(MessageCodec in) throws IOException {
		int n = in.readInt();
		this.items = new ArrayList<Object>(n);

		for (int i = 0; i < n; i++) {
			RoomInfo ri = new RoomInfo();
			ri.read(in);
			this.items.add(ri);
		}
	}

	private void readTeasers(MessageCodec in) throws IOException {
		int n = in.readInt();
		this.items = new ArrayList<Object>(n);

		for (int i = 0; i < n; i++) {
			UserRecord ur = new UserRecord();
			ur.readFull(in);
			this.items.add(ur);
		}
	}

	private void readContents(MessageCodec in) throws IOException {
		int n = in.readInt();
		this.items = new ArrayList<Object>(n);

		for (int i = 0; i < n; i++) {
			UGCContent c = new UGCContent();
			c.readFrom(in);

			this.items.add(c);
		}
	}

	private void readEvents(MessageCodec in) throws IOException {
		int n = in.readInt();
		this.items = new ArrayList<Object>(n);

		for (int i = 0; i < n; i++) {
			// true selects the short calendar layout, so these events carry no organizer and an
			// empty participant list.
			ActivityEvent ae = new ActivityEvent(in, true);
			this.items.add(ae);
		}
	}
}
