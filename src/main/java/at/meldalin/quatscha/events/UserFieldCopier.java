package at.meldalin.quatscha.events;

import at.meldalin.quatscha.entities.ActivityEventParticipant;
import at.meldalin.quatscha.entities.User;

/**
 * Copies selected fields from a stored source User onto another User, picked by bits in flags.
 */
public class UserFieldCopier
{
	private User user;
	private int flags;
	
	
	/**
	 * The source user is kept by reference, so changes made to it before applyTo are what get
	 * copied.
	 */
	public UserFieldCopier(int flags, User user)
	{
		this.user = user;
		this.flags = flags;
	}
	
	
	/**
	 * Each test copies a field when flags shares any bit with its mask, and masks overlap: flags 2
	 * copies marked, hidden (0x16 = 22 includes 2) and watched (0x32 = 50 includes 2).
	 */
	public void applyTo(User user)
	{		
		if ((flags & 1) > 0)
		{
			user.setNickname(this.user.getNickname());
		}
		
		if ((flags & 2) > 0)
		{
			user.setMarked(this.user.isMarked());
		}
		
		if ((flags & 4) > 0)
		{
			user.setIgnored(this.user.isIgnored());
		}

		if ((flags & 8) > 0)
		{
			user.setFlirter(this.user.isFlirter());
		}

		if ((flags & 0x16) > 0)
		{
			user.setHidden(this.user.isHidden());
		}
		
		if ((flags & 0x32) > 0)
		{
			user.setWatched(this.user.isWatched());
		}
		
		if ((flags & 0x64) > 0)
		{
			user.setPinned(this.user.isPinned());
		}
		
		// status2 is copied only from an ActivityEventParticipant source; the target is cast
		// unchecked, so it must be one too or a ClassCastException follows.
		if ((flags & 0x128) > 0 && this.user instanceof ActivityEventParticipant)
		{
			((ActivityEventParticipant) user).status2 = ((ActivityEventParticipant) this.user).status2;
		}
	}
	
	
	public int getUserFlags()
	{
		return this.user.getUserId();
	}
	
	
	/**
	 * True when flags overlaps the watched mask or the pinned mask.
	 */
	public boolean hasExtraFields()
	{
		return (flags & 0x32) > 0 || (flags & 0x64) > 0;
	}
	
	
	/**
	 * Same mask test that gates the status2 copy in applyTo.
	 */
	public boolean hasParticipantFlag()
	{
		return (flags & 0x128) > 0;
	}
}
