/*
 * Parses a decimal float with optional sign, fraction and exponent from a range of a string
 * without allocating, and records in pos where reading stopped. Digits accumulate into a long
 * mantissa, while digitsAfter holds a power-of-ten shift. The result is the mantissa cast to float
 * and scaled through the two power tables. Every failure returns NaN, so callers trust pos only
 * when the result is a number.
 */
package app.view;

public final class FloatParser
{
	/**
	 * Index just past the last consumed character; parse sets it to start on entry.
	 */
	public int pos;

	public final static float[] POSITIVE_POWERS_OF_TEN =
	{
		1e0f, 1e1f, 1e2f, 1e3f, 1e4f, 1e5f, 1e6f, 1e7f, 1e8f, 1e9f,
		1e10f, 1e11f, 1e12f, 1e13f, 1e14f, 1e15f, 1e16f, 1e17f, 1e18f, 1e19f,
		1e20f, 1e21f, 1e22f, 1e23f, 1e24f, 1e25f, 1e26f, 1e27f, 1e28f, 1e29f,
		1e30f, 1e31f, 1e32f, 1e33f, 1e34f, 1e35f, 1e36f, 1e37f, 1e38f
	};

	public final static float[] NEGATIVE_POWERS_OF_TEN =
	{
		1e0f, 1e-1f, 1e-2f, 1e-3f, 1e-4f, 1e-5f, 1e-6f, 1e-7f, 1e-8f, 1e-9f,
		1e-10f, 1e-11f, 1e-12f, 1e-13f, 1e-14f, 1e-15f, 1e-16f, 1e-17f, 1e-18f, 1e-19f,
		1e-20f, 1e-21f, 1e-22f, 1e-23f, 1e-24f, 1e-25f, 1e-26f, 1e-27f, 1e-28f, 1e-29f,
		1e-30f, 1e-31f, 1e-32f, 1e-33f, 1e-34f, 1e-35f, 1e-36f, 1e-37f, 1e-38f
	};

	public int getPos()
	{
		return pos;
	}

	public float parse(String text, final int start, final int end)
	{
		this.pos = start;
		if (start >= end)
			return Float.NaN;

		boolean neg = false;

		switch (text.charAt(start))
		{
			case '+':
			{
				pos = start + 1;
				break;
			}
			case '-':
			{
				neg = true;
				pos = start + 1;
				break;
			}
		}
		final int beforeDigits = pos;

		long digits = 0;
		int digitsCount = 0;
		// Holds pending zeros after a nonzero digit; without a point they become the final shift,
		// so "1200" ends with digits 12 and digitsAfter 2.
		int digitsAfter = 0;

		// Counts leading zeros before the first nonzero digit.
		int digitsBefore = 0;
		int exponent = 0;
		boolean hasPoint = false;
		int pointPos = 0;

		while (pos < end)
		{
			char ch = text.charAt(pos);
			if (ch == '0')
			{
				// Zeros are only committed once a following non-zero digit shows up
				if (digitsCount == 0)
					++digitsBefore;
				else
					++digitsAfter;
			}
			else if ((ch >= '1') && (ch <= '9'))
			{
				digitsCount += digitsAfter;
				while (digitsAfter > 0)
				{
					// Comparing against Long.MAX_VALUE / 10 before each multiply stops digits from
					// overflowing, and the sign test after the addition catches a wrap on the
					// final digit.
					if (digits > 922337203685477580l)
						return Float.NaN;
					digits *= 10;
					--digitsAfter;
				}
				if (digits > 922337203685477580l)
					return Float.NaN;
				digits = (digits * 10) + (ch - '0');
				++digitsCount;
				if (digits < 0)
					return Float.NaN;
			}
			else if (ch == '.')
			{
				if (hasPoint)
					break;
				pointPos = pos - beforeDigits;
				hasPoint = true;
			}
			else break;
			++pos;
		}

		// Rejects a point that was the last character consumed, as in "5.".
		if (hasPoint && (pos == (beforeDigits + pointPos + 1)))
			return Float.NaN;

		// An all-zero number such as "000" counts as one digit with mantissa 0, while input with
		// no digits at all fails.
		if (digitsCount == 0)
		{
			if (digitsBefore == 0)
				return Float.NaN;
			else ++digitsCount;
		}

		// Example "12.50": digits 125, digitsCount 3, pointPos 2 and digitsBefore 0 give
		// digitsAfter = 2 - 0 - 3 = -1, so the pending trailing zero is discarded and 125 × 1e-1 =
		// 12.5.
		if (hasPoint)
			digitsAfter = pointPos - digitsBefore - digitsCount;

		if (pos < end)
		{
			char ch = text.charAt(pos);
			if ((ch == 'E') || (ch == 'e'))
			{
				++pos;
				if (pos == end)
					return Float.NaN;
				ch = text.charAt(pos);

				boolean negExp = false;
				boolean illegalExp = false;
				switch (ch)
				{
					case '+':
					{
						++pos;
						break;
					}
					case '-':
					{
						negExp = true;
						++pos;
						break;
					}
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
					{
						break;
					}
					default:
					{
						// An 'e' followed by neither a sign nor a digit is stepped back over, so
						// pos rests on the 'e' and the mantissa alone is returned.
						--pos;
						illegalExp = true;
						break;
					}
				}

				if (!illegalExp)
				{
					final int beforeExpDigits = pos;

					while (pos < end)
					{
						ch = text.charAt(pos);
						if ((ch >= '0') && (ch <= '9'))
						{
							// Rejects exponent digits that would overflow int.
							if (exponent > (Integer.MAX_VALUE - (ch - '0')) / 10)
								return Float.NaN;

							exponent = (exponent * 10) + (ch - '0');
							++pos;
						}
						else break;
					}

					// A sign with no exponent digits after it fails.
					if (pos == beforeExpDigits) return Float.NaN;

					if (negExp) digitsAfter -= exponent;
					else digitsAfter += exponent;
				}
			}
		}

		// Magnitudes outside roughly the float range are rejected up front instead of overflowing
		// or underflowing.
		final int totalPow10 = digitsCount + digitsAfter;
		if ((totalPow10 > 39) || (totalPow10 < -44 ))
			return Float.NaN;

		float result = digits;
		if (digits != 0)
		{
			if (digitsAfter > 0)
				result *= POSITIVE_POWERS_OF_TEN[digitsAfter];
			else if (digitsAfter < 0)
			{
				// Scale in steps so the table index stays within range
				while (digitsAfter < -38)
				{
					// Example: digitsAfter -45 becomes -25 after one step, which leaves a valid
					// table index of 25.
					result = (float) (result * 1e-20);
					digitsAfter += 20;
				}
				result *= NEGATIVE_POWERS_OF_TEN[-digitsAfter];
			}
		}

		return neg ? -result : result;
	}
}
