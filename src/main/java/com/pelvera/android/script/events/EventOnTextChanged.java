package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnTextChanged extends EventParamObject
{
	@ScriptAllowed
	public final String oldText;

	@ScriptAllowed
	public final int oldLength;

	@ScriptAllowed
	public final String newText;

	@ScriptAllowed
	public final int newLength;

	@ScriptAllowed
	public final String keyPressed;

	/**
	 * Null or empty texts become "" with length 0. The start and before values are not stored.
	 */
	public EventOnTextChanged(IXoneApp appData, IXoneObject objItem, String target, CharSequence newtext, CharSequence oldtext, int start, int before, int count)
	{
		super(appData, objItem, target);

		if(TextUtils.isEmpty(oldtext))
		{
			oldText = "";
			oldLength = 0;
		}
		else
		{
			oldText = oldtext.toString();
			oldLength = oldtext.length();
		}

		if(TextUtils.isEmpty(newtext))
		{
			newText = "";
			newLength = 0;
		}
		else
		{
			newText = newtext.toString();
			newLength = newtext.length();
		}

		// A key is reported only when the text grew, both texts are non-empty and count is
		// positive. It takes the character at index start+count-1 of the new text: old "ab", new "abc",
		// start 2, count 1 gives "c". subSequence throws if start+count exceeds the new length.
		if(newLength > oldLength && !TextUtils.isEmpty(oldtext) && !TextUtils.isEmpty(newtext) && count > 0)
			keyPressed = newtext.subSequence(start + count - 1, start + count).toString();
		else
			keyPressed = "";

	}

	public boolean isTextUnchanged()
	{
		return TextUtils.equals(newText, oldText);
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "Event onTextChanged.\n" +
				"New text: " + newText + "\n" +
				"Old text: " + oldText + "\n" +
				"Key pressed: " + keyPressed +
				super.toString();
	}
}
