/*
 * Plain holder for a titled content list and its main item.
 */
package at.meldalin.quatscha.entities;

import java.util.ArrayList;

public class ContentBundle
{
	public String title;
	public int totalCount;
	public ArrayList<ContentObject> items;
	public ContentObject mainContent;
}
