package app.backup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.config.ReplicaType;
import app.replica.AppDescriptor;
import app.replica.ReplicatorLog;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Sends one of the framework's own databases (debug.db, files.db) to the server as a replicated
 * file: a copy goes into the files folder of every app that replicates and is queued for upload.
 */
public final class ReplicaUploadTask {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Context context;
    public final String databaseName;
    public final boolean showToast;

    public ReplicaUploadTask(Context context, String databaseName, boolean showToast) {
        this.context = context.getApplicationContext();
        this.databaseName = databaseName;
        this.showToast = showToast;
    }

    public Future<Boolean> runAsync() {
        return executor.submit(this::run);
    }

    public boolean run() {
        File database = context.getDatabasePath(databaseName);
        List<AppDescriptor> descriptors = AppDescriptor.getAll();
        boolean queued = database.exists() && !descriptors.isEmpty();
        for (AppDescriptor descriptor : descriptors) {
            queued &= queueCopy(context, database, descriptor);
        }
        report(context, showToast, databaseName, queued);
        return queued;
    }

    /**
     * Copies the file into the app's files folder under a name with the time and queues it.
     */
    public static boolean queueCopy(Context context, File source, AppDescriptor descriptor) {
        try {
            File filesDir = descriptor.getFilesDir();
            if (!filesDir.exists() && !filesDir.mkdirs()) {
                return false;
            }
            String name = System.currentTimeMillis() + "_" + source.getName();
            Utils.copyFile(source, new File(filesDir, name));
            DatabaseFilesHelper.addFileToQueue(context, name, ReplicaType.Out, descriptor);
            return true;
        } catch (Exception e) {
            ReplicatorLog.logException(" *** RPLFILE: Cannot queue " + source.getName(), e);
            return false;
        }
    }

    public static void report(Context context, boolean showToast, String name, boolean success) {
        String text = (success ? "Queued for upload: " : "Cannot upload: ") + name;
        ReplicatorLog.logInfo(text);
        if (showToast) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
        }
    }
}
