/*
 * Holds an enabled flag; constructing one with true also clears ActivityEventCache.
 */
package at.meldalin.quatscha.events;

import at.meldalin.quatscha.common.ActivityEventCache;

public class ToggleHolder
{
	public boolean enabled;
	
	
	public ToggleHolder(boolean enabled)
	{
		this.enabled = enabled;

		if (enabled)
		{
			ActivityEventCache.clearCache();
		}
	}
}
