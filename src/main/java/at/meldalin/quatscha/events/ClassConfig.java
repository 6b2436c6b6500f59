/*
 * Pairs a class with an optional ProfileSection; the one-argument constructor leaves config null.
 */
package at.meldalin.quatscha.events;

import at.meldalin.quatscha.entities.ProfileSection;

public class ClassConfig
{
	public Class<?> type;
	public ProfileSection config;
	
	
	public ClassConfig(Class<?> type)
	{
		this.type = type;
	}
	
	
	public ClassConfig(Class<?> type, ProfileSection config)
	{
		this.type = type;
		this.config = config;
	}
}
