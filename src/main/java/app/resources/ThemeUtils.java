/*
 * Static helpers that apply Android themes, accessibility settings and window flags to views,
 * dialogs and contexts, and compare configurations. The dialog and context factories read a theme
 * name from the application's AppContext through getSavedState. They then map that name to a
 * platform style, using getDialogThemeId for AlertDialog and ProgressDialog and wrapWithThemeName
 * for a ContextThemeWrapper. Both mappings accept the same eight names and fall back to the
 * device-default light style for empty or unknown names. The factories cast the application
 * context to AppContext, so any other application context throws ClassCastException.
 */
package app.resources;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.error.Throwables;

import app.core.ScriptObject;
import app.core.AppContext;

public abstract class ThemeUtils {
  /**
   * A null view or a null flag leaves the view untouched. true marks the view important for
   * accessibility, while false hides the view together with all its descendants from accessibility
   * services. The content description is set only for a non-empty label, so an empty label keeps
   * whatever description the view already had.
   */
  public static void setAccessibility(
      View targetView, Boolean importantForAccessibility, String accessibilityLabel) {
    if (targetView == null || importantForAccessibility == null) {
      return;
    }

    targetView.setImportantForAccessibility(
        ((importantForAccessibility)
            ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
            : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS));

    if (!TextUtils.isEmpty(accessibilityLabel)) {
      targetView.setContentDescription(accessibilityLabel);
    }
  }

