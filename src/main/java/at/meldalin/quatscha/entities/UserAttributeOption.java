/*
 * Holds one selectable attribute option, built either from a MessageCodec stream or directly from
 * values; in both cases the flags come from the caller and are not read from the stream.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;

public class UserAttributeOption
{
	/**
	 * Reads the option id, two UTF-8 strings and the sort order in this fixed order, so the sender
	 * must write them the same way.
	 */
	public UserAttributeOption(MessageCodec codec, int flags) throws IOException {
		optionId = codec.readInt();
		label = codec.readUtf8String();
		text = codec.readUtf8String();
		sortOrder = codec.readInt();
		
		this.flags = flags;
	}
	
	public UserAttributeOption(int optionId, String valueId, String selectionMask, int index, int i) {
		this.optionId = optionId;
		this.label = valueId;
		this.text = selectionMask;
		this.sortOrder = index;
		this.flags = i;
	}

	public int optionId;
	public String label;
	public String text;
	public int sortOrder;
	public int flags;
}
