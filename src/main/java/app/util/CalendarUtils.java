package app.util;

import android.text.TextUtils;

import app.error.Throwables;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class CalendarUtils {
    /**
     * Only these codes are named as constants; the others appear as literals here and in
     * ObjectFormatter: 1 Long, 2 Integer, 3 Boolean, 4 Double, 5 Float, 102 Calendar, and -1 for
     * anything unrecognised.
     */
    public static final int TYPE_STRING = 100;
    public static final int TYPE_DATE = 101;
    public static final int TYPE_NULL = 103;

    /**
     * A null value stays null whatever the target. Otherwise the class is mapped to a code, so a
     * class typeCodeOfClass does not match becomes target -1; this includes Object and primitives
     * such as int, whose name is not listed.
     */
    public static Object convertToClass(Object value, Class clazz) {
        if (value == null) {
            return null;
        } else {
            int typeTo = typeCodeOfClass(clazz);
            return convertType(value, typeTo);
        }
    }

    /**
     * Returns the value itself when the source and target codes match, and the toString of any
     * value for a String target. Pairs with no branch end in null rather than an exception.
     * Examples are any non-Date source with a Date (101) target, a Boolean source with a Calendar
     * target, and a Calendar source with a Boolean target.
     */
    public static Object convertType(Object value, int typeTo) {
        int typeFrom = typeCodeOfValue(value);
        if (typeFrom == typeTo) {
            return value;
        } else {
            if (typeTo == 100) {
                return value.toString();
            }

            Object result;
            // Unhandled targets fall through to the next source type's handling
            switch(typeFrom) {
                // An unrecognised source kind (-1) is handled like text, through its toString.
                case -1:
                case 100:
                    String svalue = value.toString();
                    // Integral targets retry through double parsing, which truncates toward zero.
                    // For example, "12.7" fails Long.parseLong, parses as 12.7 and becomes 12L.
                    // Text that is not a number at all lets the second NumberFormatException
                    // escape.
                    if (typeTo == 1) {
                        try {
                            result = Long.parseLong(svalue);
                        } catch (NumberFormatException ex) {
                            result = Double.valueOf(Double.parseDouble(svalue)).longValue();
                        }

                        return result;
                    } else if (typeTo == 2) {
                        try {
                            result = Integer.parseInt(svalue);
                        } catch (NumberFormatException ex) {
                            result = Double.valueOf(Double.parseDouble(svalue)).intValue();
                        }

                        return result;
                    } else if (typeTo == 3) {
                        // Boolean parsing is left to StringUtils.parseBoolean, with false passed
                        // as the fallback.
                        return StringUtils.parseBoolean(svalue, false);
                    } else if (typeTo == 4) {
                        return Double.parseDouble(svalue);
                    } else if (typeTo == 5) {
                        // Unlike the other numeric targets, an unparseable float is reported as a
                        // RuntimeException with the message Type Mismatch.
                        try {
                            return Float.parseFloat(svalue);
                        } catch (NumberFormatException ex) {
                            throw new RuntimeException("Type Mismatch");
                        }
                    } else if (typeTo == 102) {
                        // Starts from the current moment, so an empty string yields a Calendar for
                        // now instead of failing.
                        Calendar calendar = Calendar.getInstance();
                        if (!TextUtils.isEmpty(svalue)) {
                            // A hyphen at index 4 marks a year-first value. The full date-time
                            // layout is tried first and the date-only layout second; a failure of
                            // the second surfaces unchecked through parseDate.
                            if (svalue.indexOf("-") == 4) {
                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                    calendar.setTime(sdf.parse(svalue));
                                    return calendar;
                                } catch (ParseException ex) {
                                    calendar.setTime(parseDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US), svalue));
                                }
                            } else {
                                // Any other text is parsed with the platform's default short
                                // date-and-time DateFormat for the current locale.
                                DateFormat df = DateFormat.getInstance();
                                calendar.setTime(parseDate(df, svalue));
                            }
                        }

                        return calendar;
                    }
                    break;
                case 1:
                    if (typeTo == 2) {
                        // This narrowing keeps only the low 32 bits, so a Long beyond the int
                        // range wraps around.
                        return (int)((Long)value).longValue();
                    } else if (typeTo == 3) {
                        // Any nonzero number becomes true and zero becomes false.
                        return ((Long)value).longValue() != 0L;
                    } else if (typeTo == 4) {
                        return (double)(Long)value;
                    } else if (typeTo == 5) {
                        return (float)(Long)value;
                    } else if (typeTo == 102) {
                        // Numbers are read as milliseconds since the epoch when a Calendar is
                        // built from them.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(((Long)value).longValue()));
                        return calendar;
                    }
                case 2:
                    if (typeTo == 1) {
                        return ((Integer)value).longValue();
                    } else if (typeTo == 102) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(((Integer)value).longValue()));
                        return calendar;
                    } else if (typeTo == 3) {
                        return ((Integer)value).longValue() != 0L;
                    } else if (typeTo == 4) {
                        return ((Integer)value).doubleValue();
                    } else if (typeTo == 5) {
                        return ((Integer)value).floatValue();
                    }
                case 3:
                    if (typeTo == 1) {
                        // true maps to 1 and false maps to 0 in every numeric width.
                        return (long)((Boolean)value?1:0);
                    } else if (typeTo == 2) {
                        return ((Boolean)value)?1:0;
                    } else if (typeTo == 4) {
                        return (double)((Boolean)value?1:0);
                    } else if (typeTo == 5) {
                        return (float)((Boolean)value?1:0);
                    } else if (typeTo == 102) {
                        return null;
                    }
                case 4:
                    if (typeTo == 1) {
                        // Double-to-integral conversion truncates toward zero and saturates at the
                        // target type's limits, following Java's narrowing rules.
                        return ((Double)value).longValue();
                    } else if (typeTo == 2) {
                        return ((Double)value).intValue();
                    } else if (typeTo == 3) {
                        return ((Double)value).doubleValue() != 0.0D;
                    } else if (typeTo == 5) {
                        return ((Double)value).floatValue();
                    } else if (typeTo == 102) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(((Double)value).longValue()));
                        return calendar;
                    }
                case 5:
                    if (typeTo == 1) {
                        return (long)((Float)value).floatValue();
                    } else if (typeTo == 2) {
                        return (int)((Float)value).floatValue();
                    } else if (typeTo == 3) {
                        return ((Float)value).floatValue() != 0.0F;
                    } else if (typeTo == 4) {
                        return (double)((Float)value).floatValue();
                    } else if (typeTo == 102) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date((long)((Float)value).floatValue()));
                        return calendar;
                    }
                case 102:
                    if (typeTo == 1) {
                        // A Calendar converts to its epoch milliseconds; the int target truncates
                        // that count to 32 bits.
                        return ((Calendar)value).getTime().getTime();
                    } else if (typeTo == 2) {
                        return (int)((Calendar)value).getTime().getTime();
                    } else if (typeTo == 3) {
                        return null;
                    } else if (typeTo == 4) {
                        return (double)((Calendar)value).getTime().getTime();
                    } else if (typeTo == 5) {
                        return (float)((Calendar)value).getTime().getTime();
                    }
                // A Date source breaks straight to the conversions below. With a Boolean target,
                // or another target not listed there, it ends in the final null.
                case 101:
                    break;
                default:
                    return null;
            }

            if (typeTo == 1) {
                return ((Date)value).getTime();
            } else if (typeTo == 2) {
                return (int)((Date)value).getTime();
            } else if (typeTo == 4) {
                return (double)((Date)value).getTime();
            } else if (typeTo == 5) {
                return (float)((Date)value).getTime();
            } else if (typeTo == 102) {
                // This path builds a GregorianCalendar directly, while the other paths use
                // Calendar.getInstance.
                Calendar calendar = new GregorianCalendar();
                calendar.setTime((Date)value);
                return calendar;
            } else {
                return null;
            }
        }
    }

    public static boolean eitherIsDouble(Object o1, Object o2) {
        if (o1 instanceof Double) {
            return true;
        } else if (o2 instanceof Double) {
            return true;
        }
        return false;
    }

    /**
     * Looks at the runtime classes only, so an Integer or a numeric String does not count as a
     * Long.
     */
    public static boolean eitherIsLong(Object o1, Object o2) {
        if (o1 instanceof Long) {
            return true;
        } else if (o2 instanceof Long) {
            return true;
        }
        return false;
    }

    /**
     * Null equals only null. Before comparing, Integer widens to Long, Float to Double and Date to
     * Calendar. So Integer 5 against Integer 5 compares Long 5 with Long 5 and matches, and two
     * Dates compare as Calendars built the same way.
     */
    public static boolean valuesEqual(Object v1, Object v2) {
        if (v1 == null && v2 == null) {
            return true;
        }
        if ((v1 != null && v2 == null) || (v1 == null && v2 != null)) {
            return false;
        }

        Object original1 = v1;
        Object original2 = v2;

        if (v1 instanceof Integer) {
            v1 = ((Integer) v1).longValue();
        } else {
            if (v1 instanceof Float) {
                v1 = ((Float) v1).doubleValue();
            } else {
                if (v1 instanceof Date) {
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime((Date) v1);

                    v1 = c1;
                }
            }
        }

        if (v2 instanceof Integer) {
            v2 = ((Integer) v2).longValue();
        } else {
            if (v2 instanceof Float) {
                v2 = ((Float) v2).doubleValue();
            } else {
                if (v2 instanceof Date) {
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime((Date) v2);

                    v2 = c2;
                }
            }
        }

        // The Long kind is decided by the values as passed in, the Double kind after widening
        if (eitherIsLong(original1, original2) && !eitherIsDouble(v1, v2)) {
            // Longs compare as longs only when no side is a Double. So 5L against 5.9 compares as
            // doubles and is not equal, as Integer 2 against Double 2.0 compares as doubles.
            v1 = toLong(original1);
            // toLong runs on the values as passed in. A String paired with a Long is therefore
            // converted by ValueConverter.toLongOr, with 0 as the fallback, before the comparison.
            v2 = toLong(original2);
        } else if (eitherIsDouble(v1, v2)) {
            // This branch is reached when a Double is present after widening and no Long was
            // passed in, or when a Long meets a Float or Double. For example, Integer 2 against
            // Float 2.0f compares 2.0 with 2.0 and is equal.
            v1 = toDouble(original1);
            v2 = toDouble(original2);
        }
        // With no numeric rewrite, equality falls to the widened objects' equals. So String "5"
        // against Integer 5 is unequal, because the inputs held neither a Long nor a Double.
        return v1.equals(v2);
    }

    /**
     * Matches on the lower-cased fully qualified class name. Subclasses such as java.sql.Date, and
     * primitives such as int, are not listed and yield -1.
     */
    public static int typeCodeOfClass(Class clazz) {
        String className = clazz.getName().toLowerCase(Locale.US);

        switch (className) {
            case "java.lang.string":
                return TYPE_STRING;
            case "java.lang.integer":
                return 2;
            case "java.lang.long":
                return 1;
            case "java.lang.double":
            // A non-JDK decimal class is mapped to the Double code.
            case "com.jaltemex.db.decimal":

                return 4;
            case "java.lang.float":
                return 5;
            case "java.lang.boolean":
                return 3;
            case "java.util.date":
                return TYPE_DATE;
            case "java.util.calendar":
            case "java.util.gregoriancalendar":
                return 102;

            default:
                return -1;
        }
    }

    /**
     * The checks use instanceof in this order, so subclasses such as java.sql.Date get the Date
     * code. Byte, Short and any other object get -1.
     */
    public static int typeCodeOfValue(Object value) {
        if (value == null) {
            return TYPE_NULL;
        } else if (value instanceof Long) {
            return 1;
        } else if (value instanceof Integer) {
            return 2;
        } else if (value instanceof Double) {
            return 4;
        } else if (value instanceof Float) {
            return 5;
        } else if (value instanceof Boolean) {
            return 3;
        } else if (value instanceof String) {
            return 100;
        } else if (value instanceof Date) {
            return TYPE_DATE;
        } else {
            return value instanceof Calendar ? 102 : -1;
        }
    }

    public static boolean isDateOrCalendar(Object obj) {
        if (obj instanceof Date) {
            return true;
        } else if (obj instanceof Calendar) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only Integer, Long and Byte count; Short and every floating type return false.
     */
    public static boolean isIntegral(Object obj) {
        if (obj == null) {
            return false;
        } else {
            if (obj instanceof Integer) {
                return true;
            } else if (obj instanceof Long) {
                return true;
            } else if (obj instanceof Byte) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean isNumber(Object obj) {
        return obj instanceof Number;
    }

    /**
     * A null calendar formats as an empty string. Without a format, the output is year-first with
     * 24-hour time in US symbols; a given pattern is applied in the default locale.
     */
    public static String formatCalendar(Calendar cal, String format) {
        if (cal == null) {
            return "";
        }
        Date d = cal.getTime();

        if (TextUtils.isEmpty(format)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return sdf.format(d);
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    /**
     * Null or empty input returns null. Trimming and turning every T into a space lets ISO values
     * with a T between date and time parse with the space layout; any other T in the text is
     * replaced as well.
     */
    public static Calendar parseCalendar(String date) {

        if (TextUtils.isEmpty(date)) {
            return null;
        }

        date = date.trim().replace("T", " ");

        Calendar calendar = Calendar.getInstance();

        String separator = findDateSeparator(date);

        String format;

        // A year-first string of at most 10 characters is treated as date-only, and a longer one
        // as date plus HH:mm:ss, using whichever separator was found.
        if (date.indexOf(separator) == 4) { // year-first layout
            if (date.length() <= 10) {
                format = "yyyy" + separator + "MM" + separator + "dd";
            } else {
                format = "yyyy" + separator + "MM" + separator + "dd" + " HH:mm:ss";
            }
        } else {
            // Other layouts use the default locale's best pattern for a full date with 12-hour
            // time. For input of 10 characters or fewer, only the text before that pattern's last
            // y is kept.
            format = bestDatePattern(Locale.getDefault(), date, separator);

            if (date.length() <= 10) {
                int idxY = format.lastIndexOf("y");
                format = format.substring(0, idxY);
            }
        }

        // The pattern is applied with US symbols even when it came from the default locale. A
        // mismatch surfaces as the unchecked exception thrown by parseDate.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

        calendar.setTime(parseDate(sdf, date));

        return calendar;
    }

    /**
     * Any exception from conversion or parsing is printed and turned into null, so callers get the
     * same result for bad input as for null input.
     */
    public static Calendar toCalendarSafe(Object value) {
        try {
            return toCalendar(value);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A Calendar is returned as the same instance, so mutating the result (for example with
     * clearTimeOfDay) changes the caller's object. Non-text values of other kinds pass through
     * StringUtils.asString and are then parsed as text.
     */
    public static Calendar toCalendar(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Calendar) {
            return (Calendar) value;
        } else if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return calendar;
        } else if (value instanceof CharSequence) {
            return parseCalendar(value.toString());
        } else {
            String sdate = StringUtils.asString(value);
            return parseCalendar(sdate);
        }
    }

    public static double toDouble(Object value) {
        if (value instanceof Double) {
            return (double) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else {
            return ValueConverter.toDoubleOr(value, 0);
        }
    }

    public static long toLong(Object value) {
        if (value instanceof Long) {
            return (long) value;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else {
            return ValueConverter.toLongOr(value, 0);
        }
    }

    /**
     * Mutates the given calendar in place to midnight of its own day, and ignores null. The final
     * getTime makes the calendar recompute its time from the changed fields.
     */
    public static void clearTimeOfDay(Calendar calendar) {
        if (calendar == null) return;

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        calendar.getTime();
    }

    /**
     * The pattern is built from the given locale and a fixed skeleton with a four-digit year,
     * 12-hour time and an AM/PM marker.
     */
    public static String bestDatePattern(Locale locale, String date, String separator) {
        return android.text.format.DateFormat.getBestDateTimePattern(locale, "yyyy-MM-dd hh:mm:ss aa");
    }

    /**
     * A hyphen wins when it appears after the first character. Otherwise a slash is returned,
     * including when neither character occurs or the only hyphen is at index 0.
     */
    public static String findDateSeparator(String value) {
        String[] delimiters = new String[]{"-", "/"};

        for (String delimiter : delimiters) {
            int idx = value.indexOf(delimiter);
            if (idx > 0) {
                return delimiter;
            }
        }
        return "/";
    }

    /**
     * Wraps ParseException through Throwables.propagate, so callers need not declare a checked
     * exception.
     */
    public static Date parseDate(DateFormat format, String date) {
        try {
            return format.parse(date);
        } catch (ParseException ex) {
            throw Throwables.propagate(ex);
        }
    }
}
