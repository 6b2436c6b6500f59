/*
 * Parses the tag value as a user id and makes the enclosed text a bold, tappable span;
 * TextStyle.fromTag creates it for "user" and ChatMessage.toSpannable applies the span.
 */
package at.meldalin.quatscha.entities.text;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import at.meldalin.quatscha.util.UIUtils;

/**
 * "[user=userId]nickname[/user]": a mention of a user; tapping it opens the profile.
 */
public class UserStyle extends TextStyle<Integer>
{
	static final String NAME = "user";

	public UserStyle()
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
			// Surrounding spaces are allowed, so " 42 " gives 42.
			this.value = Integer.parseInt(value.trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public int getUserId()
	{
		return value != null ? value : -1;
	}

	@Override
	public Object createSpan()
	{
		// The id is read once here, so the span keeps it.
		final int userId = getUserId();
		return new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				UIUtils.openProfile(widget.getContext(), userId);
			}

			@Override
			public void updateDrawState(TextPaint ds)
			{
				// The super call is skipped, so no link colour or underline is drawn.
				ds.setTypeface(Typeface.DEFAULT_BOLD);
			}
		};
	}
}
