package at.meldalin.quatscha.entities.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A run of text together with the styles that apply to all of it.
 */
public class MessagePart
{
	private String text;
	private final List<TextStyle<?>> spans = new ArrayList<TextStyle<?>>();

	public MessagePart(String text)
	{
		this.text = text;
	}

	/**
	 * The styles are copied, so later changes to the given collection do not reach this part.
	 */
	public MessagePart(String text, Collection<TextStyle<?>> spans)
	{
		this(text);
		addSpans(spans);
	}

	public void addSpans(Collection<TextStyle<?>> styles)
	{
		if (styles != null) spans.addAll(styles);
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public List<TextStyle<?>> getSpans()
	{
		return spans;
	}

	/**
	 * A part is shown only when all of its styles are visible.
	 */
	public boolean isVisible()
	{
		for (TextStyle<?> style : spans)
		{
			if (!style.getVisible()) return false;
		}
		return true;
	}
}
