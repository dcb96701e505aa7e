package app.backup;

import android.content.Context;

import app.replica.AppDescriptor;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Sends the database of one app to the server as a replicated file of that app.
 */
public final class DatabaseUploadTask {

    public final Context context;
    public final String appName;
    public final boolean showToast;

    public DatabaseUploadTask(Context context, String appName, boolean showToast) {
        this.context = context.getApplicationContext();
        this.appName = appName;
        this.showToast = showToast;
    }

    public Future<Boolean> runAsync() {
        return ReplicaUploadTask.executor.submit(this::run);
    }

    public boolean run() {
        AppDescriptor descriptor = AppDescriptor.load(context, appName);
        boolean queued = false;
        if (descriptor != null) {
            File database = new File(descriptor.getDbPath());
            queued = database.exists() && ReplicaUploadTask.queueCopy(context, database, descriptor);
        }
        ReplicaUploadTask.report(context, showToast, appName, queued);
        return queued;
    }
}
