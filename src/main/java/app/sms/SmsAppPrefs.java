/*
 * Persists per-app SMS rule data in private shared preferences and imports it from the global
 * section of an INI file. importRules wipes the preferences file, adds the app to the shared name
 * list, and fills the app's connection-path slot and command slots. The save methods can also be
 * called on their own.
 */
package app.sms;

import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.text.TextUtils;

import app.util.IniFile;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import app.core.AppContext;

/**
 * Writes the SMS rules that SmsDecoder reads into the "com.pelvera.sms.apps" preferences: the app
 * name list, a connection path in slot -1 and numbered command slots.
 */
public abstract class SmsAppPrefs {
    public SmsAppPrefs()
    {
    }

    /**
     * Merges appName into the ';'-separated list rather than overwriting it. If the name is
     * already present (compared case-insensitively), the list stays as stored; otherwise appName
     * is appended. For example, stored "a;b" with appName "C" becomes "a;b;C", while appName "B"
     * keeps "a;b". When nothing is stored, appName becomes the whole list.
     */
    public static void saveAppName(AppContext ctx, String appName) {
        String prevValue = SmsHelper.getPreferenceValue(ctx, "appname");
        if(!TextUtils.isEmpty(prevValue)) {
            if(!prevValue.equals(appName)) {
                Pattern pattern = Pattern.compile(";");
                String[] appNameList = pattern.split(prevValue);
                StringBuilder finalAppNameList = new StringBuilder();
                String lowerCaseName = appName.toLowerCase();
                int count = appNameList.length;
                int index = 0;

                while(true) {
                    if(index >= count) {
                        if(!TextUtils.isEmpty(finalAppNameList)) {
                            finalAppNameList.append(";");
                        }

                        finalAppNameList.append(appName);
                        break;
                    }

                    String appnameListItem = appNameList[index];
                    if(appnameListItem.toLowerCase().equals(lowerCaseName)) {
                        // A case-insensitive duplicate discards the rebuilt prefix and keeps the
                        // stored list exactly, including its original casing.
                        finalAppNameList.setLength(0);
                        finalAppNameList.append(prevValue);
                        break;
                    }

                    if(!TextUtils.isEmpty(finalAppNameList)) {
                        finalAppNameList.append(";");
                    }

                    finalAppNameList.append(appnameListItem);
                    ++index;
                }

                appName = finalAppNameList.toString();
            } else {
                appName = prevValue;
            }
        }

        // Mode 0 opens a private preferences file. apply() updates memory at once and writes to
        // disk in the background, so a failed write is not reported here.
        SharedPreferences myPrefs = ctx.getSharedPreferences("com.pelvera.sms.apps", 0);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString("appname", appName);
        editor.apply();
    }

    /**
     * Stores the absolute path, so later reads do not depend on the current directory. applyRules
     * hands this path to insertSmsRecord as the database file.
     */
    public static void saveConnString(AppContext ctx, String appName, File connStringPath) {
        String connstringKey = SmsHelper.buildPreferenceKey(appName, "connstring", -1);
        SharedPreferences myPrefs = ctx.getSharedPreferences("com.pelvera.sms.apps", 0);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString(connstringKey, connStringPath.getAbsolutePath());
        editor.apply();
    }

    /**
     * Overwrites whatever command was in that slot for that app. Readers scan the slots upward
     * from index 0.
     */
    public static void saveCommand(AppContext ctx, String appName, String command, int index) {
        String commandKey = SmsHelper.buildPreferenceKey(appName, "command", index);
        SharedPreferences myPrefs = ctx.getSharedPreferences("com.pelvera.sms.apps", 0);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString(commandKey, command);
        editor.apply();
    }

    /**
     * Removes every key in the file, including other apps' names, paths and commands, not only one
     * app's.
     */
    public static void clearPrefs(AppContext ctx) {
        SharedPreferences myPrefs = ctx.getSharedPreferences("com.pelvera.sms.apps", 0);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.clear();
        editor.apply();
    }

    public static void importRules(AppContext ctx, File iniFile, String appName, File connStringPath) {
        IniFile ini = new IniFile(iniFile);
        // Clearing first drops every earlier import. If the global section is empty, the file
        // stays empty after this call.
        clearPrefs(ctx);
        BaseBundle global = ini.getGlobalSection();
        if(!global.isEmpty()) {
            saveAppName(ctx, appName);
            saveConnString(ctx, appName, connStringPath);
            int cmdNumber = 0;
            Set keys = global.keySet();
            Iterator iterator = keys.iterator();

            while(iterator.hasNext()) {
                String current = (String)iterator.next();
                if(current.toLowerCase().startsWith("rule")) {
                    String rule = global.getString(current);
                    saveCommand(ctx, appName, rule, cmdNumber);
                }

                // cmdNumber advances for every global key, not only for keys starting with "rule",
                // so each rule's slot equals its key's position in iteration order.
                ++cmdNumber;
            }
        }

    }
}
