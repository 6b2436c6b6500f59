package at.meldalin.quatscha.entities;

public class LabelEntry
{
	public int code;
	public int level;
	public String shortName;
	public String summary;
	
	public LabelEntry() {		
	}
	
	/**
	 * summary is passed before shortName, the reverse of the field order.
	 */
	public LabelEntry(int code, int level, String summary, String shortName) {
		this.code = code;
		this.level = level;
		this.shortName = shortName;
		this.summary = summary;
	}
}
