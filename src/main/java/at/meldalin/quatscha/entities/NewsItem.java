/*
 * A news entry whose metadata is loaded from a database Cursor by column position, with
 * type-specific parameters read from a MessageCodec stream in readFrom. readFrom chooses the
 * stream layout by newsType, and for type 9 also by protocol, so both must be set before it is
 * called. Most layouts are flattened into rawString as &-joined name=value pairs with URL-encoded
 * text. parseParams later splits these into the params map. A few types store a single value in
 * extras under a fixed integer key; loadFromCursor fills the same keys from columns. Equality and
 * hashing use only newsId and timestamp.
 */
package at.meldalin.quatscha.entities;

import android.database.Cursor;
import android.util.SparseArray;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.UGCContentType;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class NewsItem {
	public int newsId;
	public int flags;
	public long timestamp;
	public String title;
	public String message;
	public int contentImageId = 0;
	public int contentType;
	public int protocol;
	public int newsType;
	/**
	 * Text values are URL-encoded before being appended, so any & or = inside a nickname or
	 * message does not break the splitting in parseParams.
	 */
	public String rawString;
	
	/**
	 * Holds integer keys 1 to 5, filled by readFrom and loadFromCursor; 8 is only the initial
	 * capacity.
	 */
	public SparseArray<Object> extras = new SparseArray<Object>(8);	

	public HashMap<String, Object> params;
	
	@Override
	public String toString () {
		return "NEWS: id=" + newsId + ", title=" + title + ", message=" + message + ", " 
													+ "contentImageID=" + contentImageId + ", rawString=" + rawString;
	}
	
	public void readFrom(MessageCodec mc) throws IOException{
		// The leading count drives the loops for type 1 and unknown types, and is echoed as cnt
		// for types 6, 7 and 8; the other types read fixed layouts or their own counts.
		int paramCount = mc.readInt();
		
		switch(newsType){
			// Reads paramCount groups of four ints and one string. With paramCount 1 this yields
			// cnt=1&type0=..&contentid0=..&status0=..&hori0=..&msg0=.. .
			case 1:
				StringBuffer sb = new StringBuffer();
				sb.append("cnt=").append(paramCount);
					
				for (int i = 0; i < paramCount; i++){
					sb.append("&type").append(i).append("=").append(mc.readInt());
					sb.append("&contentid").append(i).append("=").append(mc.readInt());
					sb.append("&status").append(i).append("=").append(mc.readInt());
					sb.append("&hori").append(i).append("=").append(mc.readInt());
					sb.append("&msg").append(i).append("=").append(URLEncoder.encode(mc.readUtf8Chunk(), "UTF-8"));
				}
					
				rawString = sb.toString();
				break;
					
			case 2:
				// not used
				mc.readInt();
				extras.put(2, mc.readInt());
				break;
					
			case 3:
				// not used
				mc.readInt();
				extras.put(3, mc.readUtf8String());
				break;
					
			case 4:
				// not used
				mc.readInt();
				extras.put(4, mc.readInt());
				break;
					
			// Reads a total and then its own entry count, not paramCount; each entry holds uid,
			// nick, profImg, msg and a long time.
			case 5:
				StringBuffer sb1 = new StringBuffer();
				sb1.append("total=").append(mc.readInt());
					
				int cnt5a = mc.readInt();
				sb1.append("&cnt=").append(cnt5a);
					
				for (int i = 0; i < cnt5a; i++){
					sb1.append("&uid").append(i).append("=").append(mc.readInt());
					sb1.append("&nick").append(i).append("=").append(URLEncoder.encode(mc.readUtf8Chunk(), "UTF-8"));
					sb1.append("&profImg").append(i).append("=").append(mc.readInt());
					sb1.append("&msg").append(i).append("=").append(URLEncoder.encode(mc.readUtf8Chunk(), "UTF-8"));
					sb1.append("&time").append(i).append("=").append(mc.readLong());
				}
					
				rawString = sb1.toString();
				break;
						
			case 6:
				StringBuffer sb2 = new StringBuffer();
					
				// not used
				mc.readInt();
				// cnt comes from paramCount, not from the stream; only the status int is read
				// after the discarded one.
				sb2.append("cnt=").append(paramCount);
					
				sb2.append("&status").append("=").append(mc.readInt());
				rawString = sb2.toString();
					
				break;
					
			case 7:
				StringBuffer sb3 = new StringBuffer();
				// not used
				mc.readInt();
				sb3.append("cnt=").append(paramCount);
					
				sb3.append("&button").append("=").append(URLEncoder.encode(mc.readUtf8Chunk(), "UTF-8"));
				rawString = sb3.toString();
					
				break;
					
			case 8:
				StringBuffer sb4 = new StringBuffer();
				sb4.append("cnt=").append(paramCount);
					
				// From this type on, each value is preceded by an int that is read and dropped.
				mc.readInt();
				sb4.append("&uid").append("=").append(mc.readInt());
				mc.readInt();
				sb4.append("&profImg").append("=").append(mc.readInt());
				mc.readInt();
				sb4.append("&sex").append("=").append(mc.readInt());
				mc.readInt();
				sb4.append("&nick").append("=").append(URLEncoder.encode(mc.readUtf8Chunk(), "UTF-8"));
				mc.readInt();
				sb4.append("&flags").append("=").append(mc.readInt());
					
				rawString = sb4.toString();
				break;
					
			case 9:
				StringBuffer sb5 = new StringBuffer();
					
				mc.readInt();
				sb5.append("total=").append(mc.readInt());
					
				mc.readInt();
				int cnt9a = mc.readInt();
				sb5.append("&cnt=").append(cnt9a);
					
				for (int i = 0; i < cnt9a; i++){
						
					mc.readInt();
					sb5.append("&uid").append(i).append("=").append(mc.readInt());
						
					mc.readInt();
					sb5.append("&profImg").append(i).append("=").append(mc.readInt());
						
					mc.readInt();
					sb5.append("&sex").append(i).append("=").append(mc.readInt());
						
					mc.readInt();
					sb5.append("&nick").append(i).append("=").append(URLEncoder.encode(mc.readUtf8Chunk(), "UTF-8"));
						
					mc.readInt();
					sb5.append("&flags").append(i).append("=").append(mc.readInt());
						
					// Age and location are only present when protocol is 20; any other protocol
					// reads five values per entry instead of seven.
					if (protocol == 20){
						mc.readInt();
						sb5.append("&age").append(i).append("=").append(mc.readInt());
							
						mc.readInt();
						sb5.append("&loc").append(i).append("=").append(mc.readInt());
					}
				}
					
				rawString = sb5.toString();
				break;
					
			case 10:
				StringBuffer sb6 = new StringBuffer();
					
				// not used
				mc.readInt();
				sb6.append("albumid=").append(mc.readInt());
					
				mc.readInt();
				sb6.append("&albumname=").append(URLEncoder.encode(mc.readUtf8Chunk(), "UTF-8"));
					
				mc.readInt();
				sb6.append("&uid=").append(mc.readInt());
					
				mc.readInt();
				sb6.append("&profImg=").append(mc.readInt());
					
				mc.readInt();
				sb6.append("&sex=").append(mc.readInt());
					
				mc.readInt();
				sb6.append("&nick=").append(URLEncoder.encode(mc.readUtf8Chunk(), "UTF-8"));
					
				mc.readInt();
				sb6.append("&flags=").append(mc.readInt());
					
				mc.readInt();
				// The loop count comes from the stream, after the fixed album and user fields.
				int cnt10a = mc.readInt();
				sb6.append("&cnt=").append(cnt10a);
					
				for (int i = 0; i < cnt10a; i++){
					mc.readInt();
					sb6.append("&contentid").append(i).append("=").append(mc.readInt());
						
					mc.readInt();
					sb6.append("&contenttype").append(i).append("=").append(mc.readInt());
						
					mc.readInt();
					sb6.append("&contentrotate").append(i).append("=").append(mc.readInt());
					
					mc.readInt();
					sb6.append("&contentlandscape").append(i).append("=").append(mc.readInt());
						
					mc.readInt();
					sb6.append("&contentagerating").append(i).append("=").append(mc.readInt());
				}
					
				rawString = sb6.toString();
				break;
					
				case 11:
					// not used
					mc.readInt();
					// Type 11 stores its string under extras key 5, the same key loadFromCursor
					// fills from column 15.
					extras.put(5, mc.readUtf8String());
					break;
					
				case 12:
					StringBuffer sb7 = new StringBuffer();
					
					// not used
					mc.readInt();
					sb7.append("eventId=").append(mc.readInt());
					
					mc.readInt();
					sb7.append("&catId=").append(mc.readInt());
					
					mc.readInt();
					sb7.append("&uid=").append(mc.readInt());
					
					mc.readInt();
					sb7.append("&profImg=").append(mc.readInt());
					
					mc.readInt();
					sb7.append("&sex=").append(mc.readInt());
					
					mc.readInt();
					sb7.append("&nick=").append(URLEncoder.encode(mc.readUtf8Chunk(), "UTF-8"));
					
					mc.readInt();
					sb7.append("&flags=").append(mc.readInt());
					
					rawString = sb7.toString();
					break;
				// Unknown types are skipped parameter by parameter: id 1 skips an int, id 2 a
				// Latin-1 chunk and id 3 a long, while any other id consumes only the id itself.
				default:
					// skip unknown parameters by their type id
					for (int i = 0; i < paramCount; i++){
						int id = mc.readInt();
						switch (id){
						case 1:
							mc.readInt(); 
							break;
						case 2:
							mc.readLatin1Chunk();
							break;
						case 3:
							mc.readLong();
							break;
						}
					}
			}
	}

	public boolean isVisible(){
		// Bit 0 set means hidden; for example, flags 3 gives 3 & 1 = 1, so the item is not
		// visible.
		return ((this.flags & 1) == 0);
	}
	
	public UGCContentType getContentType() {
		// Only codes 1 to 4 are mapped; 0 and any other value return null, so callers must handle
		// null.
		switch (contentType) {
		case 1:
			return UGCContentType.LiveImage;
		case 2:
			return UGCContentType.LiveVideo;
		case 3:
			return UGCContentType.ProfileImage;
		case 4:
			return UGCContentType.ProfileVideo;
		default:
			return null;
		}
	}
	
	/**
	 * 
	 * Lade alle News-Eigenschaften aus einem Datenbank-Cursor
	 * 
	 * @param c Cursor
	 */
	public void loadFromCursor(Cursor c) {
		// Reads columns 3 to 17 by fixed position, so the query's column order must match exactly;
		// columns 0 to 2 are not read.
		newsId = c.getInt(3);
		flags = c.getInt(4);
		timestamp = c.getLong(5);
		protocol = c.getInt(6);
		title = c.getString(7);
		message = c.getString(8);
		contentType = c.getInt(9);
		contentImageId = c.getInt(10);
		newsType = c.getInt(11);
		// These keys mirror readFrom's: key 2 holds an int, keys 3 and 5 hold strings, key 4 holds
		// an int; key 1 is filled only here.
		extras.put(1, c.getInt(12));
		extras.put(2, c.getInt(13));
		extras.put(3, c.getString(14));
		extras.put(5, c.getString(15));
		extras.put(4, c.getInt(16));
		rawString = c.getString(17);
		
		// When rawString is empty, params is left untouched, which is null on a fresh object.
		if (rawString != null && rawString.length() > 0) {
			parseParams();
		}
	}
	
	public void parseParams() {
		// Builds a new map on each call, so earlier entries are dropped.
		params = new HashMap<String, Object>();
		
		if (rawString != null && rawString.length() > 0) {
			
			// aufspalten in name=wert Paare
			String[] kvPairs = rawString.split("&");
			for (int i = 0; i < kvPairs.length; i++) {
				
				// aufspalten in name und wert
				String[] kv = kvPairs[i].split("=");
				
				// validity check
				if (kv.length != 2 || kv[0].length() == 0 || kv[1].length() == 0) {
					AppLog.info("NEWS Error: malformated parameterlist for news id " + newsId + ": parameter " + (i +1) + " malformated " + rawString);
				} else {
					
					// decode UTF8 Wert
					try {
						// If decoding fails, for example on a bad % sequence, the raw encoded
						// value is kept and still stored.
						kv[1] = URLDecoder.decode(kv[1], "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
						AppLog.info("NEWS Error: Can't decode parameter " + kv[1]);
					}
					
					// put into HashMap
					params.put(kv[0], kv[1]);
				}
			}
			
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + newsId;
		// Folds the 64-bit timestamp into an int by XOR-ing its high and low halves, which keeps
		// it consistent with equals.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NewsItem other = (NewsItem) obj;
		// Title, message, flags and params are ignored, so two items with the same id and
		// timestamp are equal.
		if (newsId != other.newsId)
			return false;
		if (timestamp != other.timestamp)
			return false;
		
		return true;
	}
}
