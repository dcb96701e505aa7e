package receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * Finishes the held activity on the finish-all broadcast. The weak reference keeps the registered
 * receiver from holding the activity alive.
 */
public final class ReceiverRegistry extends BroadcastReceiver {
    public final WeakReference activityRef;

    public ReceiverRegistry(final Activity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return;
        if (intent != null && TextUtils.equals(intent.getAction(), "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"))
            activity.finish();
    }
}
