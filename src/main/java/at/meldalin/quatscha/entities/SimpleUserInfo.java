/*
 * Short profile entry decoded in the order name, status, age, level, sex code; RoomInfo.read fills
 * its profiles list with these.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;

public class SimpleUserInfo
{
	public String name;
	public String status;
	public int age;
	public int level;
	public User.Sex sex;
	
	public void read(MessageCodec reader) throws IOException
	{
		name = reader.readUtf8Chunk();
		status = reader.readUtf8String();
		age = reader.readInt();
		level = reader.readInt();
		sex = User.sexFromCode(reader.readInt());
	}
}
