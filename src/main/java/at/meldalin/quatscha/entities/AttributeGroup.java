/*
 * Holds a titled group of profile attributes decoded from a MessageCodec and answers counting and
 * matching questions over them for the section code. Most counters share one guard. When
 * selectedProfile is 1 and any attribute is location based, the group contributes nothing, so such
 * groups drop out of profile totals. Several accessors read only the first attribute and serve
 * groups that carry a single attribute.
 */
package at.meldalin.quatscha.entities;

import android.util.SparseArray;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.UserSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttributeGroup
{
  private String groupTitle;
  public UserProfileAttribute[] attributes;

  /**
   * Reads the title, then a count, then that many attributes from the same stream, so the wire
   * order must match exactly. A negative count is rejected before any attribute is read.
   */
  public AttributeGroup(MessageCodec codec) throws IOException
  {
    groupTitle = codec.readUtf8Chunk();
    int attributeCount = codec.readInt();
    if (attributeCount < 0)
    {
      throw new IOException("Invalid attribute count: " + attributeCount);
    }
    List<UserProfileAttribute> attributeList = new ArrayList<UserProfileAttribute>();
    for (int i = 0; i < attributeCount; i++)
    {
      attributeList.add(new UserProfileAttribute(codec));
    }
    attributes = attributeList.toArray(new UserProfileAttribute[attributeList.size()]);
  }

  /**
   * Returns 0 under the shared guard; otherwise counts the attributes that pass matchesWithFlags,
   * e.g. 3 of 5 passing gives 3.
   */
  public int countMatchingUser(User user, int selectedProfile, boolean forAttribute, boolean matchesAttribute){
  	int mCount = 0;
  	if (selectedProfile != 1 || !hasMandatory()){
  		for (UserProfileAttribute attr : attributes)
	    {
	      mCount += attr.matchesWithFlags(user,forAttribute, matchesAttribute) ? 1 : 0;
	    }
  		
  	}
  	return mCount;
  }
  
  public int countSearchFilters(int selectedProfile, boolean forAttribute, boolean matchesAttribute){
  	int mCount = 0;
  	if (selectedProfile != 1 || !hasMandatory()){
  		for (UserProfileAttribute attr : attributes)
	    {
	      mCount += attr.passesFlags(forAttribute, matchesAttribute) ? 1 : 0;
	    }
  		
  	}
  	return mCount;
  }
  
  public int sumScores(User user, int selectedProfile, boolean forAttribute, boolean matchesAttribute){
  	int scoreSum = 0;
  	if (selectedProfile != 1 || !hasMandatory()){
  		for (UserProfileAttribute attr : attributes){
  			scoreSum += attr.getMatchCount(user, forAttribute, matchesAttribute);
  		}
  	}
  	return scoreSum;
  }
  
  /**
   * Counts only attributes that both pass the flags and satisfy doesNotMatchUser, so the result
   * never exceeds countMatchingUser for the same arguments.
   */
  public int countMatchingPreference(User user, int selectedProfile, boolean forAttribute, boolean matchesAttribute)
  {
    int matchMe = 0;
    if (selectedProfile != 1 || !hasMandatory())
    {
      for (UserProfileAttribute attribute : attributes)
      {
        matchMe += attribute.matchesWithFlags(user, forAttribute, matchesAttribute) && attribute.doesNotMatchUser(user) ? 1 : 0;
      }
    }
    return matchMe;
  }

  /**
   * Search-side counterpart: never exceeds countSearchFilters, since each counted attribute must
   * also pass passesFlags.
   */
  public int countSearchMatches(UserSearch search, int selectedProfile, boolean forAttribute, boolean matchesAttribute)
  {
    int matchMe = 0;
    if (selectedProfile != 1 || !hasMandatory())
    {
      for (UserProfileAttribute pa : attributes)
      {
        matchMe += pa.passesFlags(forAttribute, matchesAttribute) && pa.doesNotMatchSearch(search) ? 1 : 0;
      }
    }
    return matchMe;
  }
  
  public String getTitle(){
  	// An empty or null group title falls back to the attribute's own title only when there is
  	// exactly one attribute; with several attributes such a title yields an empty string.
  	return groupTitle != null && groupTitle.length() > 0 || attributes.length != 1 ? ( groupTitle != null ? groupTitle : "") : attributes[0].title;
  }
  
  public boolean matchesUser(User user)
  {
  	// Derives the flags for selectedProfile 0 with no search, so the result does not depend on the
  	// current view.
  	return anyMatches(user,UserProfileAttribute.matchesForAttribute(user, 0, null), UserProfileAttribute.matchesIgnoringFlags(user, 0, null)); 
  }
  
  /**
   * False for an empty group; stops at the first matching attribute.
   */
  public boolean anyMatches(User matchUser, boolean forAttribute, boolean matchesAttribute){
  	boolean anyMatches = false;
  	for (UserProfileAttribute prfAtr : attributes)
    {
      if (prfAtr.matchesWithFlags(matchUser, forAttribute,matchesAttribute))
      {
      	anyMatches = true;
      	break;
      }
    }
    return anyMatches;
  }
  
  /**
   * Overwrites any existing value for each attribute id; attributes of any other value type are
   * left untouched.
   */
  public void putDefaults(SparseArray<Object> searchAttributes)
  {
    for (UserProfileAttribute attr : attributes)
    {
      // value types: 1, 2 = selections, 3 = int value, 4 = text
      switch (attr.valueType)
      {
        case 1:
        case 2:
          searchAttributes.put(attr.attributeId, SelectValue.forBitCount(32));
          break;
        case 3:
          searchAttributes.put(attr.attributeId, Integer.valueOf(0));
          break;
        case 4:
          searchAttributes.put(attr.attributeId, "");
          break;
      }
    }
  }

  /**
   * A single location-based attribute makes the whole group mandatory.
   */
  public boolean hasMandatory()
  {
    boolean mandatory = false;
    for (UserProfileAttribute pAtr : attributes)
    {
      if (pAtr.isLocationBased())
      {
        mandatory = true;
        break;
      }
    }
    return mandatory;
  }

	/**
	 * Under the shared guard the group counts as satisfied without checking attributes; an empty
	 * group is also satisfied.
	 */
	public boolean allSatisfied(User user, int selectedProfile)
	{

		boolean allFilled = true;
		if (selectedProfile == 1 && hasMandatory())
		{
			return allFilled;
		}
		for (UserProfileAttribute attr : attributes)
		{
			if (!attr.matchesUser(user))
			{
				allFilled = false;
				break;
			}
		}
		return allFilled;
	}
  
	/**
	 * Groups with more than one attribute report 0; a single-attribute group reports its
	 * defaultValue, which addSectionViews uses to choose the view type.
	 */
	public int getChoiceCount(){	
		return attributes.length > 1 ? 0 : attributes[0].defaultValue;
	}
	
	public boolean isSingle(){
		return attributes.length == 1;
	}
	
	/**
	 * Like getAttributeId, reads only the first attribute and expects the array to be non-empty.
	 */
	public int getValueFor(int valIdx){
		return attributes[0].getCountAt(valIdx);
	}
	
	public int getAttributeId(){
		return attributes[0].attributeId;
	}
	
	 public final List<UserProfileAttribute> getAttributeList(){
		 // Returns a fresh list, so callers can change it without touching the attributes array.
		 ArrayList<UserProfileAttribute> attrList = new ArrayList<UserProfileAttribute>();
		 Collections.addAll(attrList, attributes);
	 	return attrList;
	 }
  
}
