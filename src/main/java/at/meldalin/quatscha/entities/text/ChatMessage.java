package at.meldalin.quatscha.entities.text;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A parsed chat line: its type, the styled text parts and the values of data tags
 * (e.g. "picmsg", "action"). attributes stays null while no data tag was found.
 */
public class ChatMessage
{
	private ChatMessageType type = ChatMessageType.TEXT;
	private final List<MessagePart> parts = new ArrayList<MessagePart>();
	public HashMap<String, String> attributes;

	public ChatMessageType getType()
	{
		return type;
	}

	public void setType(ChatMessageType type)
	{
		this.type = type;
	}

	public List<MessagePart> getParts()
	{
		return parts;
	}

	public void putAttribute(String key, String value)
	{
		if (attributes == null) attributes = new HashMap<String, String>();
		attributes.put(key, value);
	}

	/**
	 * The visible parts in order, each styled with the spans of its styles.
	 */
	public Spannable toSpannable()
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		for (MessagePart part : parts)
		{
			if (part.getText() == null || !part.isVisible()) continue;
			int start = ssb.length();
			ssb.append(part.getText());
			int end = ssb.length();
			if (start == end) continue;
			for (TextStyle<?> style : part.getSpans())
			{
				Object span = style.createSpan();
				if (span != null) ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ssb;
	}
}
