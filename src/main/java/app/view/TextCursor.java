/*
 * A cursor over a trimmed string that reads numbers, units, flags, words, quoted text and
 * identifiers, advancing pos as it consumes characters. Failed reads return null or NaN; some
 * restore pos and others leave it where scanning stopped, so callers should check each result
 * before reading on. Floats are delegated to one shared FloatParser, and skipComma lets the
 * readers accept lists separated by commas or spaces.
 */
package app.view;

import java.util.Locale;

public class TextCursor
{
	public final String text;
	public final int length;
	public int pos;
	public final FloatParser floatParser;

	public TextCursor(String text)
	{
		this.pos = 0;
		this.floatParser = new FloatParser();
		this.text = text.trim();
		this.length = this.text.length();
	}

	public void skipWhitespace()
	{
		while (pos < length)
		{
			if (isWhitespace(text.charAt(pos)))
				++pos;
			else return;
		}
	}

	/**
	 * Advances one character and returns the new current character, or -1 once pos reaches the
	 * end; at the end it does not move.
	 */
	public int next()
	{
		if (pos == length) return -1;

		++pos;
		if (pos < length)
			return text.charAt(pos);
		else return -1;
	}

	/**
	 * Peeks only: the run up to the next whitespace is returned, but pos is reset, so nothing is
	 * consumed.
	 */
	public String readWord()
	{
		int start = pos;
		while (!atEnd() && !isWhitespace(text.charAt(pos)))
			++pos;
		String result = text.substring(start, pos);
		pos = start;
		return result;
	}

	/**
	 * defValue acts as a chain guard, so a null result from an earlier read yields null without
	 * consuming input.
	 */
	public Boolean readBoolean(Object defValue)
	{
		if (defValue == null)
			return null;

		skipComma();
		return readFlag();
	}

	/**
	 * A NaN from an earlier read propagates without consuming input.
	 */
	public float readFloatAfter(float defaultValule)
	{
		if (Float.isNaN(defaultValule))
			return Float.NaN;

		skipComma();
		return readFloat();
	}

	public float readFloatAfterBoolean(Boolean defaultValule)
	{
		if (defaultValule == null)
			return Float.NaN;

		skipComma();
		return readFloat();
	}

	public boolean acceptChar(char charToAccept)
	{
		boolean result = (pos < length) && (text.charAt(pos) == charToAccept);
		if (result) pos = pos + 1;
		return result;
	}

	public boolean acceptString(String stringToAccept)
	{
		int strLength = stringToAccept.length();
		// The bounds test runs first so substring cannot reach past the end.
		boolean result = (pos <= (length - strLength)) && text.substring(pos, pos + strLength).equals(stringToAccept);
		if (result) pos = pos + strLength;
		return result;
	}

	public boolean atEnd()
	{
		return (pos == length);
	}

	public boolean atLetter()
	{
		if (pos == length) return false;
		final char curPos = text.charAt(pos);
		return ((curPos >= 'a') && (curPos <= 'z')) || ((curPos >= 'A') && (curPos <= 'Z'));
	}

	public boolean isNewline(int codePoint)
	{
		return (codePoint == '\n') || (codePoint == '\r');
	}

	public boolean isWhitespace(int value)
	{
		return (value == ' ') || isNewline(value) || (value == '\t');
	}

	public Integer readChar()
	{
		if (pos == length) return null;

		int ret = text.charAt(pos);
		++pos;
		return ret;
	}

	public Boolean readFlag()
	{
		if (pos == length) return null;

		char peek = text.charAt(pos);
		if ((peek == '0') || (peek == '1'))
		{
			++pos;
			return (peek == '1');
		}
		else return null;
	}

	public float readFloat()
	{
		float result = floatParser.parse(text, pos, length);
		if (!Float.isNaN(result))
			pos = floatParser.getPos();
		return result;
	}

	// Reads a name followed by optional whitespace and '('; the position is restored when no '(' follows
	public String readFunctionName()
	{
		if (atEnd()) return null;

		int staring = pos;

		// When the current character is not a letter the name is empty, so input "(" returns "".
		int cur = text.charAt(pos);
		while (((cur >= 'a') && (cur <= 'z')) || ((cur >= 'A') && (cur <= 'Z')))
			cur = next();

		final int savedPos = pos;

		while (isWhitespace(cur))
			cur = next();

		if (cur == '(')
		{
			++pos;
			String ret = text.substring(staring, savedPos);
			return ret;
		}
		else
		{
			pos = staring;
			return null;
		}
	}

