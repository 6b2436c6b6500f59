/*
 * Describes one profile or search attribute decoded from a MessageCodec stream; its value type
 * decides its shape: 1 and 2 are bit-set selections (SelectValue), 3 a numeric range (FromTo) and
 * 4 text. Attributes with a nonzero category get their title and options replaced from local
 * resources in initDefaultValues. The matching methods test a User or a UserSearch against the
 * attribute's default, and the flag methods filter by sex and verification. The save, load, clear
 * and copy methods keep a search's value in preferences under keys built from the attribute id, a
 * name and a boolean, and the static writers put a search's values back onto a codec.
 */
package at.meldalin.quatscha.entities;

import android.text.TextUtils;
import android.util.SparseArray;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ProfileLookups;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserListCache;
import at.meldalin.quatscha.common.UserSearch;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class UserProfileAttribute implements Serializable
{
	private static final long serialVersionUID = -3654967796339471916L;

	/**
	 * Fields arrive in fixed order: id, category, value type, default, title chunk and flags, then
	 * a block that depends on the value type, then a count-prefixed list of SelectOption entries;
	 * value types other than 1 to 4 carry no extra block.
	 */
	public UserProfileAttribute(MessageCodec codec) throws IOException {
		attributeId = codec.readInt();
		category = codec.readInt();
		valueType = codec.readInt();
		defaultValue = codec.readInt();
		
		title = codec.readUtf8Chunk();
		
		flags = codec.readInt();
		
		switch (valueType) {
			case 1:
			case 2:
				// Limits and counts are each count-prefixed; limits later seeds the default
				// SelectValue in loadSearchValue.
				limits = new int[codec.readInt()];
				for (int i=0; i<limits.length; i++) {
					limits[i] = codec.readInt();
				}

				int offsetCount = codec.readInt();
				counts = new int[offsetCount];
				for (int i=0; i<offsetCount; i++) {
					counts[i] = codec.readInt();
				}
				
				break;
			case 3:
				unit = codec.readInt();
				
				minValue = codec.readInt();
				maxValue = codec.readInt();
				
				// A range always carries exactly two limits, which loadSearchValue uses as the
				// default lower and upper bound.
				limits = new int[2];				
				limits[0] = codec.readInt();
				limits[1] = codec.readInt();
				
				int countCount = codec.readInt();
				counts = new int[countCount];
				for (int i=0; i<countCount; i++) {
					counts[i] = codec.readInt();
				}
				break;
			case 4:
				firstText = codec.readUtf8Chunk();
				secondText = codec.readUtf8Chunk();
				break;
		}
		
		values = new SelectOption[codec.readInt()];
		for (int i=0; i<values.length; i++) {
			values[i] = new SelectOption(codec);
		}
		
		// Runs last because initDefaultValues may overwrite the title and the option list just
		// read.
		if (hasCategory())
			initDefaultValues();
	}
	
	public boolean hasCategory() {
		return category != 0;
	}
	
	public int category;
	public int attributeId;
	public int valueType;
	public int defaultValue;
	public String title;
	public int flags;
	public SelectOption[] values;
	public int[] limits;
	public int unit;
	public int minValue;
	public int maxValue;
	public String firstText;
	public String secondText;
	public int[] counts;
	
	/**
	 * Tests whether the user's value is unset or at the default. For types 1 and 2 it is true when
	 * the user has a SelectValue that is empty or has the bit of the first default option set; a
	 * user with no SelectValue gives false. For type 3 it is true when the stored number is
	 * negative, and otherwise true when the text is null or empty.
	 */
	public boolean matchesUser(User user) {
		switch (valueType) {
			case 1:
			case 2: {
				SelectValue selectValue = user.getSelectValue(attributeId);
				
				if (selectValue != null) {
					if (selectValue.isEmpty()) {
						return true;
					}
					else {
						return selectValue.testBit(getFirstSelectedValueId());
					}
				}
				return false;
			}
			case 3: {
				return (user.getSelectIntValue(attributeId) < 0);
			}
		}
		
		if (user.getSelectString(attributeId) == null || user.getSelectString(attributeId).length() == 0)
			return true;
		
		return false;
	}
	
	/**
	 * Tests whether the search leaves this attribute unrestricted, using the same value-type cases
	 * as matchesUser but reading the search's map.
	 */
	public boolean matchesSearch(UserSearch userSearch) {
		boolean matches = true;
		
		switch (valueType) {
			case 1:
			case 2: {
				SelectValue selectValue = (SelectValue)getSearchValue(userSearch);
				
				if (selectValue == null) {
					matches = false;
				}
				else if (!selectValue.isEmpty()) {
					matches = selectValue.testBit(getFirstSelectedValueId());
				}				
				break;
			}
			case 3: {
				// A range counts as unrestricted when it covers the whole span, and a to of 0
				// means no upper bound; e.g. with minValue 18 and maxValue 99, a search from 18 to
				// 0 or from 18 to 99 matches, while 20 to 99 does not.
				boolean matchesMinimum = ((FromTo)getSearchValue(userSearch)).from <= minValue;
				boolean matchesMaximum = ((FromTo)getSearchValue(userSearch)).to >= maxValue || ((FromTo)getSearchValue(userSearch)).to == 0;
			
				if (!matchesMinimum || !matchesMaximum) {
					matches = false;
				}
				break;
			}
			default: {
				// Text values match only when null or empty.
				matches = TextUtils.isEmpty((String)getSearchValue(userSearch));
				break;
			}
		}
		
		return matches;
	}
	
	/**
	 * Measures how far the user's value departs from the default, but only when the flags admit
	 * the user and matchesUser is false. It gives the number of set bits for selections and 1 for
	 * a set number or non-empty text; every other case gives 0.
	 */
	public int getMatchCount(User user, boolean male, boolean female) {
		if (matchesWithFlags(user, male, female) && doesNotMatchUser(user)) {
			switch (valueType) {
				case 1:
				case 2: {
					SelectValue selectValue = user.getSelectValue(attributeId);
					if (selectValue != null && !selectValue.isEmpty() && !selectValue.testBit(getFirstSelectedValueId())) {
						return selectValue.countSetBits();						
					}
					else
						return 0;
				}
				case 3: {
					return user.getSelectIntValue(attributeId) >= 0 ? 1 : 0;
				}
			}
			
			if (user.getSelectString(attributeId) == null || user.getSelectString(attributeId).length() == 0)
				return 0;
			
			return 1;
		}
		else
			return 0;
	}
	
	public boolean doesNotMatchUser(User user) {
		return !matchesUser(user);
	}

	public boolean doesNotMatchSearch(UserSearch userSearch) {
		return !matchesSearch(userSearch);
	}
	
	/**
	 * Bit 0x10 marks location-based attributes; initDefaultValues sets it for category 2.
	 */
	public boolean isLocationBased() {
		return (flags & 0x10) > 0;
	}	
	
	public boolean requiresFlaggedUser() {
		return (flags & 0x04) > 0;
	}

	public boolean excludesFlaggedUser() {
		return (flags & 0x08) > 0;
	}
	
	/**
	 * Bits 0x04 and 0x08 require or exclude verified users, and bits 0x01 and 0x02 admit the male
	 * and female case. When both male and female are requested, both bits must be set; e.g. flags
	 * 0x01 with male only passes, while flags 0x01 with male and female fails, and a null user
	 * always fails.
	 */
	public boolean matchesWithFlags(User user, boolean male, boolean female) {
		boolean matches = false;
		
		if (user == null)
			return false;
		
		if (excludesFlaggedUser() && user.isVerified())
			return false;

		if (requiresFlaggedUser() && !user.isVerified())
			return false;
		
		if (male && female && ((flags & 0x01)==0 || (flags & 0x02)==0))
			return false;
		
		// With both sex bits set, any combination that got past the check above passes, even when
		// male and female are both false.
		if ((flags & 0x02) > 0 && (flags & 0x01) > 0) {
			matches = true;
		}
		else if ((flags & 0x01) > 0 && male) {
			matches = true;
		}
		else if ((flags & 0x02) > 0 && female) {
			matches = true;
		}

		return matches;
	}

	/**
	 * Uses the same sex test as matchesWithFlags without the user and verification checks; here,
	 * even with both bits set, male or female must be true.
	 */
	public boolean passesFlags(boolean male, boolean female) {
		boolean matches = false;
		
		if (male && female && ((flags & 0x01)==0 || (flags & 0x02)==0))
			return false;
		
		if ((flags & 0x01) > 0 && male) {
			matches = true;
		}
		else if ((flags & 0x02) > 0 && female) {
			matches = true;
		}

		return matches;
	}

	public static boolean matchesForAttribute(User user, int genderAttribute, UserSearch userSearch) {
		return matchesSearchOrUser(user, genderAttribute, userSearch, false);
	}
	
	public static boolean matchesIgnoringFlags(User user, int genderAttribute, UserSearch userSearch) {
		return matchesSearchOrUser(user, genderAttribute, userSearch, true);
	}

	/**
	 * Works out male and female from bits 1 and 2 of the search's SelectValue under key 1000003
	 * when a search is given and genderAttribute is 3, otherwise from the user's sex. With neither
	 * source both stay true, and a search that selects neither bit also counts as both. The result
	 * is female when ignoreFlags is set and male otherwise.
	 */
	public static boolean matchesSearchOrUser(User user, int genderAttribute, UserSearch userSearch, boolean ignoreFlags) {
		boolean male = true;
		boolean female = true;
				
		if (userSearch != null && genderAttribute == 3) {
			SelectValue selectValue = (SelectValue)userSearch.attributes.get(1000003);
			male = selectValue.testBit(1);
			female = selectValue.testBit(2);
			if (!male && !female) {
				female = true;
				male = true;
			}
		}
		else if (user != null) {
			male = user.getSex() == User.Sex.Male;
			female = user.getSex() == User.Sex.Female;
		}
		
		if (ignoreFlags)
			return female;
		else
			return male;
	}
	
	/**
	 * Returns the id of the first option whose isDefault() is true, or -1 when none is.
	 */
	public int getFirstSelectedValueId() {
		for (SelectOption option : values) {
			if (option.isDefault()) {
				return option.id;
			}			
		}
		return -1;
	}
	
	public SelectOption getValueById(int valueId) {
		for (SelectOption option : values) {
			if (option.id == valueId) {
				return option;
			}
		}
		return null;
	}
	
	public String[] getValueNames() {
		String[] valueNames = new String[values.length];
		int i = 0;
		for (SelectOption value : values) {
			valueNames[i++] = value.name;
		}
		return valueNames;
	}
	
	/**
	 * Returns 0 when the id is absent, which cannot be told apart from a match at the first
	 * position.
	 */
	public int indexOfValue(int valueId) {
		for (int i=0; i<values.length; i++) {
			if (values[i].id == valueId)
				return i;
		}
		return 0;
	}
	
	/**
	 * Builds one entry per option, in option order, each true when that option's id bit is set in
	 * the value.
	 */
	public boolean[] getSelectedFlags(SelectValue value) {
		boolean[] flags = new boolean[values.length];
		int i = 0;
		for (SelectOption selectOption : values) {
			flags[i++] = value.testBit(selectOption.id);
		}
		return flags;
	}
	
	public String getUnitLabel() {
		if (unit == 1) {
			return QuatschaApp.getAppContext().getString(R.string.profile_attribute_cm);
		}
		else if (unit == 2) {
			return QuatschaApp.getAppContext().getString(R.string.profile_attribute_kg);
		}
		else 
			return null;
	}
	
	/**
	 * Indices past the end of counts give 0 rather than failing.
	 */
	public int getCountAt(int index) {
		if (index < counts.length)
			return counts[index];
		else
			return 0;
	}
	
	public int[] getLimits() {
		return limits;
	}
	
	public void initDefaultValues() {
		switch (category) {
			
// 1 - ABOUTME, 
// 2 - SEEK_LOCATION, 
// 3 - SEEK_SEX, 
// 4 - SEEK_AGE, 
// 5 - SEEK_TODATE
// 6 - SEEK_ORIENTATION
// 12 - PROFILE_TYPE
			
			case 1:
				title = QuatschaApp.getAppContext().getString(R.string.profile_attribute_aboutme);
				break;
			case 2:
				title = QuatschaApp.getAppContext().getString(R.string.search_location);
				flags |= 0x10;
				// Location options replace the decoded list only when the cache holds at least one
				// location; otherwise the server's options stay.
				List<OptionItem> entries = UserListCache.getInstance().getLocations();
				if (entries != null && !entries.isEmpty()) {
					values = new SelectOption[entries.size()];
					for (int i=0; i<entries.size(); i++) {
						values[i] = new SelectOption(entries.get(i).locationId, 0, entries.get(i).name);
					}
				}
				break;
			case 3:
				title = QuatschaApp.getAppContext().getString(R.string.search_lookingfor);
				values = new SelectOption[2];
				values[0] = new SelectOption(1, 0, QuatschaApp.getAppContext().getString(R.string.search_men));
				values[1] = new SelectOption(2, 0, QuatschaApp.getAppContext().getString(R.string.search_women));
				break;
			case 4:
				title = QuatschaApp.getAppContext().getString(R.string.search_age);
				break;
			case 5:
				title = QuatschaApp.getAppContext().getString(R.string.search_alsonice);
				// Ranked sessions get a fifth option with id 2. The running index i keeps later
				// entries packed, so ids 3 and 4 land at positions 2 and 3 when unranked, and at 3
				// and 4 when ranked.
				values = new SelectOption[SessionManager.getInstance().isRanked()?5:4];
				values[0] = new SelectOption(0, 0, QuatschaApp.getAppContext().getString(R.string.search_neartome));
				values[1] = new SelectOption(1, 0, QuatschaApp.getAppContext().getString(R.string.search_withphoto));
				
				int i = 2;
				if (SessionManager.getInstance().isRanked()) {
					values[i++] = new SelectOption(2, 0, QuatschaApp.getAppContext().getString(R.string.search_verified));
				}
				values[i++] = new SelectOption(3, 32768, QuatschaApp.getAppContext().getString(R.string.search_nowonline));
				values[i++] = new SelectOption(4, 0, QuatschaApp.getAppContext().getString(R.string.search_premiumuser));
				break;
			case 6:
				title = QuatschaApp.getAppContext().getString(R.string.search_sexorientation);				
				// Option ids are the orientation ids minus one, paired by position with the names,
				// so orientationIds must be at least as long as orientationNames.
				values = new SelectOption[ProfileLookups.orientationNames.length];

				i = 0;
				int k = 0;
				for (String title : ProfileLookups.orientationNames) {
					values[k++] = new SelectOption(ProfileLookups.orientationIds[i++] - 1, 0, title);
				}
				break;
			case 12:
				title = QuatschaApp.getAppContext().getString(R.string.search_usertype);
				values = new SelectOption[3];
				switch (SessionManager.getInstance().getServerType()) {
					case 3:
						values[0] = new SelectOption(1, 0, QuatschaApp.getAppContext().getString(R.string.profile_type_short1));
						values[1] = new SelectOption(2, 0, QuatschaApp.getAppContext().getString(R.string.profile_type_short2));
						values[2] = new SelectOption(3, 0, QuatschaApp.getAppContext().getString(R.string.profile_type_short3));
						break;
					case 4:
						values[0] = new SelectOption(1, 0, QuatschaApp.getAppContext().getString(R.string.profile_gaytype_short1));
						values[1] = new SelectOption(2, 0, QuatschaApp.getAppContext().getString(R.string.profile_gaytype_short2));
						values[2] = new SelectOption(3, 0, QuatschaApp.getAppContext().getString(R.string.profile_gaytype_short3));
						break;
				}
				break;
		}
	}

	/**
	 * Keys look like search_attribute7-default-true- for attribute 7, name default and male true.
	 * A selection stores its word count under the key and each word under the key plus its index,
	 * a range stores from and to under the key plus 0 and plus 1, and text is stored under the key
	 * itself.
	 */
	public void saveSearchValue(UserSearch userSearch, String name, boolean male) {
		String currentKey = "search_attribute" + attributeId + "-" + name + "-" + male + "-";
		
		switch (valueType) {
			case 1:
			case 2: {
				SelectValue currentSelectValue = (SelectValue)getSearchValue(userSearch);
				
				AppConfig.saveInt(currentKey, currentSelectValue.getWordCount());
				
				for (int i=0; i<currentSelectValue.getWordCount(); i++) {
					AppConfig.saveInt(currentKey+i, currentSelectValue.getWord(i));
				}				
				break;
			}
			case 3: {				
				AppConfig.saveInt(currentKey+"0", ((FromTo)getSearchValue(userSearch)).from);
				AppConfig.saveInt(currentKey+"1", ((FromTo)getSearchValue(userSearch)).to);
				break;
			}
			case 4: {
				AppConfig.saveString(currentKey, ((String)getSearchValue(userSearch)));
				break;
			}
		}	
	}

	/**
	 * Values are keyed by attributeId in the search's attribute map, and callers cast the result
	 * according to the value type.
	 */
	public Object getSearchValue(UserSearch userSearch) {
		return userSearch.attributes.get(attributeId);
	}
	
	public void loadSearchValue(UserSearch userSearch, String name, boolean male) {
		final String currentKey = "search_attribute" + attributeId + "-" + name + "-" + male + "-";
		
		// When male is false and the attribute has no category, missing values fall back to an
		// empty selection or a range from 0 to maxValue instead of the decoded limits.
		boolean profileSearchWithoutCategory = !male && !hasCategory();		

		switch (valueType) {
			case 1:
			case 2: {
				SelectValue selectValue;
				
				// -1 marks a missing entry; a stored word count rebuilds the bits, e.g. 2 words
				// give a 64-bit SelectValue filled from keys ending in 0 and 1.
				final int wordCount = AppConfig.getPreferences().getInt(currentKey, -1);
				if (wordCount == -1) {
					if (profileSearchWithoutCategory) {
						selectValue = new SelectValue(new int[]{0});
					}
					else {
						selectValue = new SelectValue(getLimits() != null ? getLimits() : new int[]{0});
					}
				}
				else {					
					selectValue = SelectValue.forBitCount(wordCount * 32);
					for (int i=0; i<wordCount; i++) {
						selectValue.setWord(i, AppConfig.getPreferences().getInt(currentKey+i, 0));
					}
				}
				userSearch.attributes.put(attributeId, selectValue);
				break;
			}
			case 3: {
				int minimumAge = AppConfig.getPreferences().getInt(currentKey+"0", -1);				
				int maximumAge = AppConfig.getPreferences().getInt(currentKey+"1", -1);
				
				// A stored bound of -1 cannot be told apart from a missing one and is replaced by
				// the default.
				if (minimumAge == -1) {
					if (profileSearchWithoutCategory) {
						minimumAge = 0;
					}
					else minimumAge = (getLimits() != null ? getLimits()[0] : this.minValue);					
				}
				
				if (maximumAge == -1) {
					if (profileSearchWithoutCategory) {
						maximumAge = this.maxValue;
					}
					else maximumAge = (getLimits() != null ? getLimits()[1] : this.maxValue); 
				}
				
				FromTo fromto = new FromTo(minimumAge, maximumAge);
				userSearch.attributes.put(attributeId, fromto);
				break;
			}
			case 4: {
				String result = AppConfig.getPreferences().getString(currentKey, "");
				userSearch.attributes.put(attributeId, result);
				break;
			}
		}		
	}

	/**
	 * The number of word keys removed is taken from the selection currently in the search, not
	 * from the saved count.
	 */
	public void clearSearchValue(UserSearch userSearch, String name, boolean male) {
		final String currentKey = "search_attribute" + attributeId + "-" + name + "-" + male + "-";
		
		switch (valueType) {
			case 1:
			case 2: {
				SelectValue currentSelectValue = (SelectValue)getSearchValue(userSearch);
				
				AppConfig.removePreference(currentKey);
				for (int i=0; i<currentSelectValue.getWordCount(); i++) {
					AppConfig.removePreference(currentKey + i);
				}
				break;
			}
			case 3: {
				AppConfig.removePreference(currentKey+"0");				
				AppConfig.removePreference(currentKey+"1");
				break;
			}
			case 4: {
				AppConfig.removePreference(currentKey);
				break;
			}
		}				
	}

	/**
	 * Copies the saved value between the two boolean variants of the key: with male true it reads
	 * the -false- entries and writes the -true- ones, and with male false it copies the other way
	 * round.
	 */
	public void copySearchValue(String name, boolean male) {
		final String currentKeyMan = "search_attribute" + attributeId + "-" + name + "-false-";
		final String currentKeyWoman = "search_attribute" + attributeId + "-" + name + "-true-";
		
		final String oldKey = male ? currentKeyMan : currentKeyWoman;
		final String newKey = male ? currentKeyWoman : currentKeyMan;
		
		switch (valueType) {
			case 1:
			case 2: {
				// The target count is removed first, so a missing source leaves the target without
				// a count, and loadSearchValue then falls back to defaults.
				AppConfig.removePreference(newKey);

				final int wordCount = AppConfig.getPreferences().getInt(oldKey, -1);
				if (wordCount != -1) {
					SelectValue selectValue = SelectValue.forBitCount(wordCount * 32);
					AppConfig.saveInt(newKey, selectValue.getWordCount());

					for (int i=0; i<wordCount; i++) {
						int value = AppConfig.getPreferences().getInt(oldKey + i, 0);
						AppConfig.removePreference(newKey + i);
						AppConfig.saveInt(newKey+i, value);
					}
				}				
				break;
			}
			case 3: {
				final int minimumAge = AppConfig.getPreferences().getInt(oldKey+"0", -1);				
				final int maximumAge = AppConfig.getPreferences().getInt(oldKey+"1", -1);

				// Target bounds are cleared before copying, so a bound missing at the source is
				// also missing at the target.
				AppConfig.removePreference(newKey+"0");				
				AppConfig.removePreference(newKey+"1");
				
				if (minimumAge != -1) {
					AppConfig.saveInt(newKey+"0", minimumAge);
				}

				if (maximumAge != -1) {
					AppConfig.saveInt(newKey+"1", maximumAge);
				}				
				
				break;
			}
			case 4: {				
				// A missing source string is copied as an empty string.
				AppConfig.saveString(newKey, AppConfig.getPreferences().getString(oldKey, ""));
				break;
			}
		}		
	}

	/**
	 * Writes a count, then a key and a value for each entry, in the SparseArray's ascending key
	 * order; a null map is written as a count of 0. Key 1000002 sends the index of its first set
	 * bit, and other selections send only their first 32-bit word.
	 */
	public static void writeSearchValues(MessageCodec codec, SparseArray<Object> userValues) throws IOException {
		if (userValues == null)
			codec.writeInt(0);
		else {
			codec.writeInt(userValues.size());
			for (int i = 0; i < userValues.size(); i++) {
				final int key = userValues.keyAt(i);
				final Object value = userValues.get(key);
				
				codec.writeInt(key);

				if (key == 1000002) {
					int firstValue = ((SelectValue)value).firstSetBitIndex();
					codec.writeInt(firstValue);
				}
				else if (value instanceof Integer) {
					codec.writeInt((Integer) value);
				}
				else if (value instanceof String) {
					codec.writeUtf8String((String)value);
				}
				else if (value instanceof SelectValue) {
					codec.writeInt(((SelectValue)value).getWord(0));
				}
			}
		}
	}
	
	/**
	 * Sorts the values into three groups by type and writes each group as a count followed by its
	 * entries: strings as key and UTF-8 text, selections as key and first word, ranges as key,
	 * from and to. Entries of other types, such as Integer, are left out of this format.
	 */
	public static void writeTypedSearchValues(MessageCodec codec, SparseArray<Object> userValues) throws IOException {
		// The size passed here is only the initial capacity; each SparseArray grows as entries are
		// put.
		SparseArray<String> stringUserValues = new SparseArray<String>(SessionManager.getInstance().getPollIntervalSeconds() / 2);
		SparseArray<SelectValue> selectValueUserValues = new SparseArray<SelectValue>(SessionManager.getInstance().getPollIntervalSeconds() / 2);
		SparseArray<FromTo> rangeValueUserValues = new SparseArray<FromTo>(SessionManager.getInstance().getPollIntervalSeconds() / 2);
		
		for (int i = 0; i < userValues.size(); i++) {
			final int key = userValues.keyAt(i);			
			final Object value = userValues.get(key);

			if (value instanceof String) {
				stringUserValues.put(key, (String)value);
			}
			else if (value instanceof SelectValue) {
				selectValueUserValues.put(key, (SelectValue)value);
			}
			else if (value instanceof FromTo) {
				rangeValueUserValues.put(key, (FromTo)value);
			}
		}
		
		codec.writeInt(stringUserValues.size());
		for (int i = 0; i < stringUserValues.size(); i++) {
			final int key = stringUserValues.keyAt(i);
			final String value = stringUserValues.get(key);
			
			codec.writeInt(key);
			codec.writeUtf8String(value);
		}

		codec.writeInt(selectValueUserValues.size());
		for (int i = 0; i < selectValueUserValues.size(); i++) {
			final int key = selectValueUserValues.keyAt(i);
			final SelectValue value = selectValueUserValues.get(key);
			
			codec.writeInt(key);
			codec.writeInt(value.getWord(0));
		}

		codec.writeInt(rangeValueUserValues.size());
		for (int i = 0; i < rangeValueUserValues.size(); i++) {
			final int key = rangeValueUserValues.keyAt(i);
			final FromTo value = rangeValueUserValues.get(key);
			
			codec.writeInt(key);
			codec.writeInt(value.from);
			codec.writeInt(value.to);
		}		
	}
}
