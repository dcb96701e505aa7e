/*
 * Renders a single value as SQL literal text, choosing the form from the type code that
 * CalendarUtils.typeCodeOfValue gives it. Integers print as they are and booleans as -1 or 0.
 * Floating values use a dot as the decimal mark, and text goes inside single quotes with inner
 * quotes doubled. Dates and Calendars follow a format spec, which either names a fixed layout or
 * is a template whose dmy, mdy, ymd, ##PM## and ##TIME## tokens are filled in. Anything else, null
 * included, becomes NULL.
 */
package app.util;

import java.util.Calendar;
import java.util.Locale;

public final class ObjectFormatter {
    /**
     * format must be non-null, and an empty one means ymd. For date values it needs at least two
     * characters, because its first two are inspected.
     */
    public String formatSqlValue(Object value, String format, boolean isMySql) {
        String dbDate;
        if (format.length() > 0) {
            dbDate = format;
        } else {
            dbDate = "ymd";
        }

        int requiredType = CalendarUtils.typeCodeOfValue(value);

        switch (requiredType) {
            // Covers Long and Integer only; Byte and Short get code -1 and fall to NULL.
            case 1:
            case 2:
                return value.toString();
            case 3: {
                // The value is read through ValueConverter.toBoolean, and true is written as -1.
                boolean svalue = ValueConverter.toBoolean(value);

                if (svalue) {
                    return "-1";
                } else {
                    return "0";
                }
            }
            case 4:
            case 5: {
                String stringVal = value.toString();

                // Any comma in the text form is replaced by a dot.
                if (stringVal.contains(",")) {
                    stringVal = StringUtils.replace(stringVal, ",", ".");
                }
                return stringVal;
            }

            case 100: {
                String charQuote = "'";

                String stringVal = value.toString();
                // Empty text becomes NULL only for MySQL; for other databases it is the quoted
                // empty string.
                if (StringUtils.isEmpty(stringVal) && isMySql) {
                    return "NULL";
                }

                // For example, O'Brien is written as 'O''Brien'.
                if (stringVal.contains("'")) {
                    stringVal = StringUtils.replace(stringVal, "'", "''");
                }

                return charQuote + stringVal + charQuote;
            }
            case 101:
            case 102: {
                Calendar cal = CalendarUtils.toCalendarSafe(value);

                if (cal == null) {
                    throw new NullPointerException("DevelopObjectValue(): Date value is null");
                }

                String charQuote = "'";

                // For example, ##` followed by ymd quotes the result with backticks and leaves ymd
                // as the spec. The prefix is removed before the named layouts are matched.
                if (dbDate.substring(0, 2).equals("##")) { // "##" followed by a custom quote character
                    charQuote = dbDate.substring(2, 3);
                    dbDate = dbDate.substring(3, dbDate.length());
                }

                // Each named layout puts the full date and 24-hour time inside the quotes; the
                // long pattern form and its three-letter abbreviation give the same output.
                switch (dbDate) {
                    case "mm/dd/yyyy":
                    case "mdy":
                        return String.format(Locale.US,
                                "%s%02d/%02d/%04d %02d:%02d:%02d%s",
                                charQuote,
                                cal.get(Calendar.MONTH) + 1,
                                cal.get(Calendar.DAY_OF_MONTH),
                                cal.get(Calendar.YEAR),
                                cal.get(Calendar.HOUR_OF_DAY),
                                cal.get(Calendar.MINUTE),
                                cal.get(Calendar.SECOND),
                                charQuote
                        );
                    case "dd/mm/yyyy":
                    case "dmy":
                        return String.format(Locale.US,
                                "%s%02d/%02d/%04d %02d:%02d:%02d%s",
                                charQuote,
                                cal.get(Calendar.DAY_OF_MONTH),
                                cal.get(Calendar.MONTH) + 1,
                                cal.get(Calendar.YEAR),
                                cal.get(Calendar.HOUR_OF_DAY),
                                cal.get(Calendar.MINUTE),
                                cal.get(Calendar.SECOND),
                                charQuote
                        );
                    case "yyyy/mm/dd":
                    case "ymd":
                        return String.format(Locale.US,
                                "%s%04d-%02d-%02d %02d:%02d:%02d%s",
                                charQuote,
                                cal.get(Calendar.YEAR),
                                cal.get(Calendar.MONTH) + 1,
                                cal.get(Calendar.DAY_OF_MONTH),
                                cal.get(Calendar.HOUR_OF_DAY),
                                cal.get(Calendar.MINUTE),
                                cal.get(Calendar.SECOND),
                                charQuote
                        );
                    default:

                        // Each token found is replaced by the quoted date, with a ##TIME## marker
                        // just before the closing quote. Tokens are checked in the order dmy, mdy,
                        // ymd. For example, dmy ##PM## at 15:04:05 ends as the quoted
                        // day/month/year with 03:04:05 inside the quotes and PM after them.
                        if (dbDate.contains("dmy")) {
                            dbDate = StringUtils.replace(dbDate, "dmy",
                                    String.format(Locale.US,
                                            "%s%02d/%02d/%04d ##TIME##%s",
                                            charQuote,
                                            cal.get(Calendar.DAY_OF_MONTH),
                                            cal.get(Calendar.MONTH) + 1,
                                            cal.get(Calendar.YEAR),
                                            charQuote
                                    )
                            );
                        }

                        if (dbDate.contains("mdy")) {
                            dbDate = StringUtils.replace(dbDate, "mdy",
                                    String.format(Locale.US,
                                            "%s%02d/%02d/%04d ##TIME##%s",
                                            charQuote,
                                            cal.get(Calendar.MONTH) + 1,
                                            cal.get(Calendar.DAY_OF_MONTH),
                                            cal.get(Calendar.YEAR),
                                            charQuote
                                    )
                            );
                        }

                        if (dbDate.contains("ymd")) {
                            dbDate = StringUtils.replace(dbDate, "ymd",
                                    String.format(Locale.US,
                                            "%s%04d-%02d-%02d ##TIME##%s",
                                            charQuote,
                                            cal.get(Calendar.YEAR),
                                            cal.get(Calendar.MONTH) + 1,
                                            cal.get(Calendar.DAY_OF_MONTH),
                                            charQuote
                                    )
                            );
                        }

                        // Without a ##PM## token the hour stays in 24-hour form.
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        String am = "24";

                        if (dbDate.contains("##PM##")) {
                            am = "PM";
                            // Hour 0 becomes 12 AM, 1 to 11 stay AM, 12 stays 12 PM, and 13 to 23
                            // drop 12 and become PM.
                            switch (hour) {
                                case 0:
                                    hour = 12;
                                    am = "AM";
                                    break;
                                default:
                                    if (hour > 12 && hour <= 24) {
                                        hour -= 12;
                                    } else if (hour < 12) {
                                        am = "AM";
                                    }
                                    break;
                            }
                            dbDate = StringUtils.replace(dbDate, "##PM##", am);
                        }

                        // Every ##TIME## marker receives the hour, minutes and seconds as
                        // two-digit fields.
                        return StringUtils.replace(dbDate, "##TIME##",
                                am.length() > 0
                                        ? String.format(Locale.US,
                                        "%02d:%02d:%02d", hour,
                                        cal.get(Calendar.MINUTE),
                                        cal.get(Calendar.SECOND)
                                )
                                        : ""
                        );

                }
            }
            // Null values (code 103) and unrecognised kinds become the unquoted word NULL.
            default:
                return "NULL";
        }
    }
}
