/*
 * Supplies static default answers for connection operations and parses connection strings into
 * maps. Each default method ignores its DbConnection argument and returns a fixed value: -1 for
 * counts and ids, false for capability checks, true for isConnected, null for tokens, maps and
 * commit, an empty string for decryption, and nothing for actions.
 */
package com.pelvera.db.commons;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ConnectionDefaults {
    public ConnectionDefaults() {
    }

    public static long getLastInsertId(final DbConnection cn) {
        return -1;
    }

    public static long getLastAffectedRecords(final DbConnection cn) {
        return -1;
    }

    public static boolean acceptsParsedSentences(final DbConnection cn) {
        return false;
    }

    public static void beginTrans(final DbConnection cn) { }

    public static void rollBack(final DbConnection cn) { }

    public static void clearAuthenticationToken(final DbConnection cn) { }

    public static Object commit(final DbConnection cn) {
        return null;
    }

    public static boolean acceptsEmptyQueries(final DbConnection cn) {
        return false;
    }

    public static String decryptBlock(final DbConnection cn, final String data, final String secret) {
        return "";
    }

    public static Map getExtendedList(final DbConnection cn) {
        return null;
    }

    public static TokenData getTokenFromAuth(final DbConnection cn, final String user, final String pass) {
        return null;
    }

    public static void cancelProcesses(final DbConnection cn, final int nError) { }

    public static boolean isConnected(final DbConnection cn) {
        return true;
    }

    public static boolean isCryptoSupported(final DbConnection cn) {
        return false;
    }

    public static boolean outerJoinsSupported(final DbConnection cn) {
        return false;
    }

    public static TokenData refreshAuthenticationToken(final DbConnection cn) {
        return null;
    }

    public static void close(final DbConnection cn) { }

    public static void setExtendedProperties(final DbConnection cn, final Map extendedProperties) { }

    public static void setOnTokenExpiredCallback(final DbConnection cn, final Object fnCallback) { }

    /**
     * Splits on ';' and uses only the first '=' in each entry, so "pwd=a=b" yields value "a=b".
     * For example, "Server = x; USER=y" gives {"server":"x","user":"y"}. A null string throws
     * NullPointerException from split.
     */
    public static Map parseConnString(final String connString) {
        final Map result = new HashMap();
        final String[] entries = connString.split(";");
        for (final String entry : entries) {
            final int index = entry.indexOf('=');
            // Skips entries with no '=' or with nothing after it, so "user=" and "flag" add
            // nothing, while "user= " is kept and trimmed to an empty value.
            if (index == -1 || entry.length() <= index + 1) {
                continue;
            }

            // The key is lower-cased before it is trimmed, so " User" and "user" become the same
            // key.
            String key = entry.substring(0, index).toLowerCase(Locale.US);
            String value = entry.substring(index + 1);
            if (!TextUtils.isEmpty(key)) {
                key = key.trim();
            }
            if (!TextUtils.isEmpty(value)) {
                value = value.trim();
            }

            // The duplicate check runs on normalized keys, so "A=1;a=2" throws instead of letting
            // the later value win.
            if (result.containsKey(key)) {
                throw new RuntimeException("Duplicate key " + key + " in connection string");
            }

            result.put(key, value);
        }

        return result;
    }
}
