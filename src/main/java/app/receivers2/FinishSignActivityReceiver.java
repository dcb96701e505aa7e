/*
 * Finishes a signature activity, held weakly, when the finish-all broadcast arrives; any other
 * action is ignored.
 */
package app.receivers2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneSignActivity;

import app.util.IntentUtils;

import java.lang.ref.WeakReference;

public final class FinishSignActivityReceiver extends BroadcastReceiver {
    public final WeakReference activityRef;

    public FinishSignActivityReceiver(final XoneSignActivity activity) {activityRef = new WeakReference(activity);}

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final XoneSignActivity activity = (XoneSignActivity) activityRef.get();
        // Collected or already destroyed activities are skipped, so finish runs only on a live
        // one.
        if (activity == null)
            return;
        if (activity.isActivityDestroyed())
            return;

        // TextUtils.equals treats a null action as not matching.
        if (TextUtils.equals(IntentUtils.getAction(intent), "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION")) {
            activity.finish();
        }
    }
}