  /**
   * For each widget the theme attribute is resolved and applied, with black used when the
   * attribute yields no color. A missing resource is logged and only that widget is skipped, so
   * the loop continues with the rest. The finally block recycles the TypedArray whether or not the
   * lookup succeeded.
   */
  public static void setTextColorFromTheme(Resources.Theme theme, final TextView... widgets) {
    for (final TextView tv : widgets) {
      TypedArray a = null;
      try {
        a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorAlertDialogListItem});
        tv.setTextColor(a.getColor(0, Color.BLACK));
      } catch (Resources.NotFoundException e) {
        Utils.logLine(
            "XOneAndroidFramework", "textColorAlertDialogListItem not found");
      } finally {
        Utils.recycleTypedArray(a);
      }
    }
  }

  /**
   * Both comparisons are exact and case-sensitive, so a manufacturer reported as "Samsung" counts
   * as supported whatever the model.
   */
  public static boolean isSupportedDevice() {
    // One specific Samsung model is excluded
    if (Build.MANUFACTURER.compareTo("samsung") == 0)
      return Build.MODEL.compareTo("GT-S7560") != 0;

    return true;
  }

  /**
   * Delegates to setWindowFlag with the activity's window, so a null activity throws
   * NullPointerException.
   */
  public static void setActivityWindowFlag(final Activity activity) {
    setWindowFlag(activity.getWindow());
  }

  public static void setWindowFlag(final Window window) {
    window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
  }

  /**
   * Null or empty property values yield "", and any other label is trimmed and returned as it is
   * unless it starts with the field prefix. Every exception, including ones raised by the object
   * calls, is rethrown through Throwables.propagate.
   */
  public static String resolveAccessibilityLabel(
      final IXoneObject xoneObject, final String fieldName) {
    try {
      String rawLabel;
      rawLabel = xoneObject.FieldPropertyValue(fieldName, "accessibility-label");

      if (TextUtils.isEmpty(rawLabel)) {
        return "";
      }

      rawLabel = rawLabel.trim();

      // A label of the form ##FLD_name## is read from the named field
      if (rawLabel.startsWith("##FLD_")) {
        // Example: "##FLD_NAME##" loses its six-character prefix to become "NAME##", then its
        // trailing ## to become "NAME". A label without the closing ## keeps everything after the
        // prefix as the field name.
        String fieldNameFromProperty = rawLabel.substring(6);
        if (fieldNameFromProperty.endsWith("##")) {
          fieldNameFromProperty =
              fieldNameFromProperty.substring(0, fieldNameFromProperty.length() - 2);
        }
        // A ScriptObject is unwrapped to its underlying IXoneObject before the raw field is read,
        // while other objects are read directly.
        IXoneObject xObjRef =
            (xoneObject instanceof ScriptObject)
                ? ((ScriptObject) xoneObject).getXoneObject()
                : xoneObject;
        return xObjRef.GetRawStringField(fieldNameFromProperty);
      } else {
        return rawLabel;
      }
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }


  /**
   * The theme name comes from the AppContext saved state, so dialogs follow the app-wide theme
   * selection.
   */
  public static android.app.AlertDialog.Builder createAlertDialogBuilder(final Context ctxt) {
    final AppContext appCtxt = (AppContext) ctxt.getApplicationContext();
    final String xafTheme = appCtxt.getSavedState();
    return createAlertDialogBuilderWithTheme(ctxt, xafTheme);
  }

  public static android.app.AlertDialog.Builder createAlertDialogBuilderWithTheme(
      final Context ctxt, final String xafTheme) {
    // The theme argument may be either an AlertDialog THEME_ constant or a style resource id,
    // depending on the name passed in.
    return new android.app.AlertDialog.Builder(ctxt, ThemeUtils.getDialogThemeId(xafTheme));
  }

  public static android.content.Context createThemedContext(final android.content.Context ctxt) {
    final AppContext appCtxt = (AppContext) ctxt.getApplicationContext();
    final String xafTheme = appCtxt.getSavedState();
    return wrapWithThemeName(ctxt, xafTheme);
  }

  public static Context wrapWithTheme(final android.content.Context ctxt, int themeId) {
    return new ContextThemeWrapper(ctxt, themeId);
  }

  /**
   * Uses the same name set as getDialogThemeId but maps each name to a full theme: for example,
   * "holo_dark" gives Theme_Holo and "material_dark" gives Theme_Material. Null, empty and
   * unrecognised names all give Theme_DeviceDefault_Light, and matching is case-sensitive.
   */
  public static Context wrapWithThemeName(final android.content.Context ctxt, String theme) {
    if (TextUtils.isEmpty(theme)) {
      return wrapWithTheme(ctxt, android.R.style.Theme_DeviceDefault_Light);
    } else if (theme.compareTo("classic") == 0) {
      return wrapWithTheme(ctxt, android.R.style.Theme);
    } else if (theme.compareTo("holo_light") == 0) {
      return wrapWithTheme(ctxt, android.R.style.Theme_Holo_Light);
    } else if (theme.compareTo("holo_dark") == 0) {
      return wrapWithTheme(ctxt, android.R.style.Theme_Holo);
    } else if (theme.compareTo("device_default_light") == 0) {
      return wrapWithTheme(ctxt, android.R.style.Theme_DeviceDefault_Light);
    } else if (theme.compareTo("device_default_dark") == 0) {
      return wrapWithTheme(ctxt, android.R.style.Theme_DeviceDefault);
    } else if (theme.compareTo("material_light") == 0) {
      return wrapWithTheme(ctxt, android.R.style.Theme_Material_Light);
    } else if (theme.compareTo("material_dark") == 0) {
      return wrapWithTheme(ctxt, android.R.style.Theme_Material);
    } else return wrapWithTheme(ctxt, android.R.style.Theme_DeviceDefault_Light);
  }

  /**
   * Mirrors createAlertDialogBuilder: the saved theme name chooses the dialog theme id.
   */
  public static android.app.ProgressDialog createProgressDialog(final android.content.Context ctxt) {
    final AppContext appCtxt = (AppContext) ctxt.getApplicationContext();
    final String xafTheme = appCtxt.getSavedState();
    return createProgressDialogWithTheme(ctxt, xafTheme);
  }

  public static android.app.ProgressDialog createProgressDialogWithTheme(
      final android.content.Context ctxt, final String xafTheme) {
    return new android.app.ProgressDialog(ctxt, ThemeUtils.getDialogThemeId(xafTheme));
  }

  public static boolean isScreenLayoutChanged(
      final Configuration oldConfiguration, final Configuration newConfiguration) {
    return (oldConfiguration.screenLayout != newConfiguration.screenLayout);
  }

  public static boolean isOrientationChanged(
      final Configuration oldConfiguration, final Configuration newConfiguration) {
    return (oldConfiguration.orientation != newConfiguration.orientation);
  }

  /**
   * True when the orientation or the screen layout differs, while other Configuration fields are
   * ignored. An orientation change short-circuits the layout comparison.
   */
  public static boolean isConfigurationChanged(
      final Configuration oldConfiguration, final Configuration newConfiguration) {
    return isOrientationChanged(oldConfiguration, newConfiguration)
        || isScreenLayoutChanged(oldConfiguration, newConfiguration);
  }

  /**
   * The classic, holo and device-default names return AlertDialog THEME_ constants, but the two
   * material names return style resource ids. Both kinds are passed straight to the dialog
   * constructors above. Null, empty and unknown names give THEME_DEVICE_DEFAULT_LIGHT.
   */
  public static int getDialogThemeId(final String xafTheme) {
    if (TextUtils.isEmpty(xafTheme)) {
      return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    } else if (xafTheme.compareTo("classic") == 0) {
      return AlertDialog.THEME_TRADITIONAL;
    } else if (xafTheme.compareTo("holo_light") == 0) {
      return AlertDialog.THEME_HOLO_LIGHT;
    } else if (xafTheme.compareTo("holo_dark") == 0) {
      return AlertDialog.THEME_HOLO_DARK;
    } else if (xafTheme.compareTo("device_default_light") == 0) {
      return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    } else if (xafTheme.compareTo("device_default_dark") == 0) {
      return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
    } else if (xafTheme.compareTo("material_light") == 0) {
      return android.R.style.Theme_Material_Light_Dialog_Alert;
    } else if (xafTheme.compareTo("material_dark") == 0) {
      return android.R.style.Theme_Material_Dialog_Alert;
    } else
      return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
  }
}
