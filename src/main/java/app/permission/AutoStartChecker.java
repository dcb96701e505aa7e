/*
 * Reads this app's auto-start setting by reflection on a platform class and reports it as one of
 * four states. getAutoStartState finds the class and method and maps the raw integer result. When
 * the class or method can't be found it returns NO_INFO. isAutoStartAllowed turns that state into
 * a boolean, using a default the caller chooses. isMiuiUi separately reads a system property, also
 * by reflection.
 */
package app.permission;

import android.content.Context;
import android.text.TextUtils;

import app.error.HiddenApiBypass;
import app.error.Reflect;

import java.lang.reflect.Method;

public abstract class AutoStartChecker {

   /**
    * ENABLED and DISABLED come from a recognised result, NO_INFO from a failed lookup, and
    * UNEXPECTED_RESULT from a value of the wrong type or range.
    */
   public enum AutoStartState {
      ENABLED,
      DISABLED,
      NO_INFO,
      UNEXPECTED_RESULT;

      /**
       * Builds a new array on each call, in declaration order, so callers may change it freely.
       */
      public static AutoStartState[] all() {
         return new AutoStartState[]{
               ENABLED,
               DISABLED,
               NO_INFO,
               UNEXPECTED_RESULT
         };
      }

   }

   public static AutoStartState getAutoStartState(final Context nContext) {
      // Runs before the reflective lookups below.
      HiddenApiBypass.bypassHiddenApi();
      final Class nClz = Reflect.loadClass("android.miui.AppOpsUtils");
      if (nClz == null) {
         return AutoStartState.NO_INFO;
      }

      final Method nMthd = Reflect.findMethod(nClz, "getApplicationAutoStart", Context.class, String.class);
      if (nMthd == null) {
         return AutoStartState.NO_INFO;
      }

      // Queries the setting for this app's own package name.
      final var nResult = Reflect.invokeStaticMethod(nMthd, nContext, nContext.getPackageName());
      if (!(nResult instanceof Integer)) {
         return AutoStartState.UNEXPECTED_RESULT;
      }

      // MIUI reports 0 for allowed and 1 for denied
      switch ((Integer)nResult) {
         case 0:
            return AutoStartState.ENABLED;
         case 1:
            return AutoStartState.DISABLED;
         // Any other integer, for example 2, is reported as UNEXPECTED_RESULT instead of being
         // guessed.
         default:
            return AutoStartState.UNEXPECTED_RESULT;
      }
   }

   /**
    * Only a definite state overrides the default. For example, NO_INFO or UNEXPECTED_RESULT with
    * nDefaultresult true returns true.
    */
   public static boolean isAutoStartAllowed(final Context nContext,
                                            final boolean nDefaultresult) {
      final var nState = getAutoStartState(nContext);
      if ((nState == AutoStartState.ENABLED) || (nState == AutoStartState.DISABLED)) {
         return nState == AutoStartState.ENABLED;
      }

      return nDefaultresult;
   }

   public static boolean isMiuiUi() {
      final Method clz
            = Reflect.findMethodInClass("android.os.SystemProperties", "get", String.class);
      if (clz == null) {
         return false;
      }

      // A null or empty property value gives false, and any non-empty value gives true.
      final var sName = (String) Reflect.invokeStaticMethod(clz, "ro.miui.ui.version.code");
      return !TextUtils.isEmpty(sName);
   }

}
