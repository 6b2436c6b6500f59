package at.meldalin.quatscha.entities;

/**
 * Identity is groupId plus index; label and iconName are ignored by equals and hashCode.
 */
public class OptionItem
{
	public int index;
	public int groupId;
	public String label;
	public String iconName;
	
	public OptionItem(int index, int groupId, String label, String iconName)
    {
	    super();
	    this.index = index;
	    this.groupId = groupId;
	    this.label = label;
	    this.iconName = iconName;
    }

	/**
	 * Returns only the label, which may be null.
	 */
	public String toString()
	{
		return this.label;
	}
	
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + groupId;
		result = prime * result + index;
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		OptionItem other = (OptionItem) obj;
		if (groupId != other.groupId) return false;
		if (index != other.index) return false;

	    return true;
	}
}
