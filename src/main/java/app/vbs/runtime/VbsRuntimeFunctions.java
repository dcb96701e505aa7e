/*
 * Implements the built-in operators and functions of a VBScript-style interpreter as one runtime
 * object. Invoke lowercases the member name, and a single switch hands the argument array to one
 * method per operator or function. That method checks the array exists and has the right length,
 * converts the loosely typed script values through ValueConverter, CalendarUtils and StringUtils,
 * and returns a boxed result. Failures surface as SourceParseException, built from a message
 * template that the ScriptEnvironment expands and tagged with its current line. The environment is
 * the only shared state and supplies templates, the locale's Android Context, the session's object
 * factory and the stack. Equality, inequality and division first run coerceValues, which rewrites
 * the caller's argument array in place.
 */
package app.vbs.runtime;

import script.vbs.Variable;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.ValueConverter;
import app.util.CalendarUtils;
import app.util.StringUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.core.SourceParseException;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ColumnModel;
import app.core.RuntimeObjectFactory;
import app.core.ScriptStack;

import invocation.CallContext;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneEncodingUtils;

/**
 * Runtime object exposing the interpreter's operators and built-in functions through Invoke;
 * GetPropertyManager always throws, while GetTypeInfo, getDefaultMethod and getName return null.
 */
public final class VbsRuntimeFunctions implements IRuntimeObject {
    /**
     * Supplies the message templates and current line for every error raised here, the locale data
     * used as an Android Context for date parsing and formatting, the session object factory and
     * the script stack; createObject also casts it to an application type.
     */
    public final ScriptEnvironment runtime;

    public VbsRuntimeFunctions(ScriptEnvironment runtime) {
        this.runtime = runtime;
    }

