package at.meldalin.quatscha.entities;

public class LabelEntry
{
	public int serverId;
	public int index;
	public String name;
	public String abbreviation;
	
	public LabelEntry() {		
	}
	
	/**
	 * abbreviation is passed before name, the reverse of the field order.
	 */
	public LabelEntry(int serverId, int index, String abbreviation, String name) {
		this.serverId = serverId;
		this.index = index;
		this.name = name;
		this.abbreviation = abbreviation;
	}
}
