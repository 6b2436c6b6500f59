/*
 * Keeps the loaded profile sections in a static field and builds Android views for them.
 * setSections must run before the lookups, which return null while nothing is loaded.
 * addSectionViews decides per section whether to show a title, an empty-profile hint with an edit
 * or message action, or one view per attribute group chosen by its choice count. Value-select
 * views are tagged with their group so countChangedValues and setSelectValues can compare and
 * reset them later. readSearchValues decodes stored filters into a SparseArray keyed by attribute
 * id, and resetUnmatched restores defaults for groups that do not apply.
 */
package at.meldalin.quatscha.entities;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.EmptyProfileView;
import at.meldalin.quatscha.views.IntRangeSearchView;
import at.meldalin.quatscha.views.MultiChoiceView;
import at.meldalin.quatscha.views.ProfileIconAttributeView;
import at.meldalin.quatscha.views.ProfileInfoAttributeView;
import at.meldalin.quatscha.views.ProfileInfoTitleView;
import at.meldalin.quatscha.views.SelectAttributeView;
import at.meldalin.quatscha.views.ValueSelectView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileSections
{

	/**
	 * Shared by all static methods; null until setSections is called.
	 */
	private static ProfileSection[] sections = null;

	public static void setSections(ProfileSection[] sections)
	{
		ProfileSections.sections = sections;
		// Search caches may hold data derived from the previous sections, so they are dropped
		// whenever the sections are replaced.
		UserSearch.clearCaches();
	}

	/**
	 * Returns null rather than an empty list when no sections are loaded, so callers must check.
	 */
	public static List<UserProfileAttribute> getAttributesFor(int flags)
	{
		if (sections == null)
		{
			return null;
		}
		List<UserProfileAttribute> result = new ArrayList<UserProfileAttribute>();
		List<ProfileSection> flaggedSections = getSectionsFor(flags);
		if (flaggedSections != null)
		{
			for (ProfileSection section : flaggedSections)
			{
				result.addAll(section.getAttributes());
			}
		}
		return result;
	}

	public static ProfileSection[] getSections()
	{
		return sections;
	}

	/**
	 * A section is included when it shares any bit with flags.
	 */
	public static List<ProfileSection> getSectionsFor(int flags)
	{
		if (sections == null)
		{
			return null;
		}
		List<ProfileSection> result = new ArrayList<ProfileSection>();
		for (ProfileSection section : sections)
		{
			if (section.hasFlags(flags))
			{
				result.add(section);
			}
		}
		return result;
	}

	/**
	 * True as soon as any attribute in any group has a category.
	 */
	public static boolean hasActiveAttribute(ProfileSection section)
	{
		for (AttributeGroup group : section.groups)
		{
			for (UserProfileAttribute attribute : group.attributes)
			{
				if (attribute.hasCategory())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches against getKey, so groupName must have the form title_flags.
	 */
	public static ProfileSection findSection(String groupName)
	{
		if (groupName == null || sections == null)
		{
			return null;
		}
		for (ProfileSection pGrp : sections)
		{
			if (pGrp.getKey().equals(groupName))
			{
				return pGrp;
			}
		}
		return null;
	}

	public static SparseArray<Object> readSearchValues(MessageCodec codec) throws IOException
	{
		// The session's attribute count serves only as initial capacity.
		SparseArray<Object> sa = new SparseArray<Object>(SessionManager.getInstance().getAttributeCount());
		// integer values
		int numVals = codec.readInt();
		for (int i = 0; i < numVals; i++)
		{
			// Java evaluates arguments left to right, so the attribute id is read before its
			// value; a later duplicate id replaces the earlier entry.
			sa.put(codec.readInt(), codec.readInt());
		}
		// select values
		numVals = codec.readInt();
		for (int i = 0; i < numVals; i++)
		{
			int attributeId = codec.readInt();
			int numWords = codec.readInt();
			// Bounding the word count keeps words.size() * 32 from overflowing when the bit count
			// is computed.
			if (numWords < 0 || numWords > Integer.MAX_VALUE / 32)
			{
				throw new IOException("Invalid word count: " + numWords);
			}
			List<Integer> words = new ArrayList<Integer>();
			for (int w = 0; w < numWords; w++)
			{
				words.add(Integer.valueOf(codec.readInt()));
			}
			// Each word holds 32 bits, so two words give a 64-bit value filled word by word.
			SelectValue sv = SelectValue.forBitCount(words.size() * 32);
			for (int w = 0; w < words.size(); w++)
			{
				sv.setWord(w, words.get(w).intValue());
			}
			sa.put(attributeId, sv);
		}
		// text values
		numVals = codec.readInt();
		for (int i = 0; i < numVals; i++)
		{
			sa.put(codec.readInt(), codec.readUtf8String());
		}
		return sa;
	}

	// selectedProfile: 1 = profile view, 3 = search profile
	public static void addSectionViews(final Activity context, final android.support.v4.app.FragmentManager fragmentManager, LinearLayout root, ProfileSection section,
			final User showUser, int selectedProfile, UserSearch search, int filterValue, boolean forPinMyProfile, boolean oneOption, boolean showCount)
	{
		// Without a session user there is nothing to compare against, so no views are added.
		final User myUser = SessionManager.getInstance().getUser();
		if (myUser == null)
		{
			return;
		}
		// Sections with no group matching the shown user add no views at all, not even a title.
		if (!section.matchesUser(showUser))
		{
			return;
		}

		// Both flags are computed once and passed to every count and view below, so all of them
		// judge attributes the same way.
		boolean forAttribute = UserProfileAttribute.matchesForAttribute(showUser, selectedProfile, search);
		boolean matchesAttribute = UserProfileAttribute.matchesIgnoringFlags(showUser, selectedProfile, search);

		// Pinned own-profile views and untitled sections get no title view.
		if (!forPinMyProfile && section.title != null && section.title.length() > 0)
		{
			ProfileInfoTitleView titleView = new ProfileInfoTitleView(context);
			if (selectedProfile == 3)
			{
				String leftTitle = section.isErotictype() ? section.title.toUpperCase() : section.title;
				String rightTitle = section.isErotictype() ? context.getString(R.string.searchprofile_erotictitle) : context.getString(R.string.searchprofile_title);
				titleView.setTitleAndSubtitle(leftTitle, rightTitle);
			}
			else
			{
				String postfix = "";

				// Percent-fill sections show a percentage; others append the match count, e.g. "
				// (5)", only when it is above 0.
				if (showCount)
				{
					if (section.isPercentFill())
					{
						String fillText = String.format(context.getResources().getString(R.string.profile_fillpercent),
								Integer.valueOf(section.percentFilled(showUser, selectedProfile, forAttribute, matchesAttribute)));
						titleView.setTitleInfo(fillText);
					}
					else
					{
						int valCount = section.countMatched(showUser, selectedProfile, forAttribute, matchesAttribute);
						if (valCount > 0)
						{
							postfix = " (" + valCount + ")";
						}
					}
				}
				String newTitle = section.title + postfix;
				if (section.isErotictype())
				{
					newTitle = newTitle.toUpperCase();
				}
				titleView.setTitle(newTitle);
			}

			root.addView(titleView);
		}

		// show fill empty infoview when there are no values for the whole section
		boolean sectionMatchesMe = section.matchesAll(showUser, selectedProfile);
		boolean showFillView = false;
		// For percent-fill sections the hint depends on the viewer's own fill level: 49 percent
		// shows it, 50 does not.
		if (section.isPercentFill())
		{
			int fillPercent = section.percentFilled(myUser, selectedProfile, forAttribute, matchesAttribute);
			showFillView = fillPercent < 50;
		}
		else
		{
			showFillView = section.matchesAll(myUser, selectedProfile);
		}

		// When AppConfig reports permission 1 denied, the set-now hint is suppressed on other
		// users' profiles.
		if (AppConfig.isPermissionDenied(1) && myUser.getUserId() != showUser.getUserId())
		{
			showFillView = false;
		}

		// Only the profile view shows the empty hint, and it replaces the attribute views for this
		// section.
		if (selectedProfile == 1 && (showFillView || sectionMatchesMe))
		{
			// These codes reuse the section flag bits of the matching type; the whole-profile code
			// is the fallback for sections with none of them.
			final int AFTER_ACTION_EDIT_WHOLE_PROFILE = 1;
			final int AFTER_ACTION_EDIT_EROTICTYPE = 2;
			final int AFTER_ACTION_EDIT_INTERESTS = 16;
			final int AFTER_ACTION_EDIT_STATISTICS = 32;
			final int AFTER_ACTION_EDIT_MOOD = 64;
			final int AFTER_ACTION_EDIT_APPEARENCE = 128;
			final int AFTER_ACTION_EDIT_ABOUTME = 256;
			int tmpActionMsg = 0;
			String hintEmpty;
			String hintButton;
			// Hint texts depend on whether the viewer can set values now or can only ask the shown
			// user, and the ask texts on the shown user's sex.
			if (section.isInterests())
			{
				if (showFillView)
				{
					if (myUser.getUserId() == showUser.getUserId())
					{
						hintEmpty = context.getString(R.string.editprofile_search_infotext_interests);
					}
					else
					{
						hintEmpty = context.getString(R.string.commoninterests_zero_meempty);
					}
					hintButton = context.getString(R.string.commoninterests_zero_setnow);
				}
				else
				{
					hintEmpty = context.getString(R.string.commoninterests_zero_otherempty, showUser.getNickname());
					if (showUser.getSex() == User.Sex.Female)
					{
						hintButton = context.getString(R.string.commoninterests_zero_ask_female);
					}
					else
					{
						hintButton = context.getString(R.string.commoninterests_zero_ask_male);
					}
				}
				tmpActionMsg = AFTER_ACTION_EDIT_INTERESTS;
			}
			else if (section.isMood())
			{
				if (showFillView)
				{
					if (myUser.getUserId() == showUser.getUserId())
					{
						hintEmpty = context.getString(R.string.profileempty_moodof_me);
					}
					else
					{
						hintEmpty = context.getString(R.string.profileempty_moodof_me_hidden);
					}
					hintButton = context.getString(R.string.commoninterests_zero_setnow);
				}
				else
				{
					if (showUser.getSex() == User.Sex.Female)
					{
						hintEmpty = context.getString(R.string.profileempty_moodof_other_female, showUser.getNickname());
						hintButton = context.getString(R.string.profileempty_moodof_ask_female);
					}
					else
					{
						hintEmpty = context.getString(R.string.profileempty_moodof_other_male, showUser.getNickname());
						hintButton = context.getString(R.string.profileempty_moodof_ask_male);
					}
				}
				tmpActionMsg = AFTER_ACTION_EDIT_MOOD;
			}
			else if (section.isErotictype())
			{
				if (showFillView)
				{
					if (myUser.getUserId() == showUser.getUserId())
					{
						hintEmpty = context.getString(R.string.profileempty_erotictype_me);
					}
					else
					{
						hintEmpty = context.getString(R.string.profileempty_erotictype_me_hidden);
					}
					hintButton = context.getString(R.string.commoninterests_zero_setnow);
				}
				else
				{
					if (showUser.getSex() == User.Sex.Female)
					{
						hintEmpty = context.getString(R.string.profileempty_erotictype_other_female, showUser.getNickname());
						hintButton = context.getString(R.string.profileempty_erotictype_ask_female);
					}
					else
					{
						hintEmpty = context.getString(R.string.profileempty_erotictype_other_male, showUser.getNickname());
						hintButton = context.getString(R.string.profileempty_erotictype_ask_male);
					}
				}
				tmpActionMsg = AFTER_ACTION_EDIT_EROTICTYPE;
			}
			else
			{
				if (showFillView)
				{
					if (myUser.getUserId() == showUser.getUserId())
					{
						hintEmpty = context.getString(R.string.profileempty_me);
					}
					else
					{
						hintEmpty = context.getString(R.string.profileempty_me_hidden);
					}
					hintButton = context.getString(R.string.commoninterests_zero_setnow);
				}
				else
				{
					if (showUser.getSex() == User.Sex.Female)
					{
						hintEmpty = context.getString(R.string.profileempty_other_female, showUser.getNickname());
					}
					else
					{
						hintEmpty = context.getString(R.string.profileempty_other_male, showUser.getNickname());
					}

					hintButton = context.getString(R.string.commoninterests_zero_ask);
				}
				// Generic sections take their edit target from the first matching flag in this
				// order.
				if (section.isAboutMe())
				{
					tmpActionMsg = AFTER_ACTION_EDIT_ABOUTME;
				}
				else if (section.isAppearance())
				{
					tmpActionMsg = AFTER_ACTION_EDIT_APPEARENCE;
				}
				else if (section.isStatistics())
				{
					tmpActionMsg = AFTER_ACTION_EDIT_STATISTICS;
				}
				else
				{
					tmpActionMsg = AFTER_ACTION_EDIT_WHOLE_PROFILE;
				}
			}
			// The anonymous listener can only capture final locals, so the chosen code and mode
			// are copied.
			final int actionMsg = tmpActionMsg;
			final boolean showSetNow = showFillView;
			root.addView(new EmptyProfileView(context, hintEmpty, hintButton, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// In set-now mode this opens the matching edit subpage; otherwise it opens a
					// prefilled private message to the shown user, and either choice is tracked.
					switch (actionMsg)
					{
							case AFTER_ACTION_EDIT_WHOLE_PROFILE:
								if (showSetNow)
								{
									UIUtils.openEditProfileSubpage(context, 4);
									QuatschaApp.trackEvent("profile", "setinfo", "", 0L);
								}
								else
								{
									UIUtils.openPrivateMessage(context, showUser.getUserId(), false, true, context.getString(R.string.profileempty_message, showUser.getNickname()));
									QuatschaApp.trackEvent("profile", "askinfo", "", 0L);
								}
								break;
							case AFTER_ACTION_EDIT_MOOD:
								if (showSetNow)
								{
									UIUtils.openEditProfileSubpage(context, 2);
									QuatschaApp.trackEvent("profile", "setinthemoodfor", "", 0L);
								}
								else
								{
									UIUtils.openPrivateMessage(context, showUser.getUserId(), false, true,
											context.getString(R.string.profileempty_moodfor_message, showUser.getNickname()));
									QuatschaApp.trackEvent("profile", "askinthemoodfor", "", 0L);
								}
								break;
							case AFTER_ACTION_EDIT_INTERESTS:
								if (showSetNow)
								{
									UIUtils.openEditProfileSubpage(context, 3);
									QuatschaApp.trackEvent("profile", "setinterests", "", 0L);
								}
								else
								{
									UIUtils.openPrivateMessage(context, showUser.getUserId(), false, true,
											context.getString(R.string.profileempty_interests_message, showUser.getNickname()));
									QuatschaApp.trackEvent("profile", "askinterests", "", 0L);
								}
								break;
							case AFTER_ACTION_EDIT_ABOUTME:
								if (showSetNow)
								{
									UIUtils.openEditProfileSubpage(context, 6);
									QuatschaApp.trackEvent("profile", "setaboutme", "", 0L);
								}
								else
								{
									UIUtils.openPrivateMessage(context, showUser.getUserId(), false, true, context.getString(R.string.profileempty_message, showUser.getNickname()));
									QuatschaApp.trackEvent("profile", "askaboutme", "", 0L);
								}
								break;
							case AFTER_ACTION_EDIT_EROTICTYPE:
								if (showSetNow)
								{
									UIUtils.openEditProfileSubpage(context, 1);
									QuatschaApp.trackEvent("profile", "seterotictype", "", 0L);
								}
								else
								{
									UIUtils.openPrivateMessage(context, showUser.getUserId(), false, true,
											context.getString(R.string.profileempty_erotictype_message, showUser.getNickname()));
									QuatschaApp.trackEvent("profile", "askerotictype", "", 0L);
								}
								break;
							case AFTER_ACTION_EDIT_APPEARENCE:
								if (showSetNow)
								{
									UIUtils.openEditProfileSubpage(context, 7);
									QuatschaApp.trackEvent("profile", "setappearence", "", 0L);
								}
								else
								{
									UIUtils.openPrivateMessage(context, showUser.getUserId(), false, true, context.getString(R.string.profileempty_message, showUser.getNickname()));
									QuatschaApp.trackEvent("profile", "askappearence", "", 0L);
								}
								break;
							case AFTER_ACTION_EDIT_STATISTICS:
								if (showSetNow)
								{
									UIUtils.openEditProfileSubpage(context, 8);
									QuatschaApp.trackEvent("profile", "setstatistics", "", 0L);
								}
								else
								{
									UIUtils.openPrivateMessage(context, showUser.getUserId(), false, true, context.getString(R.string.profileempty_message, showUser.getNickname()));
									QuatschaApp.trackEvent("profile", "askstatistics", "", 0L);
								}
								break;
							default:
								break;
					}
				}
			}, showFillView ? R.drawable.content_edit : R.drawable.nd_ic_menu_messages));
		}
		else
		{
			// Computed once per call and passed to every value-select view.
			boolean priv7 = !UIUtils.checkBillingFeature(48, null, null, new boolean[] { false }) && selectedProfile == 1;

			ProfileInfoAttributeView infoView;
			for (AttributeGroup group : section.groups)
			{
				// Groups none of whose attributes apply under the current flags are skipped.
				if (!group.anyMatches(showUser, forAttribute, matchesAttribute))
				{
					continue;
				}
				// On the profile view, groups already satisfied for the shown user get no view.
				if (selectedProfile == 1 && group.allSatisfied(showUser, selectedProfile))
				{
					continue;
				}
				if (selectedProfile == 1 && group.hasMandatory())
				{
					continue;
				}
				// Multi-attribute groups report 0 and fall to the default branch.
				switch (group.getChoiceCount())
				{
						case 2:
							if (selectedProfile == 3)
							{
								MultiChoiceView dualView = new MultiChoiceView(context, group.getTitle(), group.attributes[0], search);
								dualView.setTag(group);
								root.addView(dualView);
							}
							else
							{
								ValueSelectView valSelect = new ValueSelectView(context, selectedProfile != 1, priv7, group.attributes[0].attributeId);
								valSelect.setTitle(group.getTitle());
								SelectValue showVal = showUser.getSelectValue(group.getAttributeId());
								// Only the first word is shown; a missing value shows as 0.
								valSelect.setValue(showVal != null ? showVal.getWord(0) : 0);
								// The group tag is what countChangedValues and setSelectValues
								// read back.
								valSelect.setTag(group);
								root.addView(valSelect);
							}
							infoView = null;
							break;
						case 1:
						case 3:
							// Choice counts 1 and 3 both use the icon view, which receives the
							// count to tell them apart.
							ProfileIconAttributeView iconInfo = new ProfileIconAttributeView(context, selectedProfile, group.getChoiceCount(), group.attributes[0]);
							if (selectedProfile == 3)
							{
								// On the search profile the icons reflect the search value,
								// elsewhere the shown user's value.
								iconInfo.refreshIcons((SelectValue) group.attributes[0].getSearchValue(search), search);
							}
							else
							{
								iconInfo.refreshIcons(showUser.getSelectValue(group.getAttributeId()), search);
							}
							iconInfo.setTitle(group.getTitle());
							root.addView(iconInfo);
							infoView = null;
							break;
						default:
							if (selectedProfile == 3)
							{
								for (UserProfileAttribute pa : group.attributes)
								{
									// Only select and int value types get search views; other
									// types add nothing here.
									switch (pa.valueType)
									{
											case 1:
											case 2:
												SelectAttributeView sav = new SelectAttributeView(context, pa, search, filterValue, forPinMyProfile);
												sav.setExpanded(oneOption);
												root.addView(sav);
												break;
											case 3:
												IntRangeSearchView irs = new IntRangeSearchView(context, pa, search, forPinMyProfile);
												irs.setExpanded(oneOption);
												root.addView(irs);
												break;
									}
								}
								infoView = null;
							}
							else
							{
								// Outside the profile view, multi-attribute groups get one row per
								// attribute; otherwise the whole group shares one view.
								if (selectedProfile != 1 && !group.isSingle())
								{
									infoView = null;
									// allow show info in multiple rows
									UserProfileAttribute[] arrayOfPa = group.attributes;
									for (int each = 0; each < arrayOfPa.length; each++)
									{
										UserProfileAttribute elem = arrayOfPa[each];
										infoView = new ProfileInfoAttributeView(context, fragmentManager, true, elem, showUser, forAttribute, matchesAttribute);
										root.addView(infoView);

									}
								}
								else
								{
									infoView = new ProfileInfoAttributeView(context, fragmentManager, selectedProfile != 1,
											group, showUser, forAttribute, matchesAttribute);
									root.addView(infoView);
								}
							}
							break;
				}

				// In a single-group section the info view drops its separator; infoView is reset
				// for non-info views, so they are left alone.
				if (section.groups.length == 1 && infoView != null)
				{
					infoView.hideSeparator();
				}
			}
		}
	}

	/**
	 * Removes [match%] and [%match] markers and colours the enclosed text blue, e.g.
	 * "a[match%]bc[%match]d" becomes "abcd" with characters 1 to 3 coloured.
	 */
	public static Spannable highlightMatches(String input)
	{
		Spannable itemText = null;
		if (input == null)
		{
			itemText = new SpannableString("");
		}
		else
		{
			// parse value for match tags
			StringBuffer clear = new StringBuffer();
			ArrayList<Integer> spans = new ArrayList<Integer>();
			int nextIdx = 0;
			int spanStart;
			do
			{
				// Every opening marker needs a closing one; otherwise spanEnd is -1 and substring
				// throws.
				spanStart = input.indexOf("[match%]", nextIdx);
				if (spanStart >= 0)
				{
					clear.append(input.substring(nextIdx, spanStart));
					// Offsets are recorded in the cleaned text, start then end, so spans always
					// holds pairs.
					spans.add(Integer.valueOf(clear.length()));
					int spanEnd = input.indexOf("[%match]", spanStart);
					clear.append(input.substring(spanStart + "[match%]".length(), spanEnd));
					spans.add(Integer.valueOf(clear.length()));
					nextIdx = spanEnd + "[%match]".length();
				}
				else
				{
					clear.append(input.substring(nextIdx));
				}
			}
			while (spanStart >= 0);

			// style value
			itemText = new SpannableString(clear);
			for (int i = 0; i < spans.size(); i += 2)
			{
				// SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at a span's start take its colour,
				// but not text inserted at its end.
				itemText.setSpan(new ForegroundColorSpan(QuatschaApp.getAppContext().getResources().getColor(R.color.blue)), spans.get(i), spans.get(i + 1),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		return itemText;
	}

	/**
	 * Counts direct children of type ValueSelectView whose first word differs from their group's
	 * value at valIdx; each must carry its AttributeGroup as tag, as addSectionViews sets it.
	 */
	public static int countChangedValues(ViewGroup root, int valIdx)
	{
		int countChanged = 0;
		if (root != null)
		{
			int childCnt = root.getChildCount();
			for (int i = 0; i < childCnt; i++)
			{
				View v = root.getChildAt(i);
				if (v instanceof ValueSelectView)
				{
					ValueSelectView vsv = (ValueSelectView) v;
					AttributeGroup group = (AttributeGroup) v.getTag();
					int selText = vsv.getSelectValue().getWord(0);
					if (selText != group.getValueFor(valIdx))
					{
						countChanged++;
					}
				}
			}
		}
		return countChanged;
	}

	/**
	 * Counterpart of countChangedValues: sets each tagged value-select view back to its group's
	 * value at valIdx.
	 */
	public static void setSelectValues(ViewGroup root, int valIdx)
	{
		if (root != null)
		{
			int childCnt = root.getChildCount();
			for (int i = 0; i < childCnt; i++)
			{
				View v = root.getChildAt(i);
				if (v instanceof ValueSelectView)
				{
					ValueSelectView vsv = (ValueSelectView) v;
					AttributeGroup group = (AttributeGroup) v.getTag();
					vsv.setValue(group.getValueFor(valIdx));
				}
			}
		}
	}

	/**
	 * Judges groups against the viewer's own profile with search-profile flags; groups in flagged
	 * sections with no applicable attribute get their filters in search.attributes overwritten
	 * with defaults.
	 */
	public static void resetUnmatched(UserSearch search, int filterflag)
	{
		User myProfile = SessionManager.getInstance().getUser();
		boolean forAttribute = UserProfileAttribute.matchesForAttribute(myProfile, 3, search);
		boolean matchesAttribute = UserProfileAttribute.matchesIgnoringFlags(myProfile, 3, search);
		// Null when no sections are loaded, which skips the loop.
		List<ProfileSection> flaggedSections = ProfileSections.getSectionsFor(filterflag);
		if (flaggedSections != null)
		{
			for (ProfileSection section : flaggedSections)
			{
				for (AttributeGroup group : section.groups)
				{
					if (!group.anyMatches(myProfile, forAttribute, matchesAttribute))
					{
						group.putDefaults(search.attributes);
					}
				}
			}

		}
	}

}
