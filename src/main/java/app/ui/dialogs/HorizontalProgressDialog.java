package app.ui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.core.AppContext;
import app.resources.ThemeUtils;
import app.task3.TaskExecutors;

import com.pelvera.android.utils.Utils;

/**
 * {@link ProgressDialog} wrapper used to display determinable progress.
 */
public final class HorizontalProgressDialog extends ProgressDialog {

    /**
     * Creates a new instance.
     * @param p_Context The {@link Context} to use.
     * @param p_Theme The theme resource id to apply.
     */
    public HorizontalProgressDialog(final Context p_Context, final int p_Theme) {
        super(p_Context, p_Theme);
        applyDefaults();
    }

    /**
     * Prepares a new instance using the application theme set on the {@link Context}'s {@code Application}.
     * @param p_Context The {@link Context} to use.
     * @return The new instance created.
     */
    public static HorizontalProgressDialog createFromAppTheme(final Context p_Context) {
        final AppContext l_AppContext = (AppContext) p_Context.getApplicationContext();
        // The application context must be an AppContext. Its saved state supplies the theme name.
        final int        l_Theme      = ThemeUtils.getDialogThemeId(l_AppContext.getSavedState());
        // Dialog construction needs a looper thread, so off the main thread it is built through
        // TaskExecutors.callAndWait and the result is returned.
        if (Utils.isMainThread() == true) {
            return new HorizontalProgressDialog(p_Context, l_Theme);
        }
        return (HorizontalProgressDialog) TaskExecutors.callAndWait(() -> new HorizontalProgressDialog(p_Context, l_Theme));
    }

    /**
     * Prepares a new instance using the theme with the given name.
     * @param p_Context The {@link Context} to use.
     * @param p_Name The name of the theme to use.
     * @return The new instance created.
     */
    public static HorizontalProgressDialog createWithStyleName(final Context p_Context, final String p_Name) {
        // Same threading rule as createFromAppTheme; the theme is resolved on the calling thread.
        final int l_Theme = ThemeUtils.getDialogThemeId(p_Name);
        if (Utils.isMainThread() == true) {
            return new HorizontalProgressDialog(p_Context, l_Theme);
        }
        return (HorizontalProgressDialog) TaskExecutors.callAndWait(() -> new HorizontalProgressDialog(p_Context, l_Theme));
    }

    /**
     * Applies the default options/values to use.
     */
    public final void applyDefaults() {
        setProgressStyle (STYLE_HORIZONTAL);
        setProgress      (0         );
        // Message and title start blank for callers to fill in. Back presses do not cancel the
        // dialog.
        setMessage       (""        );
        setTitle         (null      );
        setCancelable    (false     );
        final Window l_Window = getWindow();
        // With no window, the size and gravity stay at the theme defaults.
        if (l_Window          != null) {
            l_Window.setLayout(
                  ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
            l_Window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Overridden to disable accessibility interaction on the progress view.
     */
    @Override
    public void setView(final View p_View) {
        super.setView(p_View);
        // p_View must be non-null. Only the progress bar is hidden from accessibility.
        final View l_ProgressView = p_View.findViewById(android.R.id.progress);
        if (l_ProgressView != null) {
            l_ProgressView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }
}
