/*
 * Parses macro strings of the form name(value) and sets each one on the collection, with the value
 * first passed through the data object's SQL-string preparation. A second method returns a
 * property value, taking it from the field first and from the collection second. applyMacros
 * handles the array in order, so a later entry with the same name is set after an earlier one.
 */
package app.macro;

import android.text.TextUtils;

import app.error.Throwables;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

public abstract class MacroUtils {

    /**
     * Example: "FILTER(abc)" sets FILTER to the prepared "abc"; "FILTER" and "FILTER()" both set
     * FILTER to null; "FILTER(abc" with no closing parenthesis still yields "abc". A null array
     * does nothing.
     */
    public static void applyMacros(IXoneObject dataObject, IXoneCollection collection, String[] macros) {
        if(macros != null) {
            try {
                for (String macro : macros) {
                    String macroName = null;

                    try {
                        // A null or empty entry leaves the name null, so nothing is set for that
                        // entry.
                        if (!TextUtils.isEmpty(macro)) {
                            int macroNameStartIndex = macro.indexOf("(");
                            if (macroNameStartIndex >= 0) {
                                macroName = macro.substring(0, macroNameStartIndex);
                            } else {
                                macroName = macro;
                            }
                        }
                    } catch (Exception logOrIgnore) {
                        // the name stays null
                    }

                    String macroValue = null;

                    try {
                        int valueStartIndex = macro.indexOf("(");
                        if (valueStartIndex >= 0) {
                            // lastIndexOf keeps inner parentheses in the value, so "F(a(b))" gives
                            // "a(b)".
                            int valueEndIndex = macro.lastIndexOf(")");
                            if (valueEndIndex < 0) {
                                valueEndIndex = macro.length();
                            }

                            // The pre-increment moves the start past "(" before the comparison, so
                            // an empty "()" or a ")" placed before "(" gives no value.
                            if (valueEndIndex > ++valueStartIndex) {
                                macroValue = macro.substring(valueStartIndex, valueEndIndex);
                            }
                        }
                    } catch (Exception logOrIgnore2) {
                        logOrIgnore2.printStackTrace();
                    }

                    if (macroName != null && macroValue != null) {
                        collection.setMacro(macroName, dataObject.PrepareSqlString(macroValue));
                    } else if (macroName != null) {
                        collection.setMacro(macroName, null);
                    }

                }
            } catch (Exception macroException) {
                // A failure while preparing a value or setting a macro ends the loop at that entry
                // and is rethrown through Throwables.propagate.
                throw Throwables.propagate(macroException);
            }
        }
    }

    /**
     * An empty field property counts as absent, so the collection's property of the same name is
     * used instead; with no data object only the collection is asked.
     */
    public static String getPropertyValue(String fieldName, String propertyName, IXoneObject dataObject, IXoneCollection collection) {
        String result = null;

        if(dataObject != null) {
            String fieldPropertyValue = dataObject.FieldPropertyValue(fieldName, propertyName);

            if (!TextUtils.isEmpty(fieldPropertyValue)) {
                result = fieldPropertyValue;
            }
        }

        if(TextUtils.isEmpty(result) && collection != null) {
            result = collection.CollPropertyValue(propertyName);
        }

        return result;
    }
}
