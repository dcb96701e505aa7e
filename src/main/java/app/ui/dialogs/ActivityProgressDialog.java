/*
 * Indeterminate, non-cancelable progress dialog themed by name, whose show and dismiss act only
 * when an activity can be found behind its context. getActivity unwraps ContextWrapper layers to
 * reach that activity. show then runs directly on the main thread or is posted with runOnUiThread.
 * Messages from resources or setMessageAsync are queued through TaskExecutors instead of being set
 * at once.
 */
package app.ui.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import app.resources.ThemeUtils;
import app.task3.TaskExecutors;

import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;

public final class ActivityProgressDialog extends ProgressDialog {

    public ActivityProgressDialog(final Context p_Context, final String p_Theme) {
        super(p_Context, ThemeUtils.getDialogThemeId(p_Theme));
        setIndeterminate        (true );
        setCancelable           (false);
        setCanceledOnTouchOutside(false);
        // The text is resolved now, but setMessage runs later as a submitted task, so the message
        // may not yet be set when the constructor returns.
        setMessageFromResource(StringIds.progressMessage);
    }

    /**
     * Checks the context itself first, then walks getBaseContext down the wrapper chain. It
     * returns the first Activity found, or null once a non-wrapper context is reached.
     */
    public final Activity getActivity() {
        Context l_Context = getContext();

        if (l_Context == null) {
            return null;
        } else if (l_Context instanceof Activity) {
            return (Activity) l_Context;
        }

        while (l_Context instanceof ContextWrapper) {
            if (l_Context instanceof Activity) {
                return (Activity) l_Context;
            }

            l_Context = ((ContextWrapper) l_Context).getBaseContext();
        }

        return null;
    }

    @Override
    public void dismiss() {
        // The activity found must be an XoneBaseActivity, or the cast throws; when no activity is
        // found, the dialog is left showing.
        final XoneBaseActivity l_Activity = (XoneBaseActivity) getActivity();
        if (l_Activity == null) {return;}

        try {
            super.dismiss();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setMessageInternal(final CharSequence p_Message) {
        setMessage(p_Message);
    }

    public final void setMessageOnUi(final CharSequence p_Message) {
        setMessage(p_Message);
    }

    /**
     * Calls the base show directly and skips the activity checks in show, so the call posted from
     * show does not loop back into it.
     */
    public final void showInternal() {super.show();}

    public void setMessageFromResource(final int p_Resource) {
        final CharSequence l_Message = getContext().getText(p_Resource);
        TaskExecutors.submitRunnable(() -> setMessageOnUi(l_Message));
    }

    public void setMessageAsync(final CharSequence p_Message) {
        TaskExecutors.submitRunnable(() -> setMessageInternal(p_Message));
    }

    @Override
    public void setView(final View p_View) {
        super.setView(p_View);

        final View l_ProgressView = p_View.findViewById(android.R.id.progress);
        if (l_ProgressView != null) {l_ProgressView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);}
    }

    @Override
    public void show() {
        final XoneBaseActivity l_Activity = (XoneBaseActivity) getActivity();
        if (l_Activity == null || l_Activity.isCancelled()) {return;}

        try {
            if (Utils.isMainThread()) {
                super.show();
            } else {
                // Off the main thread, the show is posted to the activity's UI thread and happens
                // after this method returns.
                l_Activity.runOnUiThread(() -> showInternal());
            }
        } catch (final Exception ex) {
            l_Activity.logError(ex);
        }
    }
}
