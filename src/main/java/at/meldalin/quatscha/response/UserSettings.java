package at.meldalin.quatscha.response;

/**
 * The account settings exchanged with ProfileSaveRequest (15196). SettingsManager fills it from the
 * preferences and stores a fetched copy back into them.
 */
public class UserSettings {

	public int imageMessageMode;
	public boolean onlineMessages;
	public int blockMode;
	public boolean pmFakeFilter;
	public boolean pmSearchFilter;

	public long mobileFlags;
	public long emailFlags;

	public int mobileMessageFrequency;
	public int mobilePictureFrequency;
	public int mobileUserFrequency;
	public int mobileActivityFrequency;
	public int emailMessageFrequency;
	public int emailPictureFrequency;
	public int emailUserFrequency;
	public int emailActivityFrequency;
	public int mobileSounds;
	public int mobileVibration;
	public int notifyMessageImage;
	public int notifyNewsImage;

	public String primaryEmail;
	public boolean primaryValid;
	public boolean primarySelected;
	public boolean primarySendAgain;
	public String altEmail;
	public boolean altValid;
	public boolean altSelected;
	public boolean altSendAgain;

	public boolean statsOptOut;
	public boolean compactMode;
	public boolean invisibleVisitor;

	/**
	 * True when the reply answers a request sent without settings, i.e. the settings were fetched
	 * from the server; false when it acknowledges a save.
	 */
	private boolean initial;

	public void setInitial(boolean initial) {
		this.initial = initial;
	}

	public boolean isFetched() {
		return initial;
	}
}
