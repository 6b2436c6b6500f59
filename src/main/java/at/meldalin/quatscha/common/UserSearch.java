/*
 * Holds user search criteria, a sparse map of attribute values plus a nickname, and can be passed
 * through a Parcel. Two shared instances exist: getCurrent holds the working search and getSaved
 * the stored search profile, and each is loaded from preferences on first use through the search
 * attributes ProfileSections returns for 4. saveAsProfile and resetCurrent write both instances to
 * preferences, call copySearchValue on each attribute with true or false, and rebuild the affected
 * instance; saveAsProfile also starts a search with it. clearCaches forces both to be rebuilt on
 * next access.
 */
package at.meldalin.quatscha.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.util.List;

public class UserSearch implements Parcelable {

	public static final Parcelable.Creator<UserSearch> CREATOR = new Parcelable.Creator<UserSearch>() {
		@Override
		public UserSearch createFromParcel(Parcel in) {
			return new UserSearch(in);
		}

		@Override
		public UserSearch[] newArray(int size) {
			return new UserSearch[size];
		}
	};

	/**
	 * Shared by both instances and overwritten on every loadFromPreferences with the application
	 * id, or an empty string when no server is selected; reload and the static save methods use
	 * whichever value was set last.
	 */
	private static String userId;
    private static UserSearch current;
    private static UserSearch saved;

    public SparseArray<Object> attributes;
	public String nickname = "";
	/**
	 * false for the current search and true for the saved profile; passed to each attribute's load
	 * and clear calls.
	 */
	private boolean saveAs;

	public UserSearch() {
		this.attributes = new SparseArray(SessionManager.getInstance()
				.getPollIntervalSeconds());

	}

	/**
	 * Reads the fields in the order writeToParcel writes them: attributes, nickname, then saveAs
	 * as a byte.
	 */
	protected UserSearch(Parcel in) {
		attributes = (SparseArray<Object>) in
				.readValue(SelectValue.class.getClassLoader());
		nickname = in.readString();
		saveAs = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.attributes);
		dest.writeString(nickname);
		dest.writeByte((byte) (saveAs ? 1 : 0));
	}

	/**
	 * Each search attribute receives this instance through loadSearchValue; the nickname comes
	 * from the preference search_nickname followed by userId.
	 */
	private void loadFromPreferences(boolean saveAs) {
		this.saveAs = saveAs;
		userId = "";
		if (SessionManager.getInstance().getServer() != null)
			userId = ""
					+ SessionManager.getInstance().getApplicationId();
		List<UserProfileAttribute> searchAttributes = ProfileSections.getAttributesFor(4);
		if (searchAttributes != null) {
			for (UserProfileAttribute upa : searchAttributes) {
				upa.loadSearchValue(this, userId, saveAs);
			}
		}
		nickname = AppConfig.getPreferences().getString("search_nickname" + userId, "");
	}
	
	public static UserSearch getCurrent(){
		if (current == null){
			current = new UserSearch();
			current.loadFromPreferences(false);
		}
		return current;
	}

	public static UserSearch getSaved() {
		if (saved == null){
			saved = new UserSearch();
			saved.loadFromPreferences(true);
		}
		return saved;
	}
	
	/**
	 * Clears each attribute's search value, replaces the map, then loads again with the same
	 * saveAs flag.
	 */
	public void reload(){
        List<UserProfileAttribute> searchAttributes = ProfileSections.getAttributesFor(4);
        if (searchAttributes != null) {
            for (UserProfileAttribute upa : searchAttributes) {
                upa.clearSearchValue(this, userId, saveAs);
            }
        }

		attributes = new SparseArray(SessionManager.getInstance()
				.getPollIntervalSeconds());

		// now put it again
		loadFromPreferences(saveAs);
	}

	public static void saveAsProfile() {
		getCurrent().saveToPreferences(false);
		getSaved().saveToPreferences(true);

        List<UserProfileAttribute> searchAttributes = ProfileSections.getAttributesFor(4);
        if (searchAttributes != null) {
            for (UserProfileAttribute upa : searchAttributes) {
                upa.copySearchValue(userId, true);
            }
        }

		// Rebuilds saved from preferences so it reflects what was just written and copied, then
		// searches with it.
		saved = new UserSearch();
        saved.loadFromPreferences(true);

		ChatCommands.searchUsersAsync(getSaved(), null, null);
		
		InAppNotificationView.InAppNotifier
				.showGreenRes(R.string.saveassearchprofile_success);
	}

	public static void resetCurrent(){
		getCurrent().saveToPreferences(false);
		getSaved().saveToPreferences(true);

        List<UserProfileAttribute> searchAttributes = ProfileSections.getAttributesFor(4);
        if (searchAttributes != null) {
            for (UserProfileAttribute upa : searchAttributes) {
                upa.copySearchValue(userId, false);
            }
        }

		current = new UserSearch();
		current.loadFromPreferences(false);
	}

	/**
	 * Overwrites keys present in both and keeps keys that only target has; values are the same
	 * object references, and saveAs is not copied.
	 */
	public static UserSearch copyInto(UserSearch source, UserSearch target){
		for (int i = 0; i < source.attributes.size(); i++){
			target.attributes.put(source.attributes.keyAt(i), source.attributes.valueAt(i));
		}
		target.nickname = source.nickname;
		return target;
	}

	public static void clearCaches(){
		current = null;
		saved = null;
	}

	public void saveToPreferences(boolean saveUserNameToo) {

		// Without a server nothing is written.
		if (SessionManager.getInstance().getServer() != null) {
			// Uses getApplicationId in a local variable, not the static userId.
			String userId = ""
					+ SessionManager.getInstance().getApplicationId();

			List<UserProfileAttribute> searchAttributes = ProfileSections.getAttributesFor(4);
            if (searchAttributes != null) {
                for (UserProfileAttribute upa : searchAttributes) {
                    // A failing attribute is logged and skipped, so the remaining attributes and
                    // the nickname are still saved.
                    try {
                        upa.saveSearchValue(this, userId, saveUserNameToo);
                    } catch (Exception e) {
                        AppLog.error("", e);
                    }
                }
            }

			AppConfig.saveString("search_nickname" + userId, nickname);
		}
	}

}
