/*
 * User read either from a network message or from a database row, and turned back into a row with
 * toContentValues. The column names written by toContentValues are the ones the Cursor constructor
 * reads, with sex stored as its enum ordinal.
 */
package at.meldalin.quatscha.entities;

import android.content.ContentValues;
import android.database.Cursor;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;

public class ServerUser extends User {


    private static final long serialVersionUID = -1536560079539818574L;
    public int applicationId;
    public int position;
    public int customer;

    public ServerUser(int userId, MessageCodec codec, int position) throws IOException {
        // Fields must be read in this exact order to match the message layout, and age arrives as
        // a short. customer is not part of the message and stays 0.
        nickname = codec.readUtf8Chunk();
        this.applicationId = codec.readInt();
        profileImage = codec.readInt();
        readSexInto(this, codec);
        age = codec.readShort();
        regionId = codec.readInt();
        this.position = position;
    }

    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("applicationid", applicationId);
        values.put("nickname", nickname);
        values.put("picid", profileImage);
        values.put("sex", getSex().ordinal());
        values.put("age", age);
        values.put("loc", regionId);
        values.put("pos", position);
        values.put("cust", customer);
        return values;
    }

    public ServerUser(Cursor cursor) {
        applicationId = cursor.getInt(cursor.getColumnIndexOrThrow("applicationid"));
        nickname = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
        profileImage = cursor.getInt(cursor.getColumnIndexOrThrow("picid"));
        int sex = cursor.getInt(cursor.getColumnIndexOrThrow("sex"));
        // Maps the stored ordinal back to Female or Male; any other value becomes Unknown.
        if (sex == Sex.Female.ordinal()) {
            setSex(Sex.Female);
        } else if (sex == Sex.Male.ordinal()) {
            setSex(Sex.Male);
        } else {
            setSex(Sex.Unknown);
        }
        age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
        regionId = cursor.getInt(cursor.getColumnIndexOrThrow("loc"));
        position = cursor.getInt(cursor.getColumnIndexOrThrow("pos"));
        // The only column looked up with getColumnIndex rather than getColumnIndexOrThrow.
        customer = cursor.getInt(cursor.getColumnIndex("cust"));
    }

}
