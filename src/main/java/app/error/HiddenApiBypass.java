package app.error;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * Exempts this process from the hidden API checks (Android 9 and later), so reflection on
 * framework internals such as MIUI's AppOpsUtils can find its members. Failures are ignored: the
 * callers then simply do not find what they look for.
 */
public abstract class HiddenApiBypass {

    public static boolean bypassHiddenApi() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return true;
        try {
            // Reflection through Class's own methods runs as the system, which may see VMRuntime.
            final Method forName = Class.class.getDeclaredMethod("forName", String.class);
            final Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            final Class vmRuntimeClass = (Class) forName.invoke(null, "dalvik.system.VMRuntime");
            final Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
            final Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});
            final Object vmRuntime = getRuntime.invoke(null);
            // "L" is the prefix of every class signature, so every member is exempted.
            setHiddenApiExemptions.invoke(vmRuntime, new Object[]{new String[]{"L"}});
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
