package at.meldalin.quatscha.util;

/**
 * Fluent settings holder; each setter returns this so calls chain. Unset fields keep Java
 * defaults: null, false or 0.
 */
public class OptionsBuilder {
	
	public String name;
	public String title;
	public boolean cancelable;
	public int maxLines;
	public boolean showButtons;

	public int iconRes;

	/**
	 * gravity has no setter and is assigned directly.
	 */
	public int gravity;

	public long timeoutMillis;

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
	
	public OptionsBuilder setIconRes(int icon) {
		this.iconRes = icon;
		return this;
	}

	public OptionsBuilder setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		return this;
	}

	public OptionsBuilder setTimeoutMillis(long millis) {
		this.timeoutMillis = millis;
		return this;
	}

}