    /**
     * Throws unless the array length equals expected exactly, putting the script-facing name into
     * the {0} slot of the template; column is always -1. The array must be non-null, which is why
     * most callers run checkParamsPresent first.
     */
    private void checkParamCount(final String name, final Object[] params, final int expected) {
        if (params.length != expected) {
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", name);
            throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
    }

    /**
     * Rejects a null argument array before any length check or element access can fail with a
     * NullPointerException.
     */
    private void checkParamsPresent(final String name, final Object[] params) {
        if (params == null) {
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", name);
            throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
    }

    /**
     * Case folding uses a fixed locale so that names such as "INSTR" match regardless of the
     * device locale; the answer comes from FUNCTION_NAMES, not from the switch in Invoke.
     */
    public boolean isKnownFunction(final String name) {
        final String n = name.toLowerCase(Locale.US);
        return (FUNCTION_NAMES.contains(n));
    }

    /**
     * Lowercase names, including operator symbols, where "-+" stands for unary minus as Invoke
     * maps it to negate; contains is a linear scan of this fixed-size list.
     */
    public static final List FUNCTION_NAMES = Arrays.asList("+",
            "*",
            "-",
            "/",
            "=",
            "<",
            ">",
            "<>",
            "and",
            "or",
            "is",
            "not",
            "^",
            "-+",
            ">=",
            "<=",
            "\\",
            "&",
            "mod",
            "acos",
            "atn",
            "cos",
            "sin",
            "sqr",
            "clng",
            "cint",
            "cstr",
            "cdbl",
            "cdate",
            "instr",
            "mid",
            "len",
            "lenb",
            "right",
            "left",
            "replace",
            "array",
            "isempty",
            "isnull",
            "isdate",
            "month",
            "monthname",
            "day",
            "year",
            "chr",
            "int",
            "formatnumber",
            "trim",
            "hour",
            "minute",
            "second",
            "isnumeric",
            "string",
            "week",
            "dateadd",
            "datediff",
            "lcase",
            "ucase",
            "abs",
            "split",
            "ubound",
            "round",
            "weekday",
            "formatdatetime",
            "createobject",
            "createobjectex",
            "strcomp",
            "fix",
            "delay",
            "asc",
            "log",
            "exp",
            "rnd",
            "startwith",
            "endwith",
            "tan");

    /**
     * A null side yields null unless the other side is text, in which case the null becomes "". A
     * String on the left concatenates; otherwise any Double or Float operand gives a double sum,
     * and any Long or Integer gives a long sum. Examples: "a" + 1 gives "a1", 2 + 3.5 gives 5.5, 2
     * + 3L gives 5L, null + "x" gives "x", null + 5 gives null.
     */
    public final Object add(Object[] args) { // Oper +
        checkParamsPresent("operator +", args);
        checkParamCount("operator +", args, 2);
        Object value1 = args[0];
        Object value2 = args[1];
        if ((value1 == null) || (value2 == null)) {
            if (!((value1 instanceof CharSequence)) && !((value2 instanceof CharSequence))) {
                return null;
            }
            // Reached only when one side is a CharSequence, so the null side is treated as empty
            // text.
            if (value1 == null) {
                value1 = "";
            }
            if (value2 == null) {
                value2 = "";
            }
        }

        if ((value1 instanceof String)) { //If first operand is string then concatenate
            return value1.toString() + StringUtils.asString(value2);
        } else if ((value1 instanceof Double)
                || (value1 instanceof Float)
                || (value2 instanceof Double)
                || (value2 instanceof Float)) {
            // Float and Double both widen to double, so 1.5f + 2 gives the Double 3.5.
            return ValueConverter.toDouble(value1) + ValueConverter.toDouble(value2);
        } else if ((value1 instanceof Long) || (value1 instanceof Integer) || (value2 instanceof Long) || (value2 instanceof Integer)) {
            // Long arithmetic, so 2 + 3 (two Integers) returns the Long 5, and a sum beyond the
            // long range wraps around.
            return ValueConverter.toLong(value1) + ValueConverter.toLong(value2);
        } else {
            // Operand types matching no branch, such as two Booleans, give null rather than an
            // error.
            return null;
        }
    }

    /**
     * Result is in radians, between -pi/2 and pi/2; Cos, Sin and Tan below likewise take their
     * argument in radians.
     */
    public final Object atn(Object[] args) {//arctangent
        checkParamsPresent("Atn", args);
        checkParamCount("Atn", args, 1);
        return Math.atan(ValueConverter.toDouble(args[0]));
    }

    public final Object cos(Object[] args) {
        checkParamsPresent("Cos", args);
        checkParamCount("Cos", args, 1);
        return Math.cos(ValueConverter.toDouble(args[0]));
    }

    public final Object sin(Object[] args) {
        checkParamsPresent("Sin", args);
        checkParamCount("Sin", args, 1);
        return Math.sin(ValueConverter.toDouble(args[0]));
    }

    public final Object tan(Object[] args) {
        checkParamsPresent("Tan", args);
        checkParamCount("Tan", args, 1);
        return Math.tan(ValueConverter.toDouble(args[0]));
    }

    /**
     * Inputs outside -1 to 1 give NaN from Math.acos rather than an error.
     */
    public final Object acos(Object[] args) {
        checkParamsPresent("Acos", args);
        checkParamCount("Acos", args, 1);
        return Math.acos(ValueConverter.toDouble(args[0]));
    }

    /**
     * Shared entry for the conversion functions; the name is matched ignoring case, and each
     * branch returns its own boxed type.
     */
    public final Object convertType(String name, Object[] args) {
        checkParamsPresent(name, args);
        checkParamCount(name, args, 1);

        // Both names give a Long; neither narrows to int.
        if ((name.compareToIgnoreCase("clng") == 0) || (name.compareToIgnoreCase("cint") == 0)) {
            return (ValueConverter.toLongBoxed(args[0]));
        } else if (name.compareToIgnoreCase("int") == 0) {
            // Floors toward negative infinity, so -2.5 becomes -3.0 and then the Long -3, whereas
            // the truncating branch below turns -2.5 into -2.0.
            return (Double.valueOf(Math.floor(ValueConverter.toDoubleBoxed(args[0]))).longValue());
        } else if (name.compareToIgnoreCase("fix") == 0) {
            // Returns a Double, not a Long.
            return (fix(args));
        } else if ((name.compareToIgnoreCase("cdbl") == 0) || (name.compareToIgnoreCase("csng") == 0)) {
            return (ValueConverter.toDoubleBoxed(args[0]));
        } else if (name.compareToIgnoreCase("cstr") == 0) {
            // A whole Double drops its trailing ".0" through cStr.
            return (cStr(args[0]));
        } else if (name.compareToIgnoreCase("cdate") == 0) {
            return (cDate(args));
        } else {
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_UNKNOWNSYMBOL", "VBS Runtime Error. Unknown symbol '{0}'").replace("{0}", name);
            throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
    }

    /**
     * A whole Double has no ".0": 2 ^ 10 gives "1024".
     */
    public final String cStr(Object value) {
        final String text = StringUtils.asString(value);
        // Cuts exactly two characters and only for Doubles, so 3.0 gives "3" while 3.05 stays
        // "3.05".
        return (value instanceof Double) && text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /**
     * Gives a zero value of the same kind as value; coerceValues uses it to replace a null
     * operand. The checks run in order, so any type not recognised as text, boolean, integral or
     * date falls through to the Double 0.0.
     */
    public final Object defaultValue(Object value) {
        if (value instanceof String) {
            return "";
        }
        if (value instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (CalendarUtils.isIntegral(value)) {
            return Long.valueOf(0L);
        }
        // A date-like value gets a Calendar set to the epoch instant in the default time zone.
        if (CalendarUtils.isDateOrCalendar(value)) {
            Calendar res = null;
            res = Calendar.getInstance();
            res.setTime(new Date(0));
            return res;
        }
        return Double.valueOf(0d);
    }

    /**
     * Mutates the two-element array so both operands end up of one class before comparison or
     * division. Worked cases: {null, "x"} becomes {"", "x"}; {5 (Integer), 2.5} converts args[0]
     * to the Double class; {2.5, 5L} keeps args[0] and converts args[1] to Double.
     */
    public final void coerceValues(Object[] args) {
        checkParamCount("CoerceValues", args, 2);
        // Two nulls are left as they are, and callers then treat the pair themselves.
        if (args[0] == null && args[1] == null) {
            return;
        }
        // Only one side can be null here; it takes the typed zero of the other side, so null
        // compared with 5L becomes 0L compared with 5L.
        if (args[0] == null) {
            args[0] = defaultValue(args[1]);
        } else if (args[1] == null) {
            args[1] = defaultValue(args[0]);
        }
        try {
            // When the classes differ, args[0] is converted to args[1]'s class, unless args[0] is a
            // Double meeting a number, which keeps its fraction. If that conversion throws, the
            // exception is swallowed and args[1] is converted to args[0]'s class instead. With
            // equal classes, args[1] is still passed through convertTo.
            if (!(args[0].getClass().getName()).equals(args[1].getClass().getName())
                    && !(args[0] instanceof Double && args[1] instanceof Number)) {
                args[0] = CalendarUtils.convertToClass(args[0], args[1].getClass());
                return;
            }
        } catch (Exception e) {
        }
        // An exception thrown by this conversion is not caught and propagates to the caller.
        args[1] = CalendarUtils.convertToClass(args[1], args[0].getClass());
    }

    /**
     * "/" always divides as doubles; "\" divides as longs, truncating toward zero. Examples: 7 / 2
     * gives 3.5, 7 \ 2 gives 3, -7 \ 2 gives -3.
     */
    public final Object divide(final Object[] args, final boolean forInteger) {// Oper / \ ;
        checkParamsPresent(forInteger ? "operator \\" : "operator /", args);
        checkParamCount(forInteger ? "operator \\" : "operator /", args, 2);

        // Runs before the null and String checks, so those checks see the coerced values, and the
        // caller's array holds them afterwards.
        coerceValues(args);

        final Object value1 = args[0];
        final Object value2 = args[1];

        // After coercion a null remains only when both operands were null.
        if ((value1 == null) || (value2 == null)) {
            return null;
        }
        if ((value1 instanceof String)) { //If first operand is string then error
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.");
            throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
        // Floating division by zero does not throw; 1 / 0 gives Infinity and 0 / 0 gives NaN.
        if (!forInteger) {
            Double NewValue2 = Double.valueOf(ValueConverter.toDouble(args[1]));
            Double NewValue1 = Double.valueOf(ValueConverter.toDouble(args[0]));
            return NewValue1.doubleValue() / NewValue2.doubleValue();
        }
        if (!(value1 instanceof Long) && !(value1 instanceof Integer) && !forInteger) {
            return null;
        }
        // Long division by a zero divisor throws ArithmeticException, which is not wrapped here.
        return (Long) ValueConverter.toLong(value1) / (Long) ValueConverter.toLong(args[1]);
    }

    /**
     * Null, unparseable text and types other than Long, Integer, Double or String all give 0L. Strings must
     * be whole numbers.
     */
    public final Object abs(Object[] args) {
        checkParamsPresent("Abs", args);
        checkParamCount("Abs", args, 1);
        Object val = args[0];
        if (val == null) {
            return 0L;
        }
        try {
            // The result keeps the operand's box type: Long gives Long, Integer gives Integer and
            // Double gives Double.
            if (val instanceof Long) {
                return Math.abs(((Long) (val)).longValue());
            } else if (val instanceof Integer) {
                return Math.abs(((Integer) (val)).intValue());
            } else if (val instanceof Double) {
                return Math.abs(((Double) (val)).doubleValue());
            } else if (val instanceof String) {
                return Math.abs(Long.parseLong((String) val));
            }
        } catch (NumberFormatException nfe) {
        }
        return 0L;
    }

    /**
     * Returns the UTF-16 code of the first character of the text form, so "ABC" gives 65; empty
     * text throws StringIndexOutOfBoundsException from charAt.
     */
    public final Object asc(Object[] args) {
        checkParamsPresent("Asc", args);
        checkParamCount("Asc", args, 1);
        return ((int) StringUtils.asString(args[0]).charAt(0));
    }

    /**
     * Every branch yields a java.util.Date: null becomes the epoch, a Date is returned as the same
     * object, a Calendar gives its instant, and anything else is parsed from its String.valueOf
     * text with mode 4 and the locale context.
     */
    public final Object cDate(Object[] args) {
        checkParamsPresent("CDate", args);
        checkParamCount("CDate", args, 1);
        Object res = args[0];
        if (args[0] == null) {
            res = new Date(0);
        } else if (res instanceof Date) {
            return res;
        } else if (res instanceof Calendar) {
            return ((Calendar) res).getTime();
        } else {
            // Any parse failure is rethrown with the parser's own message and the current line.
            Context context = (Context) runtime.getLocale().getLocaleData();
            try {
                res = StringUtils.parseDateWithMode(context, String.valueOf(args[0]), 4);
                return ((Calendar) res).getTime();
            } catch (Exception e) {
                final String msg = e.getMessage();
                throw new SourceParseException(msg, -1, runtime.getCurrentLine());
            }
        }
        return res;
    }

    /**
     * Accepts two or three arguments, but the optional third argument is never read.
     */
    public final Object strComp(Object[] args) {
        checkParamsPresent("strComp", args);
        checkParamRange("strComp", args, 2, 3);
        try {
            // Ordinal, case-sensitive String.compareTo on the text forms, returning the raw
            // difference rather than -1, 0 or 1: "a" vs "c" gives -2, and "ab" vs "abcd" gives -2
            // from the length difference.
            return ((Integer) StringUtils.asString(args[0]).compareTo(StringUtils.asString(args[1])));
        } catch (Exception e) {
            final String msg = e.getMessage();
            throw new SourceParseException(e, msg, -1, runtime.getCurrentLine());
        }
    }

    /**
     * The int is narrowed to a 16-bit char, so 65 gives "A" and 65601 also gives "A".
     */
    public final Object chr(Object[] args) {
        checkParamsPresent("Chr", args);
        checkParamCount("Chr", args, 1);
        return ("" + ((char) ValueConverter.toInt(args[0])));
    }

    /**
     * The left operand's type picks the comparison: text compares lexicographically, Calendar
     * compares instants, and anything else compares as doubles. A null on either side makes every
     * operator false, and an unrecognised operator string also gives false.
     */
    public final Object compare(String operator, Object[] args) {//"Oper <" "Oper >" "Oper <=" "Oper >="
        checkParamsPresent(operator, args);
        checkParamCount(operator, args, 2);

        final Object left = args[0];
        final Object right = args[1];
        if ((left == null) || (right == null)) {
            return Boolean.FALSE;
        }
        // The right side is turned into text as well, so 10 compared with "9" is never reached
        // here, but "10" < "9" is true because '1' sorts before '9'.
        if ((left instanceof String)) {
            switch (operator) {
                case "<":
                    return ((args[0].toString()).compareTo(args[1].toString()) < 0);
                case ">":
                    return ((args[0].toString()).compareTo(args[1].toString()) > 0);
                case "<=":
                    return ((args[0].toString()).compareTo(args[1].toString()) <= 0);
                case ">=":
                    return ((args[0].toString()).compareTo(args[1].toString()) >= 0);
                default:
                    return false;
            }
        } else if (left instanceof Calendar) {
            // Both sides go through CalendarUtils.toCalendar, so a right-hand Date or text value
            // can be compared with a left-hand Calendar.
            final Calendar cal1 = CalendarUtils.toCalendar(args[0]);
            final Calendar cal2 = CalendarUtils.toCalendar(args[1]);
            switch (operator) {
                case "<":
                    return (cal1.before(cal2));
                case ">":
                    return (cal1.after(cal2));
                case "<=":
                    // Calendar.equals also compares calendar settings such as time zone, so two
                    // calendars at the same instant but in different zones satisfy neither before
                    // nor equals, and <= gives false.
                    return ((cal1.before(cal2)) || cal1.equals(cal2));
                case ">=":
                    return ((cal1.after(cal2)) || cal1.equals(cal2));
                default:
                    return false;
            }
        } else {

            double val1 = ValueConverter.toDouble(args[0]);
            double val2 = ValueConverter.toDouble(args[1]);
            switch (operator) {
                case "<":
                    return (val1 < val2);
                case ">":
                    return (val1 > val2);
                case "<=":
                    return (val1 <= val2);
                case ">=":
                    return (val1 >= val2);
                default:
                    return false;
            }
        }
    }

    /**
     * One fixed name, matched ignoring case, builds an encoding utility object from the runtime,
     * which must be castable to the application type; any other name is looked up in the session's
     * object factory, and without a session the result is null.
     */
    public final Object createObject(Object[] args) {
        checkParamsPresent("CreateObject", args);
        checkParamCount("CreateObject", args, 1);
        final String objectName = StringUtils.asString(args[0]);

        if (objectName.equalsIgnoreCase("xone.encodingutils")) {
            return new XoneEncodingUtils((XoneApplication) runtime);
        }

        final RuntimeObjectFactory manager = runtime.getSession();
        if (manager != null) {
            return manager.getRuntimeObjectByName(objectName);
        }
        return null;
    }

    /**
     * Arguments are interval code, amount and start date; the result is a Calendar that keeps the
     * time of day. Interval codes are matched case-sensitively: "s", "n", "h" and "d" add through
     * Calendar.add, "m" and "yyyy" are worked out by hand, and any other code, including "M" or
     * "D", adds days.
     */
    public final Object dateAdd(Object[] args) {
        checkParamsPresent("DateAdd", args);
        checkParamCount("DateAdd", args, 3);

        try {
            String intervalToAdd = String.valueOf(args[0]);

            // Only a Long or Integer amount is read; any other type, such as 1.5, leaves 0 and the
            // date comes back unchanged.
            long intervalValue = 0;
            if (args[1] instanceof Long) {
                intervalValue = (long) args[1];
            }
            if (args[1] instanceof Integer) {
                intervalValue = (long) (int) (args[1]);
            }

            // A Calendar is cloned so the caller's object is not modified; for any other type than
            // Calendar, Date or String, date stays null.
            Calendar date = null;
            if (args[2] instanceof Calendar) {
                date = (Calendar) ((Calendar) args[2]).clone();
            }
            if (args[2] instanceof Date) {
                date = Calendar.getInstance();
                date.setTime((Date) (args[2]));
            }
            if (args[2] instanceof String) {
                date = CalendarUtils.parseCalendar((String) args[2]);
            }
            boolean autoIncrement = true;
            int next = Calendar.SECOND;
            int monthDiff;
            int currYear;
            int currMonth;
            int currDay;
            switch (intervalToAdd) {
                case "s":
                    next = Calendar.SECOND;
                    break;
                case "n":
                    next = Calendar.MINUTE;
                    break;
                case "h":
                    next = Calendar.HOUR_OF_DAY;
                    break;
                case "d":
                    next = Calendar.DAY_OF_YEAR;
                    break;
                case "m":
                    // Whole years and remaining months are split with Java's truncating division
                    // and remainder. For 15 March 2024 plus -14 months: -14 / 12 = -1 gives year
                    // 2023, -14 % 12 = -2 gives month 0, so January 2023.
                    monthDiff = (int) ((intervalValue / 12));
                    currMonth = date.get(Calendar.MONTH);
                    currYear = date.get(Calendar.YEAR) + monthDiff;
                    monthDiff = (int) ((intervalValue % 12));
                    currMonth = currMonth + monthDiff;
                    // Month indexes run from 0 to 11, so overflow carries a year forward and
                    // underflow borrows one; January (0) minus 1 month gives -1, which becomes
                    // December (11) of the year before.
                    if (currMonth > 11) {
                        currMonth = currMonth - 12;
                        currYear = currYear + 1;
                    } else if (currMonth < 0) {
                        currMonth = currMonth + 12;
                        currYear = currYear - 1;
                    }
                    // Example: 31 January 2024 plus 1 month asks for 31 February; the lenient
                    // calendar rolls it to 2 March, the check fails, and stepping back reaches 29
                    // February 2024.
                    currDay = date.get(Calendar.DAY_OF_MONTH);
                    date.set(Calendar.MONTH, currMonth);
                    date.set(Calendar.YEAR, currYear);
                    // Step back the day until it exists in the target month
                    while (true) {
                        date.set(Calendar.DATE, currDay);
                        date.set(Calendar.MONTH, currMonth);
                        date.set(Calendar.YEAR, currYear);
                        if ((date.get(Calendar.DAY_OF_MONTH) == currDay)
                                && (date.get(Calendar.MONTH) == currMonth)
                                && (date.get(Calendar.YEAR) == currYear)) {
                            break;
                        }
                        currDay--;
                    }
                    // Forces the calendar to recompute every field from its final instant after
                    // the repeated set calls.
                    date.setTime(date.getTime());
                    autoIncrement = false;
                    break;
                // Same clamping as for months: 29 February 2024 plus 1 year rolls to 1 March 2025,
                // then steps back to 28 February 2025.
                case "yyyy":
                    currYear = (int) (date.get(Calendar.YEAR) + intervalValue);
                    currMonth = date.get(Calendar.MONTH);
                    currDay = date.get(Calendar.DAY_OF_MONTH);
                    while (true) {
                        date.set(Calendar.DATE, currDay);
                        date.set(Calendar.MONTH, currMonth);
                        date.set(Calendar.YEAR, currYear);
                        if ((date.get(Calendar.DAY_OF_MONTH) == currDay)
                                && (date.get(Calendar.MONTH) == currMonth)
                                && (date.get(Calendar.YEAR) == currYear)) {
                            break;
                        }
                        currDay--;
                    }
                    date.setTime(date.getTime());
                    autoIncrement = false;
                    break;
                default:
                    next = Calendar.DAY_OF_YEAR;
                    break;
            }

            // The amount is narrowed to int before Calendar.add, so values beyond the int range
            // lose their high bits.
            if (autoIncrement == true) {
                date.add(next, (int) intervalValue);
                Date result = date.getTime();
            }
            return date;
        } catch (Exception e) {
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_RUNTIMEERROR", "VBS Runtime Error. ").concat(e.getMessage());
            throw new SourceParseException(e, msg, -1, runtime.getCurrentLine());
        }
    }

    /**
     * Arguments are interval code, earlier date and later date; the result is the third minus the
     * second. Time intervals divide the millisecond difference and truncate toward zero, so 2 days
     * 23 hours in "d" gives 2. Codes are matched case-sensitively, and an unrecognised code
     * measures seconds.
     */
    public final Object dateDiff(Object[] args) {
        checkParamsPresent("DateDiff", args);
        checkParamCount("DateDiff", args, 3);

        try {
            long milisecondsBetweenDates = 1000;
            String intervalToAdd = String.valueOf(args[0]);
            Calendar date1 = CalendarUtils.toCalendar(args[2]);
            Calendar date2 = CalendarUtils.toCalendar(args[1]);
            switch (intervalToAdd) {
                case "s":
                    milisecondsBetweenDates = 1000;
                    break;
                case "n":
                    milisecondsBetweenDates = 60 * 1000;
                    break;
                case "h":
                    milisecondsBetweenDates = 3600 * 1000;
                    break;
                case "d":
                    // A day is fixed at 86,400,000 ms, so across a daylight-saving change a
                    // 23-hour gap counts as 0 days.
                    milisecondsBetweenDates = 24 * 3600 * 1000;
                    break;
                // Counts calendar month boundaries and ignores the day: 31 January to 1 February
                // gives 1; the result is an Integer, while the time intervals give a Long.
                case "m":
                    return (((date1.get(Calendar.YEAR) - date2.get(Calendar.YEAR)) * 12) + (date1.get(Calendar.MONTH) - date2.get(Calendar.MONTH)));
                // Counts year boundaries only, so 31 December 2023 to 1 January 2024 gives 1.
                case "yyyy":
                    return ((date1.get(Calendar.YEAR) - date2.get(Calendar.YEAR)));
            }

            long firstDate = (date1.getTime()).getTime();
            long secondDate = (date2.getTime()).getTime();

            return ((firstDate - secondDate)) / milisecondsBetweenDates;
        } catch (Exception e) {
            final String errMessage = e.getMessage();
            // Falls back to a description of the exception when it carries no message.
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_RUNTIMEERROR", "VBS Runtime Error. ").concat(TextUtils.isEmpty(errMessage) ? Utils.describeException(e) : errMessage);
            throw new SourceParseException(e, msg, -1, runtime.getCurrentLine());
        }

    }

    /**
     * Shared by the date-part functions, which differ only in the field read from the Calendar
     * that the argument is turned into.
     */
    public final Object datePart(final String function, Object[] args) {
        checkParamsPresent(function, args);
        checkParamCount(function, args, 1);
        Context context = (Context) runtime.getLocale().getLocaleData();
        Object arg = args[0];

        // A null date is an error here, unlike WeekDay, which returns 0 for null.
        if (arg == null) {
            throw new SourceParseException(function + "(): Empty date argument", -1, runtime.getCurrentLine());
        } else {
            final Calendar result;

            // A Calendar argument is used as is; text is parsed with the locale context, other
            // date-like values are converted, and anything else is parsed from its toString, with
            // a parse failure reported as a type mismatch.
            if (arg instanceof Calendar) {
                result = (Calendar) arg;
            } else if (arg instanceof CharSequence) {
                try {
                    result = StringUtils.parseDate(context, arg.toString());
                } catch (Exception e) {
                    final String msg = runtime.expandTemplate("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.");
                    throw new SourceParseException(e, msg, -1, runtime.getCurrentLine());
                }
            } else if (CalendarUtils.isDateOrCalendar(arg)) {
                result = CalendarUtils.toCalendar(args[0]);
            } else {
                try {
                    result = StringUtils.parseDate(context, args[0].toString());
                } catch (Exception e) {
                    final String msg = runtime.expandTemplate("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.");
                    throw new SourceParseException(e, msg, -1, runtime.getCurrentLine());
                }
            }

            if (result == null) {
                throw new SourceParseException(function + "(): Cannot convert argument of type " + args[0].getClass().getSimpleName() + " to a calendar object", -1, runtime.getCurrentLine());
            } else {
                if (function.compareToIgnoreCase("month") == 0) {
                    // Calendar months are zero-based, so March gives 3.
                    return (result.get(Calendar.MONTH) + 1);
                } else if (function.compareToIgnoreCase("monthname") == 0) {
                    // Passes the zero-based month straight to DateUtils, which returns the long
                    // month name.
                    return DateUtils.getMonthString(((result.get(Calendar.MONTH))), DateUtils.LENGTH_LONG);
                } else if (function.compareToIgnoreCase("day") == 0) {
                    return (result.get(Calendar.DATE));
                } else if (function.compareToIgnoreCase("year") == 0) {
                    return (result.get(Calendar.YEAR));
                } else if (function.compareToIgnoreCase("hour") == 0) {
                    return (result.get(Calendar.HOUR_OF_DAY));
                } else if (function.compareToIgnoreCase("minute") == 0) {
                    return (result.get(Calendar.MINUTE));
                } else if (function.compareToIgnoreCase("second") == 0) {
                    return (result.get(Calendar.SECOND));
                } else if (function.compareToIgnoreCase("week") == 0) {
                    // Counts weeks as blocks of seven days from 1 January: days 1 to 7 give 1, day
                    // 8 gives 2, and day 366 gives 53.
                    return (((result.get(Calendar.DAY_OF_YEAR) + 6) / 7));
                } else {
                    // Should not happen
                    final String msg = runtime.expandTemplate("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", function);
                    throw new SourceParseException(msg, -1, runtime.getCurrentLine());
                }
            }

        }
    }

    /**
     * Takes a millisecond count; a negative value makes Thread.sleep throw
     * IllegalArgumentException, which is not caught here.
     */
    public Object delay(Object[] objects) {
        checkParamsPresent("Delay", objects);
        checkParamCount("Delay", objects, 1);
        // Blocks the calling thread. If the sleep is interrupted it returns early and
        // restores the interrupt flag.
        long timeMSec = (long) ValueConverter.toInt(objects[0]);
        try {
            Thread.sleep(timeMSec);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * Case-sensitive suffix test on the text forms; a null on either side gives false, and an
     * empty suffix gives true.
     */
    public final Object endWith(Object[] objects) {
        checkParamCount("EndWith", objects, 2);
        if ((objects[0] != null) && (objects[1] != null)) {
            return ((StringUtils.asString(objects[0]).endsWith(StringUtils.asString(objects[1]))));
        } else {
            return Boolean.FALSE;
        }
    }

    public final Object exp(Object[] args) {
        checkParamsPresent("Exp", args);
        checkParamCount("Exp", args, 1);
        return (Math.exp(ValueConverter.toDouble(args[0])));
    }

    /**
     * Truncates toward zero by flooring the magnitude and restoring the sign: -2.7 gives signum -1
     * and floor 2, so -2.0. The result is always a Double.
     */
    public final Object fix(Object[] args) {
        checkParamsPresent("Fix", args);
        checkParamCount("Fix", args, 1);

        double result = ValueConverter.toDouble(args[0]);
        final double signum = Math.signum(result);
        result = Math.abs(result);
        result = Math.floor(result);

        result *= signum;

        return result;
    }

    /**
     * Takes a date and an optional format code; a value that isDate rejects, including the epoch
     * instant, gives null rather than an error.
     */
    public final Object formatDateTime(Object[] args) {
        Context context = (Context) runtime.getLocale().getLocaleData();
        checkParamsPresent("FormatDateTime", args);
        Object date = null;
        int format = -1;
        switch (args.length) {
            case 1:
                format = 0;
                date = args[0];
                break;
            case 2:
                break;
            default:
                final String msg = runtime.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "FormatDateTime");
                throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
        // A format argument that cannot be converted keeps -1, which falls to the default
        // date-and-time layout.
        if (args.length == 2) {
            format = ValueConverter.toIntOr(args[1], format);
            date = args[0];
        }

        Object calendarBoolean = isDate(new Object[]{date});
        if (((Boolean) calendarBoolean)) {
            Calendar cal;
            if ((date instanceof Calendar)) {
                cal = (Calendar) date;
            } else {
                try {
                    cal = StringUtils.parseDate(context, String.valueOf(date));
                } catch (Exception e) {
                    final String msg = e.getMessage();
                    throw new SourceParseException(e, msg, -1, runtime.getCurrentLine());
                }
            }
            // Code 2 gives a numeric date with year, 3 a medium time, 4 a 24-hour time, 1 a long
            // form with weekday and time, and anything else date and time.
            switch (format) {
                case 1:
                    return DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
                case 2:
                    return DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                case 3:
                    // Uses Java's DateFormat with the default locale rather than the context
                    // passed to DateUtils elsewhere.
                    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
                    return timeFormat.format(cal.getTimeInMillis());
                case 4:
                    return DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME);
                default:
                    return DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            }
        }
        return null;
    }

    /**
     * One argument formats with no decimals; two to four arguments use only the decimal count;
     * five arguments pass every value, although formatWithDecimals reads only the decimal count
     * and the grouping flag.
     */
    public final Object formatNumber(Object[] args) {
        checkParamsPresent("FormatNumber", args);
        switch (args.length) {
            case 1:
                return formatWithDecimals(ValueConverter.toDouble(args[0]), 0, 0, 0, 0);
            case 2:
            case 3:
            case 4:
                return formatWithDecimals(ValueConverter.toDouble(args[0]), ValueConverter.toInt(args[1]), 0, 0, 0);
            case 5:
                return formatWithDecimals(ValueConverter.toDouble(args[0]), ValueConverter.toInt(args[1]), ValueConverter.toInt(args[2]), ValueConverter.toInt(args[3]), ValueConverter.toInt(args[4]));
            default:
                final String msg = runtime.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "FormatNumber");
                throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
    }

    /**
     * With zero decimals the value is cast to int, truncating toward zero without grouping: 2.9
     * gives "2" and -2.9 gives "-2". Otherwise a locale DecimalFormat shows exactly nDecimals
     * digits, using the format's default half-even rounding; groupOn -1 turns grouping on, and any
     * other value turns it off. Example in a US locale: 1234.5 with 2 decimals and -1 gives
     * "1,234.50".
     */
    public final String formatWithDecimals(double value, int nDecimals, int firstDigit, int groupSize, int groupOn) {
        if (nDecimals == 0) {
            return Integer.toString((int) (value));
        } else {
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
            df.setMinimumFractionDigits(nDecimals);
            df.setMaximumFractionDigits(nDecimals);

            switch (groupOn) {
                case -2:
                    //GroupDigits is False
                    df.setGroupingUsed(false);
                    break;
                case -1:
                    //GroupDigits is True
                    df.setGroupingUsed(true);
                    break;
                default:
                    df.setGroupingUsed(false);
            }
            return df.format(value);
        }
    }

    /**
     * Returns a 1-based position: the match index plus one, or -1 when nothing is found. A null
     * string or search term becomes "".
     */
    public final Object inStr(Object[] args) {
/*
InStr( [ start, ] string1, string2 [, compare ])
*/
        checkParamsPresent("InStr", args);
        int startPos = -1;
        int result = -2;
        int argIndex = -1;
        String symbol = "";

        // Two arguments search args[1] inside args[0]; "hello" and "l" give indexOf 2, so 3.
        switch (args.length) {
            case 2:
                symbol = (args[0] != null ? args[0].toString() : "");
                argIndex = symbol.indexOf(args[1] != null ? args[1].toString() : "");
                if (-1 != argIndex) {
                    result = argIndex;
                }
                break;
            // With three arguments a non-String first argument is a 1-based start, otherwise the
            // arguments are string, search and compare mode. Start 4 on "hello" for "l" searches
            // from index 3 and returns 4; String.indexOf treats a start below 1 as the beginning.
            case 3:
                if (!(args[0] instanceof String)) {
                    startPos = ValueConverter.toInt(args[0]);
                    symbol = (args[1] != null ? args[1].toString() : "");
                    argIndex = symbol.indexOf(args[2] != null ? args[2].toString() : "", startPos - 1);
                    if (-1 != argIndex) {
                        result = argIndex;
                    }
                } else {
                    symbol = (args[0] != null ? args[0].toString() : "");
                    int argInt = ValueConverter.toInt(args[2]);
                    argIndex = symbol.indexOf(args[1] != null ? args[1].toString() : "");
                    if (-1 != argIndex) {
                        result = argIndex;
                    }
                }
                break;
            // Four arguments are start, string, search and compare mode; the compare mode does not
            // change the search.
            case 4:
                startPos = ValueConverter.toInt(args[0]) - 1;
                symbol = (args[1] != null ? args[1].toString() : "");
                argIndex = symbol.indexOf(args[2] != null ? args[2].toString() : "", startPos);
                if (-1 != argIndex) {
                    result = argIndex;
                }
                break;
            default:
                final String msg = runtime.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "InStr");
                throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }

        return (result + 1);
    }

    /**
     * Text is accepted when it parses to an instant other than the epoch; a Calendar is accepted
     * unless it is exactly at the epoch. Empty text and parse failures give false, and a null
     * argument is parsed as the text "null".
     */
    public final Object isDate(Object[] args) {
        checkParamsPresent("IsDate", args);
        checkParamCount("IsDate", args, 1);
        boolean result = false;

        try {
            Object date = args[0];
            if ("".equals(date)) {
                return Boolean.FALSE;
            }

            if ((date instanceof Calendar)) {
                return (Math.abs(((Calendar) (date)).getTime().getTime()) > 0);
            }

            Context context = (Context) runtime.getLocale().getLocaleData();

            try {
                Calendar cal = StringUtils.parseDate(context, String.valueOf(date));
                if (Math.abs(cal.getTime().getTime()) > 0)
                    result = true;
            } catch (Exception e) {
            }
            return result;
        } catch (Exception e) {
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_RUNTIMEERROR", "VBS Runtime Error. ").concat(e.getMessage());
            throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
    }

    /**
     * Only a null counts as empty; Invoke also routes IsNull here, so empty text gives false.
     */
    public final Object isEmpty(Object[] args) {
        checkParamsPresent("IsEmpty", args);
        checkParamCount("IsEmpty", args, 1);
        return args[0] == null;
    }

    /**
     * Number type codes succeed directly, while text passes only when it is non-empty and
     * StringUtils.isNumericChar accepts each character; any other code gives false.
     */
    public final Object isNumeric(Object[] args) {
        checkParamsPresent("IsNumeric", args);
        checkParamCount("IsNumeric", args, 1);

        int argType = CalendarUtils.typeCodeOfValue(args[0]);
        // Numeric type codes are accepted directly, type code 100 is checked character by character
        switch (argType) {
            case 1:
            case 2:
            case 4:
            case 5:
                return Boolean.TRUE;
            case 100:
                String strValue = args[0].toString();
                boolean isNum = !StringUtils.isNullOrEmpty(strValue);

                for (int i = 0; i < strValue.length(); ++i) {
                    char c = strValue.charAt(i);
                    boolean parsed = StringUtils.isNumericChar(c);
                    if (!parsed) {
                        isNum = false;
                        break;
                    }
                }

                return isNum;
        }
        return Boolean.FALSE;
    }

    /**
     * Every property or method lookup on this object raises a runtime error.
     */
    @Override
    public Object GetPropertyManager(String paramString, Object[] paramInt) {
        final String msg = runtime.expandTemplate("SYS_MSG_VBS_CLASSHASNOPROPS", "VBS Runtime Error. This object has no properties nor methods.");
        throw new SourceParseException(msg, -1, runtime.getCurrentLine());
    }

    @Override
    public MethodSignature GetTypeInfo(String member) {
        return null;
    }

    /**
     * Uses the default locale's case rules; null becomes "".
     */
    public final Object lowerCase(Object[] args) {
        checkParamsPresent("LCase", args);
        checkParamCount("LCase", args, 1);
        Object oStr = args[0];
        if (oStr == null) {
            return "";
        }

        return oStr.toString().toLowerCase();
    }

    /**
     * Example: "hello" with 2 gives "he", a length of 0 or less gives "", and a length beyond the
     * text gives the whole text.
     */
    public final Object left(Object[] args) {
        checkParamsPresent("Left", args);
        checkParamCount("Left", args, 2);
        String str = null;
        Object oStr = args[0];
        if (oStr != null) {
            str = StringUtils.asString(oStr);
        }
        // When this test accepts the text, the same value is returned unchanged, null included,
        // whereas Right returns "" in that case.
        if (StringUtils.isNullOrEmpty(str)) {
            return str;
        }
        int len = ValueConverter.toInt(args[1]);
        if (len <= 0) {
            return "";
        } else if (len > str.length()) {
            return str;
        }
        return str.substring(0, len);
    }

    /**
     * Dispatches operators and functions by their lowercased name; the CallContext is not used.
     * Functions missing from the switch raise an undefined-method error.
     */
    @Override
    public Object Invoke(String memberName, CallContext context, Object[] args) {
        if (memberName == null) {
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_NORUNTIMEFUNCNAME", "VBS Runtime Error. Invalid call to XoneVbsRuntimeFunction::Invoke with no function name.");
            throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }

        final String name = memberName.toLowerCase(Locale.US);

        switch (name) {
            case "+":
                return add(args);
            case "&":
                // Always joins text; a null side adds nothing.
                return StringUtils.asString(cStr(args[0]), "") + StringUtils.asString(cStr(args[1]), "");
            case "-":
                return subtract(args);
            case "*":
                return multiply(args);
            case "/":
                return divide(args, false);
            case "\\":
                return divide(args, true);
            case "=":
                // coerceValues rewrites args first, so null = 0L compares 0L with 0L, and the
                // caller's array keeps the converted values.
                checkParamsPresent("operator =", args);
                checkParamCount("operator =", args, 2);
                coerceValues(args);
                return CalendarUtils.valuesEqual(args[0], args[1]);
            case "<>":
                coerceValues(args);
                return !CalendarUtils.valuesEqual(args[0], args[1]);
            case ">":
            case "<":
            case ">=":
            case "<=":
                return compare(name, args);
            case "mod":
                return mod(args);
            case "is":
                return operatorIs(args);
            case "not":
                return operatorNot(args);
            case "or":
                return logicalOr(args);
            case "and":
                return logicalAnd(args);
            case "^":
                return operatorPower(args);
            case "-+":
                return negate(args);
            case "chr":
                return chr(args);
            case "asc":
                return asc(args);
            case "strcomp":
                return strComp(args);
            case "replace":
                return replace(args);
            case "array":
                // Returns the argument array itself as the script array, without copying it.
                return args;
            case "createobject":
                return createObject(args);
            case "createobjectex":
                // Passes the whole argument array to the session's invokeRuntime.
                return runtime.getSession().invokeRuntime(args);
            case "instr":
                return inStr(args);
            case "mid":
                return mid(args);
            case "len":
                return len(args);
            // Counts characters like len, not bytes.
            case "lenb":
                return len(args);
            case "string":
                return repeatChar(args);
            case "left":
                return left(args);
            case "right":
                return right(args);
            case "formatdatetime":
                return formatDateTime(args);
            case "dateadd":
                return dateAdd(args);
            case "datediff":
                return dateDiff(args);
            case "abs":
                return abs(args);
            case "atn":
                return atn(args);
            case "startwith":
                return startWith(args);
            case "endwith":
                return endWith(args);
            case "formatnumber":
                return formatNumber(args);
            case "sin":
                return sin(args);
            case "cos":
                return cos(args);
            case "tan":
                return tan(args);
            case "acos":
                return acos(args);
            case "sqr":
                return sqr(args);
            case "round":
                return round(args);
            case "rnd":
                return rnd(args);
            case "int":
            case "fix":
            case "cint":
            case "cdbl":
            case "clng":
            case "cstr":
            case "csng":
            case "cdate":
                // Every conversion name goes through convertType, which matches it again and
                // checks for exactly one argument.
                return convertType(name, args);
            case "day":
            case "month":
            case "year":
            case "week":
            case "minute":
            case "hour":
            case "monthname":
            case "second":
                return datePart(name, args);
            case "weekday":
                return weekDay(args);
            case "lcase":
                return lowerCase(args);
            case "ucase":
                return upperCase(args);
            case "trim":
                return trim2(args);
            case "isnull":
            case "isempty":
                return isEmpty(args);
            case "isnumeric":
                return isNumeric(args);
            case "isdate":
                return isDate(args);
            case "split":
                return split(args);
            case "ubound":
                return ubound(args);
            case "delay":
                return delay(args);
            case "log":
                return log(args);
            case "exp":
                return exp(args);
            default:
                final String msg = runtime.expandTemplate("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", name);
                throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
    }

    public final Object len(Object[] args) {
        checkParamsPresent("Len", args);
        checkParamCount("Len", args, 1);
        Object oStr = args[0];
        if (oStr == null) {
            return 0;
        }
        // Length of the text form in UTF-16 units; null gives 0.
        return (StringUtils.asString(oStr)).length();
    }

    /**
     * Natural logarithm: 0 gives -Infinity and a negative value gives NaN.
     */
    public final Object log(Object[] args) {
        checkParamsPresent("Log", args);
        checkParamCount("Log", args, 1);
        return Math.log(ValueConverter.toDouble(args[0]));
    }

    /**
     * Three arguments replace every literal occurrence; four or more first drop the text before
     * the 0-based start and then apply args[1] as a regular expression, with args[2] as a
     * replacement string where $ and \ are special.
     */
    public final Object replace(Object[] args) {
        checkParamsPresent("Replace", args);
        if (args.length < 3) {
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for ");
            throw new SourceParseException(msg + "Replace", -1, runtime.getCurrentLine());
        }

        Object oStr = args[0]; //Tries to replace the value in the first array value.
        String str = null;
        // A null source gives null, not "".
        if (oStr == null) {
            return null;
        }
        if (oStr instanceof String) {
            str = (String) oStr;
        } else {
            str = StringUtils.asStringOr(oStr, "");
        }

        switch (args.length) {
            case 3:
                // Literal replacement: "a.b.c" with "." and "-" gives "a-b-c".
                return str.replace(args[1].toString(), args[2].toString());
            case 4: //without length
                // The dropped prefix is not put back: "abcabc" with "a", "x" and start 3 gives
                // "xbc".
                str = str.substring(Integer.valueOf(args[3].toString()));
                // The search is a regular expression, so "." matches every character: "a.b.c" with
                // start 0 gives "-----".
                str = str.replaceAll(args[1].toString(), args[2].toString());
                return str;
            case 5:
            case 6:
                String strFind = args[1].toString();
                String strReplace = args[2].toString();
                // The start and count are parsed from their text with Integer.valueOf, so a value
                // shown as "2.0" throws NumberFormatException.
                String workStr = str.substring(Integer.valueOf(args[3].toString()));
                int times = Integer.valueOf(args[4].toString());
                // Each pass swaps the first remaining match, so count 2 on "aaa" for "a" gives
                // "xxa"; a sixth argument is ignored.
                for (int i = 0; i < times; i++) {
                    workStr = workStr.replaceFirst(strFind, strReplace);
                }
                return workStr;
            default:
                final String msg = runtime.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for ");
                throw new SourceParseException(msg + "Replace", -1, runtime.getCurrentLine());
        }
    }

    public final Object right(Object[] args) {
        checkParamsPresent("Right", args);
        checkParamCount("Right", args, 2);
        String str = null;
        Object oStr = args[0];
        if (oStr != null) {
            str = StringUtils.asString(oStr);
        }
        // Null or empty input gives "".
        if (StringUtils.isNullOrEmpty(str)) {
            return "";
        }
        int len = ValueConverter.toInt(args[1]);
        if (len <= 0) {
            return "";
        } else if (len > str.length()) {
            return str;
        }
        // Example: "hello" with 3 keeps the last three characters, "llo".
        return str.substring(str.length() - len, str.length());
    }

    public final Object round(Object[] args) {
        checkParamsPresent("Round", args);
        int decimals = 0;
        if (args.length == 2) {
            decimals = ValueConverter.toInt(args[1]);
        }

        // Without exactly two arguments the decimal count stays 0; rounding itself is delegated to
        // ValueConverter.roundHalfEven.
        return ValueConverter.roundHalfEven(ValueConverter.toDouble(args[0]), decimals);
    }

    /**
     * Splits text on a single character and returns the parts as a one-dimensional script Variable
     * sized to the part count.
     */
    public final Object split(Object[] args) {
        checkParamsPresent("Split", args);
        checkParamCount("Split", args, 2);

        String text = StringUtils.asString(args[0]);
        String delimiter = StringUtils.asString(args[1]);

        // Only the first character of the delimiter is used, so ",;" splits on ','; an empty
        // delimiter throws from charAt.
        String[] parts = StringUtils.split(text, delimiter.charAt(0));

        // The same one-element array first carries the size for the Variable constructor and is
        // then reused to carry each element index.
        int[] arrayIndexes = new int[]{0};
        arrayIndexes[0] = parts.length;

        Variable result = new Variable("split.result", arrayIndexes, runtime);

        for (int i = 0; i < parts.length; i++) {
            try {
                arrayIndexes[0] = i;
                // An element that cannot be stored is skipped silently, leaving that slot at its
                // default.
                result.createSelection(arrayIndexes).setValue(parts[i]);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Square root; a negative argument gives NaN.
     */
    public final Object sqr(Object[] args) {
        checkParamsPresent("Sqr", args);
        checkParamCount("Sqr", args, 1);
        return Math.sqrt(ValueConverter.toDouble(args[0]));
    }

    /**
     * Case-sensitive prefix test on the text forms, with the same null handling as endWith.
     */
    public final Object startWith(Object[] objects) {
        checkParamCount("StartWith", objects, 2);
        if ((objects[0] != null) && (objects[1] != null)) {
            return ((StringUtils.asString(objects[0]).startsWith(StringUtils.asString(objects[1]))));
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Builds a string of count copies of one character: 3 and "xyz" give "xxx", 2 and 65 give
     * "AA".
     */
    public final Object repeatChar(Object[] args) {
        checkParamsPresent("String", args);
        checkParamCount("String", args, 2);

        String str;
        int len;
        char c;
        Object oNumChars = args[0];
        // A null count or a null character gives null instead of "".
        if (oNumChars == null) {
            return null;
        }
        Object oChar = args[1];
        if (oChar == null) {
            return null;
        }

        len = ValueConverter.toInt(oNumChars);
        // Only the first character of text is used; empty text throws from charAt.
        if (oChar instanceof String) {
            c = ((String) oChar).charAt(0);
        } else {
            int iChar = ValueConverter.toInt(oChar);
            // Codes below 255 go through % 256 first, which leaves 0 to 254 unchanged; either way
            // the cast keeps the low 16 bits.
            if (iChar >= 255) {
                c = (char) iChar;
            } else {
                c = (char) (iChar % 256);
            }
        }

        // A negative count makes the array allocation throw NegativeArraySizeException.
        final char[] repeat = new char[len];
        Arrays.fill(repeat, c);
        return new String(repeat);
    }

    /**
     * Substring with a 1-based start and an optional length; the wrong count error is reported
     * under the label "SubString".
     */
    public final Object mid(Object[] args) {
        checkParamsPresent("Mid", args);

        switch (args.length) {
            case 2: {//without length
                final String str = ((args[0] != null) ? args[0].toString() : "");
                // A start past the end gives ""; "hello" from 3 gives "llo".
                final int startIndex = ValueConverter.toInt(args[1]) - 1;
                if (startIndex >= str.length()) {
                    return "";
                }
                return str.substring(startIndex);
            }
            case 3: {
                final String str = (args[0] != null) ? args[0].toString() : "";
                final int startIndex = ValueConverter.toInt(args[1]) - 1;

                String result;
                // With a length, a start of 0 or less raises the MID index error, while a start
                // past the end gives "".
                if (startIndex >= str.length()) {
                    result = "";
                } else if (startIndex < 0) {
                    throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_MIDINDEXERROR", "VBS Runtime Error. Index for 'MID' function should be greater than zero."), -1, runtime.getCurrentLine());
                } else {
                    final int length = ValueConverter.toInt(args[2]);
                    // A length longer than the rest returns the rest: "hello" from 4 for 10 gives
                    // "lo", while from 2 for 3 gives "ell".
                    if (str.length() - startIndex < length) {
                        result = str.substring(startIndex);
                    } else {
                        result = str.substring(startIndex, length + startIndex);
                    }
                }
                return result;
            }
            default: {
                final String msg = runtime.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "SubString");
                throw new SourceParseException(msg, -1, runtime.getCurrentLine());
            }
        }
    }

    public final Object trim2(Object[] args) {
        checkParamsPresent("Trim", args);
        checkParamCount("Trim", args, 1);
        // String.trim removes characters up to U+0020 at both ends.
        return (args[0].toString().trim());
    }

    /**
     * Returns the highest index of a ColumnModel dimension, treating each entry of getIndexes as
     * an element count. With indexes {5, 3}, one argument gives 4 and dimension 2 gives 2.
     */
    public final Object ubound(Object[] args) {
        checkParamsPresent("UBound", args);

        Object model = args[0];
        if (!(model instanceof ColumnModel)) {
            throw new SourceParseException("Type mismatch", -1, runtime.getCurrentLine());
        }
        ColumnModel columnModel = (ColumnModel) model;

        try {
            // A model with no dimensions is a type mismatch.
            if (columnModel.getIndexes() == null || columnModel.getIndexes().length == 0) {
                throw new SourceParseException("Type mismatch", -1, runtime.getCurrentLine());
            } else if (args.length == 1) {
                return (columnModel.getIndexes()[0] - 1);
            } else if (args.length == 2) {
                // The dimension is 1-based; 0 or a negative value makes the array access throw,
                // and the catch below rewraps it.
                final int dimension = ValueConverter.toInt(args[1]);
                if (columnModel.getIndexes().length < dimension) {
                    throw new SourceParseException("Type mismatch. Wrong Dimension", -1, runtime.getCurrentLine());
                }
                return (columnModel.getIndexes()[dimension - 1] - 1);
            }

        } catch (Exception e) {

            // Every exception from the try, including the SourceParseExceptions raised there, is
            // rewrapped with its own message and the current line.
            final String msg = e.getMessage();
            throw new SourceParseException(e, msg, -1, runtime.getCurrentLine());
        }
        // Reached when more than two arguments are passed.
        throw new SourceParseException("Type mismatch.", -1, runtime.getCurrentLine());
    }

    public final Object upperCase(Object[] args) {
        checkParamsPresent("UCase", args);
        checkParamCount("UCase", args, 1);
        Object oStr = args[0];
        if (oStr == null) {
            return "";
        }
        return oStr.toString().toUpperCase();
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Scope lookups resolve against the environment's current script stack.
     */
    @Override
    public ScriptStack getScope() {
        return runtime.getStack();
    }


    /**
     * A Long on either side gives a bitwise long AND, otherwise an Integer gives a bitwise int
     * AND; all other values are compared as booleans. Example: 6 And 3 as Longs gives 2.
     */
    public final Object logicalAnd(Object[] args) {
        checkParamsPresent("operator AND", args);
        checkParamCount("operator AND", args, 2);

        if (((args[0]) instanceof Long) || ((args[1]) instanceof Long)) {
            return ValueConverter.toLong(args[0]) & ValueConverter.toLong(args[1]); //Bitwise operation
        }

        if (((args[0]) instanceof Integer) || ((args[1]) instanceof Integer)) {
            return ValueConverter.toInt(args[0]) & ValueConverter.toInt(args[1]); //Bitwise operation
        }

        boolean left = ValueConverter.toBoolean(args[0]);
        boolean right = ValueConverter.toBoolean(args[1]);
        return (left && right);
    }

    /**
     * Same type rules as logicalAnd: 6 Or 3 as Longs gives 7.
     */
    public final Object logicalOr(Object[] args) {
        checkParamsPresent("operator OR", args);
        checkParamCount("operator OR", args, 2);
        if (((args[0]) instanceof Long) || ((args[1]) instanceof Long)) {
            return ValueConverter.toLong(args[0]) | ValueConverter.toLong(args[1]);
        }

        if (((args[0]) instanceof Integer) || ((args[1]) instanceof Integer)) {
            return ValueConverter.toInt(args[0]) | ValueConverter.toInt(args[1]);
        }

        boolean left = ValueConverter.toBoolean(args[0]);
        boolean right = ValueConverter.toBoolean(args[1]);
        return (left || right);
    }

    /**
     * Both bounds are inclusive, so 2 and 3 accept two or three arguments.
     */
    public final void checkParamRange(String function, Object[] args, int first, int last) {
        if ((args.length < first) || (args.length > last)) {
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", function);
            throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
    }

    /**
     * A null side gives null; text must pass StringUtils.isNumber, otherwise the result is a type
     * mismatch. Examples: 2 * 2.5 gives 5.0, and 4L * 3 gives 12L, with long overflow wrapping
     * around.
     */
    public final Object multiply(Object[] args) { // Oper *
        checkParamsPresent("operator *", args);
        checkParamCount("operator *", args, 2);
        if ((args[0] == null) || (args[1] == null)) {
            return null;
        }
        if (((args[0] instanceof String) && !StringUtils.isNumber(StringUtils.asString(args[0]))) || ((args[1] instanceof String) && !StringUtils.isNumber(StringUtils.asString(args[1])))) {
            final String msg = runtime.expandTemplate("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.");
            throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
        if (((args[0]) instanceof Double) || ((args[0]) instanceof Float) || ((args[1]) instanceof Double) || ((args[1]) instanceof Float)) {
            return ValueConverter.toDouble(args[0]) * ValueConverter.toDouble(args[1]);
        } else {
            return ValueConverter.toLong(args[0]) * ValueConverter.toLong(args[1]);
        }
    }

    // Integer exponents use repeated multiplication; other exponents use Math.pow.
    public final double powerDouble(double x, double y) {
        // Computes x^y. Whole exponents are multiplied out; any other exponent goes to Math.pow.
        double result;
        int i = 1;
        // For x = 2, y = 3 the loop multiplies three times: 1 * 2 * 2 * 2 = 8.
        if (y - Math.floor(y) == 0) {
            result = 1.0;
            // The loop runs abs(y) times, so the cost grows with the exponent's size.
            for (i = 0; i < Math.abs(y); i++) {
                result = x * result;
            }
            // A negative whole exponent takes the reciprocal: 2 ^ -2 multiplies out to 4, then
            // gives 0.25, and 0 ^ -1 gives Infinity.
            return y < 0 ? 1.0 / result : result;
        }
        // Fractional exponents go to Math.pow, so a negative base yields NaN: -8 ^ 0.5 gives NaN.
        return Math.pow(x, y);
    }



    public final Object operatorPower(final Object[] args) {  // Oper ^

        checkParamsPresent("operator ^", args);
        checkParamCount("operator ^", args, 2);
        if ((args[0] == null) || (args[1] == null)) {
            return null;
        }
        final double exponent = ValueConverter.toDouble(args[1]);
        // The result is always a double, so 2 ^ 10 gives 1024.0, which cStr shows as "1024".
        return powerDouble(ValueConverter.toDouble(args[0]), exponent);
    }

    /**
     * Returns a value in [0, 1) from a new Random on each call; the argument is optional, and the
     * argument array may be null.
     */
    public final Object rnd(Object[] args) {
        int seed = 0;
        if (args != null && args.length > 0) {
            seed = ValueConverter.toIntOr(args[0], 0);
        }
        Random random = new Random();
        // A positive seed makes the result repeat: the same seed gives the same value on every
        // call, while 0, a negative value or no argument leaves the generator unseeded.
        if (seed > 0) {
            random.setSeed(seed);
        }
        return random.nextDouble();
    }

    public final Object weekDay(Object[] args) {
        checkParamsPresent("WeekDay", args);
        checkParamCount("WeekDay", args, 1);

        Integer ifNull = Integer.valueOf(0);
        Object value = args[0];
        if (value == null) {
            return ifNull;
        } else if (value instanceof Date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(((Date) (value)));
            // Calendar numbering, from Sunday = 1 to Saturday = 7.
            return cal.get(Calendar.DAY_OF_WEEK);
        } else if (value instanceof Calendar) {
            return ((Calendar) value).get(Calendar.DAY_OF_WEEK);
        } else {
            // Any other type, text included, gives 0, the same as null.
            return ifNull;
        }
    }

    public final Object negate(final Object[] args) {  // Oper unary -
        checkParamsPresent("operator unary -", args);
        checkParamCount("operator unary -", args, 1);
        final Object value = args[0];
        // Negating null gives 0L instead of null.
        if (value == null) {
            return Long.valueOf(0);
        }

        // Type codes 1-3 negate as integers, 4-5 as floating point
        switch (CalendarUtils.typeCodeOfValue(value)) {

            case 1:
            case 2:
            case 3:
                return -ValueConverter.toLong(args[0]);

            case 4:
            case 5:
                return -ValueConverter.toDouble(args[0]);

            default:
                final String msg = runtime.expandTemplate("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.");
                throw new SourceParseException(msg, -1, runtime.getCurrentLine());
        }
    }

    /**
     * True only when both operands are null; two references to the same non-null object give
     * false.
     */
    public final Object operatorIs(final Object[] args) {  // Oper IS
        checkParamsPresent("operator IS", args);
        checkParamCount("operator IS", args, 2);
        return ((args[0] == null) && (args[1] == null));
    }

    /**
     * Integers are complemented bit by bit, so Not 0 gives -1 and Not 5 gives -6; every other
     * value is negated as a boolean.
     */
    public final Object operatorNot(final Object[] args) {  // Oper NOT
        checkParamsPresent("operator NOT", args);
        checkParamCount("operator NOT", args, 1);

        final Object value = args[0];
        if (value instanceof Long) {
            return ~ValueConverter.toLong(value);
        } else if (value instanceof Integer) {
            return (~(ValueConverter.toInt(value)));
        } else {
            return (!ValueConverter.toBoolean(value));
        }
    }

    /**
     * Two Strings go to StringUtils.difference, any Double or Float side subtracts as doubles, and
     * a Long or Integer on the left subtracts as longs. A date on the left minus another date
     * gives milliseconds as a double; a date minus a number gives a Calendar moved back that many
     * days. Any other combination raises a type mismatch.
     */
    public final Object subtract(Object[] args) { // Oper - -
        checkParamsPresent("operator -", args);
        checkParamCount("operator -", args, 2);
        Object value1 = args[0];
        Object value2 = args[1];
        if ((value1 == null) || (value2 == null)) {
            return null;
        }
        if ((value1 instanceof String) && (value2 instanceof String)) { //Perform string difference if both are string
            return (StringUtils.difference(args[0].toString(), args[1].toString()));
        } else if (((args[0]) instanceof Double)
                || ((args[0]) instanceof Float)
                || ((args[1]) instanceof Double)
                || ((args[1]) instanceof Float)) {
            return ValueConverter.toDouble(args[0]) - ValueConverter.toDouble(args[1]);
        } else if (((args[0]) instanceof Long)
                || ((args[0]) instanceof Integer)) {
            return ValueConverter.toLong(args[0]) - ValueConverter.toLong(args[1]);
        } else if (CalendarUtils.isDateOrCalendar(value1)) { //First parameter is Date
            if (CalendarUtils.isDateOrCalendar(value2)) { // Date -  Date
                // The difference is computed in double, so dates one day apart give 8.64E7.
                return (double) CalendarUtils.toCalendar(args[0]).getTimeInMillis() - CalendarUtils.toCalendar(args[1]).getTimeInMillis();
            }
            // Date - days
            long days = ValueConverter.toLong(value2);
            Calendar cal = CalendarUtils.toCalendar(args[0]);
            Calendar result = Calendar.getInstance();
            // Days are a fixed 86,400,000 ms: 10 January 12:00 minus 3 gives 7 January 12:00, and
            // the clock time shifts by an hour across a daylight-saving change.
            result.setTime(new Date(cal.getTime().getTime() - days * 86400000L));
            return result;
        }

        throw new SourceParseException("Error de ejecuci\u00f3n. No coinciden los tipos.", -1, runtime.getCurrentLine());
    }

    /**
     * Remainder of the two values as longs, with the dividend's sign: -7 mod 3 gives -1. A zero
     * divisor throws ArithmeticException.
     */
    public final Object mod(Object[] args) {  // Oper mod
        checkParamsPresent("operator mod", args);
        checkParamCount("operator mod", args, 2);

        return (ValueConverter.toLong(args[0]) % ValueConverter.toLong(args[1]));
    }


}
