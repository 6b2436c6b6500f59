/*
 * Plain status holder; isModerator and isAdmin test bits 0x80 and 0x100 of statusFlags.
 */
package at.meldalin.quatscha.entities;

public class UserStatus
{
	public String nickname;
	public boolean hidden;
	public int statusFlags;
	public long lastSeen;
	public boolean muted;
	public boolean banned;
	public String avatarUrl;
	public boolean verified;
	public boolean premium;


	public boolean isModerator()
	{
		return (statusFlags & 0x80) != 0;
	}

	public boolean isAdmin()
	{
		return (statusFlags & 0x100) != 0 || banned;
	}


}
