package app.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

public abstract class ValueConverter
{
    public static boolean isIntegral(final Object value)
    {
        // Short, Float, Double and every other Number type give false.
        return (value instanceof Integer) || (value instanceof Long) || (value instanceof Byte);
    }

    /**
     * Writes the int lowest byte first, and write keeps only the low 8 bits of each value:
     * 0x12345678 gives 78 56 34 12.
     */
    public static byte[] toLittleEndianBytes(final int arraySize)
    {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(0);

        byteStream.write( (byte)arraySize );
        byteStream.write( (byte)(arraySize>>>8) );
        byteStream.write( (byte)(arraySize>>>16) );
        byteStream.write( (byte)(arraySize>>>24) );

        return byteStream.toByteArray();
    }

    /**
     * Any object is parsed through its toString, so Integer 5 gives 5.0. Both null and parse
     * failures give defaultValue.
     */
    public static Double parseDoubleOr(final Object value, final Double defaultValue)
    {
        try
        {
            if( null != value )
            {
                return Double.parseDouble(value.toString());
            }
        }
        catch(final Exception e)
        {}

        return defaultValue;
    }

    /**
     * Round a double to the specified number of decimal places.
     *
     * @param valueToRound Number to be rounded.
     * @param numberOfDecimalPlaces Scale or number of digits to the right of the decimal point.
     * @return The original number with the specified number of decimal places. If there was rounding
     * that occurred, it will be represented by this new number. Otherwise, this will be the same number
     * as the original. Values of the integer part only (ten to the zero), will be represented as
     * a double with the same values as the integer portion, with ".0" as the decimal part (Ex. 5
     * would be 5.0).
     */
    public static double roundToDecimals(double valueToRound, final int numberOfDecimalPlaces)
    {
        // A negative numberOfDecimalPlaces gives factor 1, the same as zero places.
        final double multiplicationFactor = pow10(10.0, numberOfDecimalPlaces);
        double interestedInZeroDPs = valueToRound;
        final double absInterestedInZeroDPs = Math.abs(interestedInZeroDPs);
        // Rounding works on the magnitude, so halves round away from zero and the sign is restored
        // afterwards.
        final double multipliedUpValue = multiplicationFactor * absInterestedInZeroDPs;
        double result = multipliedUpValue + 0.5;
        result = Math.floor(result);

        // diff is the fraction that floor dropped. When it lies within 1e-5 of 1, the scaled value
        // sat just under a rounding boundary and is bumped up: 2.4999999 at 0 places gives 3.0.
        final double diff = (multipliedUpValue + 0.5) - result;

        if( Math.abs(1.0 - diff) < 1.0E-5 )
        {
            result++;
        }

        final double divided = result / multiplicationFactor;
        interestedInZeroDPs = divided * (valueToRound < 0 ? -1 : 1); //Number may be negative
        valueToRound = interestedInZeroDPs;

        return valueToRound;
    }

    /**
     * Both null and values ObjectCaster cannot turn into Boolean give false.
     */
    public static boolean toBoolean(final Object value)
    {
        if( null == value )
        {
            return false;
        }
        else
        {
            if( value instanceof Boolean )
            {
                return (Boolean)value;
            }
            else
            {
                try
                {
                    return (Boolean) CalendarUtils.convertType(value, 3);
                } catch(Exception e)
                {
                }

                return false;
            }
        }
    }

    /**
     * defaultValue is returned only for null or a failed cast.
     */
    public static boolean toBooleanOr (final Object value, final boolean defaultValue)
    {
        if( null != value )
        {
            if( value instanceof Boolean )
            {
                return (Boolean)value;
            }
            else
            {
                try
                {
                    return (Boolean) CalendarUtils.convertType(value, 3);
                } catch(Exception e)
                {
                }
            }
        }

        return defaultValue;
    }

    /**
     * Null or empty text gives defaultValue without calling ObjectCaster.
     */
    public static boolean parseBooleanOr(final String strValue, final boolean defaultValue)
    {
        if( !TextUtils.isEmpty( strValue ) )
        {
            try
            {
                return (Boolean) CalendarUtils.convertType(strValue, 3);
            } catch(Exception e)
            {
            }
        }

        return defaultValue;
    }

