/*
 * Builds the User-Agent text for HTTP requests and applies it to an HttpURLConnection or to the
 * http.agent system property. The text comes from the string resource ThemeIds.themeResId, with
 * the ##DEVICE_OS## and ##FRAMEWORK_VERSION## placeholders filled in. When that resource is empty,
 * it falls back to a name, the package version name and (Android). getUserAgent takes that name
 * from the application, buildUserAgentWith takes it from the caller, and getAppVersion supplies
 * the version for both.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.core.AppContext;
import app.core.ThemeIds;
import app.error.Throwables;

import java.net.HttpURLConnection;

public abstract class RequestHeaders {
    /**
     * The resource template takes precedence over userAgentValue. An empty result is rejected with
     * IllegalArgumentException before the connection is touched.
     */
    public static void setUserAgent(Context context, String userAgentValue, HttpURLConnection connection) {
        String userAgent = buildUserAgentWith(context, userAgentValue);
        if (TextUtils.isEmpty(userAgent)) {
            throw new IllegalArgumentException("Cannot get User-Agent value");
        }
        connection.setRequestProperty("User-Agent", userAgent);
    }

    public static void setDefaultUserAgent(Context context, HttpURLConnection connection) {
        String userAgent = getUserAgent(context);
        if (TextUtils.isEmpty(userAgent)) {
            throw new IllegalArgumentException("Cannot get User-Agent value");
        }
        connection.setRequestProperty("User-Agent", userAgent);
    }

    public static String buildUserAgent(Context context) {
        return "ExampleApp/" + getAppVersion(context) + " (Android)";
    }

    /**
     * Needs a non-null context, and its application context must be an AppContext when the
     * resource is empty, because the fallback casts it. For example, an empty resource with
     * getVersionName giving Viewer yields Viewer/, then the version, then (Android).
     */
    public static String getUserAgent(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Empty context argument");
        }
        context = context.getApplicationContext();
        String userAgent = context.getString(ThemeIds.themeResId);
        if (TextUtils.isEmpty(userAgent)) {
            String appName = ((AppContext) context).getVersionName();
            if (TextUtils.isEmpty(appName)) {
                return buildUserAgent(context);
            } else {
                return appName + "/" + getAppVersion(context) + " (Android)";
            }
        } else {
            if (userAgent.contains("##DEVICE_OS##")) {
                // replaceAll swaps every occurrence of the placeholder, not just the first.
                userAgent = userAgent.replaceAll("##DEVICE_OS##", "android");
            }
            if (userAgent.contains("##FRAMEWORK_VERSION##")) {
                String frameworkVersion = getAppVersion(context);
                if (!TextUtils.isEmpty(frameworkVersion)) {
                    userAgent = userAgent.replaceAll("##FRAMEWORK_VERSION##", frameworkVersion);
                }
            }
            return userAgent;
        }
    }

    /**
     * Follows the same steps as getUserAgent, but the fallback name comes from the caller, and an
     * empty caller value leads to buildUserAgent.
     */
    public static String buildUserAgentWith(Context context, String userAgentValue) {
        if (context == null) {
            throw new IllegalArgumentException("Empty context argument");
        }

        context = context.getApplicationContext();

        String userAgent = context.getString(ThemeIds.themeResId);

        if (TextUtils.isEmpty(userAgent)) {
            if (TextUtils.isEmpty(userAgentValue)) {
                return buildUserAgent(context);
            } else {
                return userAgentValue + "/" + getAppVersion(context) + " (Android)";
            }
        } else {
            if (userAgent.contains("##DEVICE_OS##")) {
                userAgent = userAgent.replaceAll("##DEVICE_OS##", "android");
            }
            if (userAgent.contains("##FRAMEWORK_VERSION##")) {
                String frameworkVersion = getAppVersion(context);
                if (!TextUtils.isEmpty(frameworkVersion)) {
                    userAgent = userAgent.replaceAll("##FRAMEWORK_VERSION##", frameworkVersion);
                }
            }
            return userAgent;
        }
    }

    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();

        try {

            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);

            if (TextUtils.isEmpty(info.versionName)) {
                return "1.0.0.0";
            } else {
                return info.versionName;
            }

        } catch (PackageManager.NameNotFoundException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Failures are printed and swallowed, leaving http.agent as it was.
     */
    public static void applySystemUserAgent(Context context) {
        try {
            String userAgent = getUserAgent(context);
            if (TextUtils.isEmpty(userAgent)) {
                throw new IllegalArgumentException("Cannot get User-Agent value");
            } else {
                System.setProperty("http.agent", userAgent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