	/**
	 * A number without a recognised unit defaults to LengthUnit.Px.
	 */
	public UnitValue readUnitValue()
	{
		final float result = readFloat();
		if (Float.isNaN(result)) return null;

		final LengthUnit unit = readUnit();
		return new UnitValue(result, (unit != null) ? unit : LengthUnit.Px);
	}

	public String readQuoted()
	{
		if (atEnd()) return null;

		int savePos = pos;
		char firstChar = text.charAt(pos);
		if ((firstChar != '\'') && (firstChar != '\"'))
			return null;

		// Example: for 'abc' the scan stops on the closing quote, abc is returned and pos moves
		// past the quote. An unmatched quote restores pos.
		int peek = next();

		while ((peek != -1) && (peek != firstChar))
			peek = next();

		if (peek == -1)
		{
			pos = savePos;
			return null;
		}

		final int endPos = pos++;
		String ret = text.substring(savePos + 1, endPos);
		return ret;
	}

	public String readToken()
	{
		return readUntilMode(' ', false);
	}

	public String readUntil(char char2)
	{
		return readUntilMode(char2, false);
	}

	/**
	 * Returns null without moving when the first character is the stop character or disallowed
	 * whitespace. Otherwise pos stops on the stop character or on whitespace, and neither is
	 * consumed.
	 */
	public String readUntilMode(char char2, boolean spacesAllowed)
	{
		if (atEnd()) return null;

		final char first = text.charAt(pos);
		if ((!spacesAllowed && isWhitespace(first)) || (first == char2))
			return null;

		final int start = pos;
		int peek = next();
		while ((peek != -1) && (peek != char2))
		{
			if (!spacesAllowed && isWhitespace(peek))
				break;
			peek = next();
		}

		String match = text.substring(start, pos);
		return match;
	}

	public String readUntilAllowingSpace(char stop)
	{
		return readUntilMode(stop, true);
	}

	public LengthUnit readUnit()
	{
		if (atEnd()) return null;

		if (text.charAt(pos) == '%')
		{
			++pos;
			return LengthUnit.Percent;
		}

		// Other units are exactly two letters, capitalised and matched against the LengthUnit
		// constant names. No match leaves pos unchanged.
		final int leftLength = length - pos;
		if (leftLength >= 2)
		{
			try
			{
				// Example: "PX" and "px" both become "Px", which matches LengthUnit.Px.
				final String unitAsStr = text.substring(pos, pos + 1).toUpperCase(Locale.US)
						+ text.substring(pos + 1, pos + 2).toLowerCase(Locale.US);
				final LengthUnit unit = LengthUnit.valueOf(unitAsStr);
				pos += 2;
				return unit;
			}
			catch (IllegalArgumentException err)
			{
				return null;
			}
		}
		else return null;
	}

	public String readIdentifier()
	{
		if (atEnd()) return null;

		int start = pos;
		char ch = text.charAt(start);

		if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')))
		{
			// At the end next returns -1, which casts to a non-letter char, so the loop stops.
			ch = (char) next();
			while (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')))
				ch = (char) next();

			return text.substring(start, pos);
		}
		else
		{
			pos = start;
			return null;
		}
	}

	/**
	 * The comma and surrounding whitespace stay consumed even when the float that follows fails to
	 * parse.
	 */
	public float readSeparatedFloat()
	{
		skipComma();
		float result = floatParser.parse(text, pos, length);
		if (!Float.isNaN(result))
			pos = floatParser.getPos();
		return result;
	}

	public String readRest()
	{
		if (atEnd()) return null;

		final int start = pos;
		pos = length;
		return text.substring(start);
	}

	/**
	 * Leading whitespace is consumed even when no comma follows. The method returns true only when
	 * a comma was skipped, and in that case it also skips the whitespace after it.
	 */
	public boolean skipComma()
	{
		skipWhitespace();
		if (pos == length) return false;

		final char start = text.charAt(pos);
		if (start != ',') return false;

		++pos;
		skipWhitespace();
		return true;
	}
}