    public static double toDouble(final Object value)
    {
        return toDoubleOr(value, 0);
    }

    public static double toDoubleOr(final Object value, final double defaultValue)
    {
        if( null == value )
        {
            return defaultValue;
        }
        else
        {
            // Number types convert directly. Other types go through ObjectCaster, and its failures
            // give defaultValue.
            if( value instanceof Number )
            {
                return ((Number)value).doubleValue();
            }
            else
            {
                try
                {
                    return (Double) CalendarUtils.convertType(value, 4);
                }
                catch(final Exception e)
                {
                    return defaultValue;
                }
            }
        }
    }

    /**
     * Null gives 0.0 rather than null, and a failed cast throws.
     */
    public static Double toDoubleBoxed(final Object value)
    {
        if( null == value )
        {
            return 0.0d;
        }
        else
        {
            if( value instanceof Number )
            {
                return ((Number)value).doubleValue();
            }
            else
            {
                return (Double) CalendarUtils.convertType(value, 4);
            }
        }
    }

    public static Double toDoubleBoxedOr (final Object value, final Double defaultValue)
    {
        if( null == value )
        {
            return defaultValue;
        }
        else
        {
            if( value instanceof Number )
            {
                return ((Number)value).doubleValue();
            }
            else if( value instanceof CharSequence )
            {
                // Text is not trimmed, so whitespace-only or non-numeric text throws
                // NumberFormatException. Only empty text falls through to defaultValue.
                final String strVal = value.toString();

                if( !TextUtils.isEmpty( strVal ) )
                    return Double.parseDouble(strVal);
            }
            else
            {
                // Failures of this cast propagate to the caller.
                return (Double) CalendarUtils.convertType(value, 4);
            }

        }

        return defaultValue;
    }

    public static float toFloat(final Object value)
    {
        return toFloatOr(value, 0);
    }

