package at.meldalin.quatscha.entities.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * A markup tag of a chat line: "[name]" or "[name=value]" up to "[/name]". Styles with a value
 * keep it in value once parse accepted it. Two styles are equal when name and value are equal.
 */
public abstract class TextStyle<T>
{
	/** Tags whose value is message data (read through ChatMessage.attributes), not display. */
	private static final String[] ATTRIBUTE_TAGS = { "action", "id", "ctype", "owner", "picmsg", "livecontentid", "agerating" };

	private final String name;
	protected T value;

	protected TextStyle(String name)
	{
		this.name = name;
	}

	/**
	 * A new style for the tag name (case is ignored), or null for an unknown tag.
	 */
	public static TextStyle<?> fromTag(String tag)
	{
		if (tag == null) return null;
		String name = tag.toLowerCase();
		if (name.equals(BoldStyle.NAME)) return new BoldStyle();
		if (name.equals(ColorStyle.NAME)) return new ColorStyle();
		if (name.equals(UserStyle.NAME)) return new UserStyle();
		for (String attribute : ATTRIBUTE_TAGS)
		{
			if (attribute.equals(name)) return new AttributeStyle(name);
		}
		return null;
	}

	public String getName()
	{
		return name;
	}

	public T getValue()
	{
		return value;
	}

	/**
	 * True if the tag must carry a value ("[name=value]").
	 */
	public boolean hasValue()
	{
		return false;
	}

	/**
	 * Takes the tag's value; false if it is not valid for this style.
	 */
	public boolean parse(String value, ChatMessage msg)
	{
		return false;
	}

	/**
	 * False for tags whose enclosed text is not shown.
	 */
	public boolean getVisible()
	{
		return true;
	}

	/**
	 * The span applied to the text of this style, or null for none.
	 */
	public Object createSpan()
	{
		return null;
	}

	@Override
	public int hashCode()
	{
		return 31 * name.hashCode() + (value == null ? 0 : value.hashCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		TextStyle<?> other = (TextStyle<?>) obj;
		return name.equals(other.name) && (value == null ? other.value == null : value.equals(other.value));
	}

	/** "[bold]" */
	public static class BoldStyle extends TextStyle<Void>
	{
		static final String NAME = "bold";

		public BoldStyle()
		{
			super(NAME);
		}

		@Override
		public Object createSpan()
		{
			return new StyleSpan(Typeface.BOLD);
		}
	}

	/** "[col=#RRGGBB]" */
	public static class ColorStyle extends TextStyle<Integer>
	{
		static final String NAME = "col";

		public ColorStyle()
		{
			super(NAME);
		}

		@Override
		public boolean hasValue()
		{
			return true;
		}

		@Override
		public boolean parse(String value, ChatMessage msg)
		{
			try
			{
				this.value = Color.parseColor(value);
				return true;
			}
			catch (IllegalArgumentException e)
			{
				return false;
			}
		}

		@Override
		public Object createSpan()
		{
			return value != null ? new ForegroundColorSpan(value) : null;
		}
	}

	/**
	 * "[picmsg=url]" etc.: stores the value in the message's attributes; enclosed text is hidden.
	 */
	public static class AttributeStyle extends TextStyle<String>
	{
		public AttributeStyle(String name)
		{
			super(name);
		}

		@Override
		public boolean hasValue()
		{
			return true;
		}

		@Override
		public boolean parse(String value, ChatMessage msg)
		{
			this.value = value;
			if (msg != null) msg.putAttribute(getName(), value);
			return true;
		}

		@Override
		public boolean getVisible()
		{
			return false;
		}
	}
}
