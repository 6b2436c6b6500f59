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
	 * The single-bit fields copy when flags has their bit. The hex masks copy only when flags holds
	 * the whole mask, as the senders pass them: 22 (0x16) hidden, 50 (0x32) watched, 100 (0x64)
	 * pinned and 296 (0x128) the participant status.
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

		if ((flags & 0x16) == 0x16)
		{
			user.setHidden(this.user.isHidden());
		}
		
		if ((flags & 0x32) == 0x32)
		{
			user.setWatched(this.user.isWatched());
		}
		
		if ((flags & 0x64) == 0x64)
		{
			user.setPinned(this.user.isPinned());
		}
		
		// status2 is copied only from an ActivityEventParticipant source; the target is cast
		// unchecked, so it must be one too or a ClassCastException follows.
		if ((flags & 0x128) == 0x128 && this.user instanceof ActivityEventParticipant)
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
	 * Any overlap with the participant mask counts here; applyTo copies status2 only for the whole
	 * mask.
	 */
	public boolean hasParticipantFlag()
	{
		return (flags & 0x128) > 0;
	}
}