    /**
     * Text is trimmed first, and blank text gives defaultValue, but a failed cast of text throws.
     * For non-text values, cast failures are printed and give defaultValue.
     */
    public static float toFloatOr(final Object value, final float defaultValue)
    {
        if( null == value )
        {
            return defaultValue;
        }
        else
        {
            if( value instanceof Number )
            {
                return ((Number)value).floatValue();
            }
            else if( value instanceof CharSequence )
            {
                final String strValue = value.toString().trim();

                if( !TextUtils.isEmpty( strValue ) )
                    return (Float) CalendarUtils.convertType(strValue, 5);
            }
            else
            {
                try
                {
                    return (Float) CalendarUtils.convertType(value, 5);
                }
                catch(final Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return defaultValue;
    }

    /**
     * Try to convert a value to Float; returns defaultValue when the value is null or empty text,
     * or when a non-text value cannot be cast.
     */
    public static Float toFloatBoxedOr(final Object value, final Float defaultValue)
    {
        if( null == value )
        {
            return defaultValue;
        }
        else
        {
            if( value instanceof Number )
            {
                return ((Number)value).floatValue();
            }
            else if( value instanceof CharSequence )
            {
                final String strValue = value.toString().trim();

                if( !TextUtils.isEmpty( strValue ) )
                    return (Float) CalendarUtils.convertType(strValue, 5);
            }
            else
            {
                try
                {
                    return (Float) CalendarUtils.convertType(value, 5);
                }
                catch(final Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return defaultValue;
    }

    public static int toInt(final Object value)
    {
        return toIntOr(value, 0);
    }

    public static int toIntOr (final Object value, final int defaultValue)
    {
        if( null != value )
        {
            if( value instanceof Number )
            {
                // intValue truncates and wraps: Double 3.9 gives 3, and Long 4294967297 gives 1.
                return ((Number)value).intValue();
            }
            else
            {
                try
                {
                    return (Integer) CalendarUtils.convertType(value, 2);
                } catch(Exception e)
                {
                }
            }
        }

        return defaultValue;
    }

    public static Integer toIntegerBoxed (final Object value)
    {
        if( null == value )
        {
            // Null gives 0, and a failed cast throws.
            return 0;
        }
        else
        {
            if( value instanceof Number )
            {
                return ((Number)value).intValue();
            }
            else
            {
                return (Integer) CalendarUtils.convertType(value, 2);
            }
        }
    }

    public static Integer toIntegerBoxedOr (final Object value, final Integer defaultValue)
    {
        if( null != value )
        {
            if( value instanceof Number )
            {
                return ((Number)value).intValue();
            }
            else
            {
                try
                {
                    return (Integer) CalendarUtils.convertType(value, 2);
                } catch(Exception e)
                {
                }
            }
        }

        return defaultValue;
    }

    public static long toLong(final Object value)
    {
        return toLongOr(value, 0L);
    }

    /**
     * when value is null or error Casting, returns default
     */
    public static long toLongOr(final Object value, final long defaultValue)
    {
        if( null != value )
        {
            if( value instanceof Number )
            {
                return ((Number)value).longValue();
            }
            else
            {
                try
                {
                    return (Long) CalendarUtils.convertType(value, 1);
                } catch(Exception e)
                {
                }
            }
        }

        return defaultValue;
    }

    public static Long toLongBoxed(final Object value)
    {
        // Null is not checked here; it is passed straight to ObjectCaster.cast.
        if( value instanceof Number )
        {
            return ((Number)value).longValue();
        }
        else
        {
            return (Long) CalendarUtils.convertType(value, 1);
        }
    }

    public static short toShortOr (final Object value, final short defaultValue)
    {
        if( null != value )
        {
            if( value instanceof Number )
            {
                // shortValue keeps only the low 16 bits: 70000 gives 4464.
                return ((Number)value).shortValue();
            }
            else
            {
                try
                {
                    return ((Number) CalendarUtils.convertType(value, 2)).shortValue();
                } catch(Exception e)
                {
                }
            }
        }

        return defaultValue;
    }

    /** calculate  (powerOfNumber) ^ (exponent) by repeated multiplication **/
    public static double pow10(final double powerOfNumber, final int exponent)
    {
        double result = 1;

        // An exponent of 0 or below returns 1. pow10(10, 3) is 1000.0.
        for( int i = 0; i < exponent; i++ )
        {
            result *= powerOfNumber;
        }

        return result;
    }

    /** split a double into an array of double with integer part and resident fraction part **/
    public static double[] splitIntegerFraction (final double number)
    {
        // The int cast truncates toward zero and clamps to the int range: 3.75 gives {3.0, 0.75}
        // and -3.75 gives {-3.0, -0.75}. Beyond Integer.MAX_VALUE the excess lands in the fraction
        // part.
        final double integerPart = (int)number;
        final double fractionPart = number - integerPart;

        return new double[] {integerPart, fractionPart};
    }


    /**
     * Rounds a specified value to a specified number of fractional digits. A remainder within 1e-6 of
     * one half rounds up only when the last kept digit is odd.
     * @param value The value to round.
     * @param places The number of fractional digits to return in the rounded result.
     * @return A value with the precision of value and a number of fractional digits equal to places.
     */
    public static double roundHalfEven(final double value, final double places)
    {
        if( value < 0 )
        {
            // A negative value is rounded as its magnitude and then negated, so ties are treated
            // the same on both sides of zero.
            return -roundHalfEven(-value, places);
        }

        final double[] wholeSplitted = splitIntegerFraction(value);
        final double integerPart = wholeSplitted[0];
        // places is truncated toward zero. A negative count gives multiplier 1, as zero does.
        final double intPlaces = (int)places;
        final double[] placesSplitted = splitIntegerFraction(wholeSplitted[1] * pow10(10, (int)intPlaces));
        double result = placesSplitted[0];
        final double valueToRound = placesSplitted[1];

        // The tolerance absorbs binary error. For 2.345 at 2 places the remainder is only near
        // 0.5; the last kept digit 4 is even, so the result is 2.34, while 2.355 gives 2.36.
        final double comparer = Math.abs(valueToRound - 0.5);

        //Check if valueToRound is 0.5 or close
        if( comparer < 1.0E-6 )
        //If the last kept digit (of the integer part at 0 places) is even should stay as it is, else sum one unit
        {
            if( 0 != ((long)(intPlaces > 0 ? result : integerPart) & 0x1L) )
            {
                result++;
            }
        }
        else if( valueToRound > 0.5f )
        {
            result++;
        }

        return (integerPart + result / pow10(10.0f, (int)intPlaces));
    }
}
