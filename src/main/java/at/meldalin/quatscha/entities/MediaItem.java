package at.meldalin.quatscha.entities;

/**
 * A media (content) category of a server, as stored in the qzcategories table.
 */
public class MediaItem
{
	public int serverId;
	public int categoryId;
	public String name;
	public boolean notify;

	public MediaItem(int serverId, int categoryId, String name, boolean notify)
	{
		this.serverId = serverId;
		this.categoryId = categoryId;
		this.name = name;
		this.notify = notify;
	}
}
