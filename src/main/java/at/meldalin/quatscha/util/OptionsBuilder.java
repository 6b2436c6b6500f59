/*
 * Holds the settings for a report dialog as public fields, filled either directly or through
 * setters that return the same instance so calls can be chained, e.g. new
 * OptionsBuilder().setTitle(t).setReportedUserId(7). showReportPopup reads title from it. Unset
 * fields keep Java defaults: null, false or 0.
 */
package at.meldalin.quatscha.util;

public class OptionsBuilder {
	
	public String name;
	public String title;
	public boolean cancelable;
	public int contentId;
	public boolean showButtons;

	public int reportedUserId;

	/**
	 * contentType has no setter and is assigned directly.
	 */
	public int contentType;

	public long messageTime;

	public OptionsBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public OptionsBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public OptionsBuilder setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	public OptionsBuilder setShowButtons(boolean showButtons) {
		this.showButtons = showButtons;
		return this;
	}
	
	public OptionsBuilder setReportedUserId(int userId) {
		this.reportedUserId = userId;
		return this;
	}

	public OptionsBuilder setContentId(int contentId) {
		this.contentId = contentId;
		return this;
	}

	public OptionsBuilder setMessageTime(long time) {
		this.messageTime = time;
		return this;
	}

}
