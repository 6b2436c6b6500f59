/*
 * Decodes one profile section, a flag word, title and its attribute groups, and sums the group
 * counters into section totals and percentages. The flag word drives the section type queries and
 * the lookup key. Each percentage divides a group-level subset count by its matching total, so
 * results stay within 0 to 100.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.UserSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileSection
{
	public int flags;
	public String title;
	public AttributeGroup[] groups;

	/**
	 * Reads flags, title and group count in that order, then decodes each group from the same
	 * codec.
	 */
	public ProfileSection(MessageCodec codec) throws IOException
	{
		flags = codec.readInt();
		title = codec.readUtf8Chunk();
		int groupCount = codec.readInt();
		if (groupCount < 0)
		{
			throw new IOException("Invalid group count: " + groupCount);
		}
		List<AttributeGroup> groupList = new ArrayList<AttributeGroup>();
		for (int i = 0; i < groupCount; i++)
		{
			groupList.add(new AttributeGroup(codec));
		}
		groups = groupList.toArray(new AttributeGroup[groupList.size()]);
	}

	public boolean isPercentFill()
	{
		return (flags & 1) > 0;
	}

	public boolean isErotictype()
	{
		return (flags & 2) > 0;
	}

	public boolean isMood()
	{
		return (flags & 0x40) > 0;
	}

	public boolean isStatistics()
	{
		return (flags & 0x20) > 0;
	}

	public boolean isAboutMe()
	{
		return (flags & 0x100) > 0;
	}

	public boolean isAppearance()
	{
		return (flags & 0x80) > 0;
	}

	public boolean isInterests()
	{
		return (flags & 0x10) > 0;
	}

	/**
	 * True when any bit of the mask is set, not all of them: flags 0x12 with mask 0x30 gives true.
	 */
	public boolean hasFlags(int flag)
	{
		return (flags & flag) > 0;
	}

	/**
	 * Combines title and flags, e.g. "Interests_16"; findSection compares names against this key.
	 */
	public String getKey()
	{
		return title + "_" + flags;
	}

	public int countMatched(User user, int selectedProfile, boolean forAttribute, boolean matchesAttribute)
	{
		int matches = 0;
		for (AttributeGroup grp : groups)
		{
			matches += grp.sumScores(user, selectedProfile, forAttribute, matchesAttribute);
		}
		return matches;
	}

	/**
	 * Scales matching attributes against visible ones and truncates: 3 of 8 gives 37.5, returned
	 * as 37. With no visible attributes the matching count is also 0, and 0 times infinity is NaN,
	 * which the int cast turns into 0.
	 */
	public int percentFilled(User user, int selectedProfile, boolean forAttribute, boolean matchesAttribute)
	{
		double scale = 100d
				/ countVisible(user, selectedProfile, forAttribute, matchesAttribute);
		return (int) (countMatching(user, selectedProfile, forAttribute, matchesAttribute) * scale);
	}

	public int countVisible(User user, int selectedProfile, boolean forAttribute, boolean matchAttribute)
	{
		int vis = 0;
		for (AttributeGroup grp : groups)
		{
			vis += grp.countMatchingUser(user, selectedProfile, forAttribute, matchAttribute);
		}
		return vis;
	}

	public int countMatching(User user, int selectedProfile, boolean forAttribute, boolean matchesAttribute)
	{
		int cntMatch = 0;
		for (AttributeGroup grp : groups)
		{
			cntMatch += grp.countMatchingPreference(user, selectedProfile, forAttribute, matchesAttribute);
		}
		return cntMatch;
	}

	/**
	 * Same scaling over search filters; an empty filter set likewise yields 0.
	 */
	public int percentSearchMatch(UserSearch search, int selectedProfile, boolean forAttribute, boolean matchesAttribute)
	{
		double scale = 100d
				/ countSearchable(selectedProfile, forAttribute, matchesAttribute);
		return (int) (countSearchMatches(search, selectedProfile, forAttribute, matchesAttribute) * scale);
	}

	public int countSearchable(int selectedProfile, boolean forAttribute, boolean matchAttribute)
	{
		int sCount = 0;
		for (AttributeGroup grp : groups)
		{
			sCount += grp.countSearchFilters(selectedProfile, forAttribute, matchAttribute);
		}
		return sCount;
	}

	public int countSearchMatches(UserSearch search, int selectedProfile, boolean forAttribute, boolean matchesAttribute)
	{
		int sCount = 0;
		for (AttributeGroup grp : groups)
		{
			sCount += grp.countSearchMatches(search, selectedProfile, forAttribute, matchesAttribute);
		}
		return sCount;
	}

	/**
	 * False when there are no groups; stops at the first group that matches.
	 */
	public boolean matchesUser(User user)
	{
		boolean matches = false;
		for (AttributeGroup grp : groups)
		{
			matches = grp.matchesUser(user);
			if (matches)
			{
				break;
			}
		}
		return matches;
	}

	/**
	 * True when there are no groups; stops at the first unsatisfied group.
	 */
	public boolean matchesAll(User user, int selectedProfile)
	{
		boolean matches = true;
		for (AttributeGroup grp : groups)
		{
			matches = grp.allSatisfied(user, selectedProfile);
			if (!matches)
			{
				break;
			}
		}
		return matches;
	}

	/**
	 * Flattens attributes in group order into a new list.
	 */
	public final List<UserProfileAttribute> getAttributes()
	{
		List<UserProfileAttribute> attrList = new ArrayList<UserProfileAttribute>();
		for (AttributeGroup grp : groups)
		{
			attrList.addAll(grp.getAttributeList());
		}
		return attrList;
	}
}
