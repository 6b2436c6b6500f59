package at.meldalin.quatscha.entities.text;

/**
 * Kind of a chat line. The code is the message type number on the wire (see ChatEntry), the tag
 * is the command word that selects the type when a line starts with "/" + tag + " ".
 */
public enum ChatMessageType
{
	TEXT(1, "text"),
	WHISPER(2, "whisper"),
	SYSTEM(20, "system"),
	INVITATION(21, "invitation"),
	GROUP(26, "group"),
	GROUPSYSTEM(27, "groupsystem"),
	SCREAM(3, "scream"),
	YODEL(4, "yodel"),
	WHINE(5, "whine"),
	THINK(6, "think"),
	MIMBLE(7, "mimble"),
	EXULT(8, "exult"),
	SING(9, "sing"),
	YAWN(10, "yawn"),
	LAUGH(11, "laugh"),
	GRIN(22, "grin"),
	ASK(23, "ask"),
	BLUBBER(24, "blubber"),
	VIP(25, "vip");

	private final int code;
	private final String tag;

	ChatMessageType(int code, String tag)
	{
		this.code = code;
		this.tag = tag;
	}

	public String getTag()
	{
		return tag;
	}
}
