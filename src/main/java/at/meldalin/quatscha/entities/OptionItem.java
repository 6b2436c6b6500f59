package at.meldalin.quatscha.entities;

/**
 * Identity is locationId plus index; name and shortName are ignored by equals and hashCode.
 */
public class OptionItem
{
	public int index;
	public int locationId;
	public String name;
	public String shortName;
	
	public OptionItem(int index, int locationId, String name, String shortName)
    {
	    super();
	    this.index = index;
	    this.locationId = locationId;
	    this.name = name;
	    this.shortName = shortName;
    }

	/**
	 * Returns only the name, which may be null.
	 */
	public String toString()
	{
		return this.name;
	}
	
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + locationId;
		result = prime * result + index;
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		OptionItem other = (OptionItem) obj;
		if (locationId != other.locationId) return false;
		if (index != other.index) return false;

	    return true;
	}
}
