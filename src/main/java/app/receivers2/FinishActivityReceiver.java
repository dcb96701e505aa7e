/*
 * Finishes its activity when the finish-all broadcast arrives, holding the activity only weakly
 * and ignoring it once collected or cancelled. An activity whose launch intent carries requestCode
 * 511 is handled according to the two exclusion flags in the broadcast.
 */
package app.receivers2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;

import app.util.IntentUtils;

import java.lang.ref.WeakReference;

public final class FinishActivityReceiver extends BroadcastReceiver {
    public final WeakReference activityRef;

    public FinishActivityReceiver(final XoneBaseActivity activity) {activityRef = new WeakReference(activity);}

    @Nullable
    public final XoneBaseActivity getActivity() {
        final XoneBaseActivity ret = (XoneBaseActivity) activityRef.get();
        return (ret == null) || ret.isCancelled() ? null : ret;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final XoneBaseActivity activity = getActivity();
        if (activity == null)
            return;

        final String action = IntentUtils.getAction(intent);
        if (TextUtils.isEmpty(action))
            return;

        switch (action) {
            case "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION":
                final boolean bExcludeEntryPoint = IntentUtils.getBooleanExtra(intent, "bExcludeEntryPoint", false);
                final boolean bExcludeMainEntry = IntentUtils.getBooleanExtra(intent, "bExcludeMainEntry", false);

                // A missing requestCode reads as -1 and the activity simply finishes. With 511,
                // bExcludeMainEntry true and bExcludeEntryPoint false finishes with RESULT_OK
                // carrying bExcludeMainEntry; bExcludeEntryPoint true keeps it open; both false
                // finishes without a result.
                if (IntentUtils.getActivityIntExtra(activity, "requestCode", -1) == 511) {
                    if (bExcludeMainEntry && !bExcludeEntryPoint) {
                        final Intent activityResultIntent = new Intent();
                        activityResultIntent.putExtra("bExcludeMainEntry", true);

                        // The result is set before finish so it goes back with the closing
                        // activity.
                        activity.setActivityResult(Activity.RESULT_OK, activityResultIntent);
                        activity.finish();
                    } else if (!bExcludeEntryPoint)
                        activity.finish();
                } else
                    activity.finish();
        }
    }
}
