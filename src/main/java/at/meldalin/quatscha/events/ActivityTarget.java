/*
 * Pairs an activity class with an optional Bundle; the one-argument constructor leaves args null.
 */
package at.meldalin.quatscha.events;

import android.os.Bundle;

public class ActivityTarget
{
	public Class targetClass;
	public Bundle args;
	
	
	public ActivityTarget(Class c)
	{
		this.targetClass = c;
	}
	
	
	public ActivityTarget(Class c, Bundle args)
	{
		this.targetClass = c;
		this.args = args;
	}
}
