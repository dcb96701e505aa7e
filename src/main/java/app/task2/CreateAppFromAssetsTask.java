/*
 * Installs the apps bundled as asset folders into private storage, then launches one, starts
 * embedded live mode or hands off to installed live apps. call() runs off the main thread: it
 * picks top-level asset folders holding the app marker file, mirrors each into app_<name> beside
 * the files directory, and posts dialog setup, progress steps and the final launch to the main
 * executor. The host is held weakly and re-read through getActivity() before each UI step, so a
 * vanished host only skips UI work. call()'s returned exception reaches finishTask through
 * onPostExecute, which also closes the dialog that dialogShown records.
 */
package app.task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.task3.AsyncJob;
import app.task3.TaskExecutors;
import app.task3.TaskRunner;
import app.core.ActivityHost;
import app.error.Throwables;
import app.util.BundleUtils;
import app.util.IniFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class CreateAppFromAssetsTask implements AsyncJob {
    /**
     * Held weakly so a running copy does not keep a finished activity in memory; read it through
     * getActivity() rather than directly.
     */
    public final WeakReference activityRef;
    /**
     * Set by call() once the progress dialog exists, so the dialog is created only once even when
     * several app folders are copied; finishTask reads it to decide whether there is a dialog to
     * dismiss.
     */
    public boolean dialogShown;

    public CreateAppFromAssetsTask(ActivityHost activityHost) {
        this.activityRef = new WeakReference(activityHost);
    }

    /**
     * Blocks the background thread until the main-thread job ends, so the dialog exists and has
     * its maximum before any progress step is posted; checked failures are rethrown through
     * Throwables.propagate and land in call()'s catch.
     */
    public static void awaitFuture(Future future) {
        try {
            future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Streams one asset to targetPath in 8192-byte chunks, overwriting any existing file, unless
     * prepareSpecialFile() has already written the target. list is the whole listing of the app
     * folder, passed on for the database sidecar check. If the output cannot be opened, the input
     * is closed before the error propagates; once copying starts, the finally block closes both
     * streams.
     */
    public static void copyAssetFile(String assetPath, String targetPath, List list) {
        try {
            Utils.logLine("CreateAppFromAssetsTask", " Copying " + assetPath + " to " + targetPath);
            if (prepareSpecialFile(assetPath, targetPath, list)) {
                return;
            }
            InputStream input = assetManager().open(assetPath);
            FileOutputStream output;
            try {
                output = new FileOutputStream(targetPath);
            } catch (IOException e) {
                Utils.closeQuietly(input);
                throw e;
            }
            byte[] buffer = new byte[8192];
            try {
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        return;
                    }
                    output.write(buffer, 0, read);
                }
            } finally {
                Utils.closeAll(output, input);
            }
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Example: "app_demo" becomes "demo"; "demo" is returned unchanged.
     */
    public static String stripAppPrefix(String name) {
        return name.startsWith("app_") ? name.substring("app_".length()) : name;
    }

    /**
     * Returns asset paths relative to the asset root, with "" meaning the root itself; with
     * recursive false only the direct children of path are listed.
     */
    public static List listAssetFiles(String path, boolean recursive) {
        ArrayList paths = new ArrayList();
        collectAssetPaths(paths, path, "", recursive);
        return paths;
    }

    /**
     * Adds every entry of the folder first and only then descends, so a subfolder's own path
     * precedes the paths inside it; call() relies on this to create a directory before copying
     * files into it. A null or empty listing adds nothing and ends that branch. Example: parent
     * "app_demo" and child "db" list "app_demo/db" and add "app_demo/db/x.db".
     */
    public static void collectAssetPaths(List list, String parent, String child, boolean recursive) {
        try {
            String dirPath = joinPaths(parent, child);
            String[] names = assetManager().list(dirPath);
            if (names != null && names.length != 0) {
                for (String name : names) {
                    list.add(joinPaths(dirPath, name));
                }
                if (recursive) {
                    for (String name : names) {
                        collectAssetPaths(list, dirPath, name, true);
                    }
                }
            }
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    public static AssetManager assetManager() {
        return xoneApp.getInstance().getAssets();
    }

    /**
     * Empty parts are dropped and the trailing separator removed: ("", "app_demo") gives
     * "app_demo", ("app_demo", "db") gives "app_demo/db", and all-empty input gives "".
     */
    public static String joinPaths(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                sb.append(part);
                sb.append(File.separator);
            }
        }
        String string = sb.toString();
        if (string.endsWith(File.separator)) {
            return string.substring(0, string.length() - File.separator.length());
        }
        return string;
    }

    /**
     * Returns true only when it has written the target itself and the plain copy must be skipped.
     * For license.ini over an existing file: if the bundled ini has no license value but the
     * installed one has, the bundled ini is saved with that license added, so reinstalling keeps
     * it; otherwise false lets the bundled file overwrite. For a .db target it deletes leftover
     * -wal and -shm files unless the asset list ships its own, so they do not sit beside the fresh
     * copy, then returns false.
     */
    public static boolean prepareSpecialFile(String assetPath, String targetPath, List list) {
        try {
            if (TextUtils.isEmpty(targetPath)) {
                return false;
            }
            if (targetPath.endsWith("license.ini")) {
                File file = new File(targetPath);
                if (!file.isFile()) {
                    return false;
                }
                String license = new IniFile(file).getString("license");
                IniFile iniFile = new IniFile(assetManager().open(assetPath));
                if (TextUtils.isEmpty(iniFile.getString("license")) && !TextUtils.isEmpty(license)) {
                    iniFile.putGlobal("license", license);
                    iniFile.saveTo(file);
                    return true;
                }
            } else {
                if (!targetPath.endsWith(".db")) {
                    return false;
                }
                File walFile = new File(targetPath + "-wal");
                if (walFile.exists() && !list.contains(assetPath + "-wal") && !walFile.delete()) {
                    throw Throwables.throwIo("Cannot delete WAL file " + walFile.getAbsolutePath());
                }
                File shmFile = new File(targetPath + "-shm");
                if (shmFile.exists() && !list.contains(assetPath + "-shm") && !shmFile.delete()) {
                    throw Throwables.throwIo("Cannot delete SHM file " + shmFile.getAbsolutePath());
                }
            }
            return false;
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * An asset folder counts as an app only when it directly holds an entry named by the
     * appFileName string resource; a null listing counts as no.
     */
    public static boolean containsAppFile(String path) throws IOException {
        String[] names = assetManager().list(path);
        if (names == null) {
            return false;
        }
        CharSequence text = xoneApp.getContext().getText(StringIds.appFileName);
        for (String name : names) {
            if (TextUtils.equals(name, text)) {
                return true;
            }
        }
        return false;
    }

    // True when the asset cannot be opened as a file stream, as happens for directories.
    public static boolean isAssetDirectory(String path) {
        // Any failure to open counts as a directory, so an asset that cannot be opened gets a
        // directory created in call() instead of being copied.
        InputStream input = null;
        try {
            input = assetManager().open(path);
            return false;
        } catch (Exception ignored) {
            return true;
        } finally {
            Utils.closeQuietly(input);
        }
    }

    /**
     * Returns Void so it can serve as a Callable on the main executor; does nothing when the host
     * has no progress dialog.
     */
    public static Void incrementDialogProgress(ActivityHost activityHost) {
        ProgressDialog progressDialog = activityHost.getProgressDialog();
        if (progressDialog == null) {
            return null;
        }
        progressDialog.incrementProgressBy(1);
        return null;
    }

    /**
     * Returns null when the host has been collected or its isActive() reports true; every caller
     * skips its UI work on null.
     */
    public final ActivityHost getActivity() {
        ActivityHost activityHost = (ActivityHost) this.activityRef.get();
        if (activityHost == null || activityHost.isActive()) {
            return null;
        }
        return activityHost;
    }

    /**
     * Every matching folder is copied, but appName keeps the name from the last one and only that
     * app is launched. Exceptions from scanning and copying are returned rather than thrown, so
     * onPostExecute can hand them to finishTask.
     */
    @Override
    public Exception call() {
        String appName = "";
        Thread.currentThread().setName("CreateAppFromAssetsTask");
        List liveApps;
        try {
            // The parent of the files directory is the app's data directory, so a folder such as
            // app_demo lands beside files, not inside it.
            String parentDir = xoneApp.getInstance().getFilesDir().getParent();
            for (String assetDir : (List<String>) listAssetFiles("", false)) {
                if (containsAppFile(assetDir)) {
                    // Example: asset folder "app_Demo" gives "demo" and the target folder
                    // app_demo.
                    appName = stripAppPrefix(assetDir).toLowerCase();
                    if (!TextUtils.isEmpty(appName)) {
                        File appDir = new File(parentDir + "/app_" + appName);
                        if (!appDir.exists() && !appDir.mkdirs()) {
                            throw Throwables.throwIo("Error, cannot create directory " + appDir.getAbsolutePath());
                        }
                        List assetFiles = listAssetFiles(assetDir, true);
                        int size = assetFiles.size();
                        ActivityHost activityHost = getActivity();
                        AbstractExecutorService mainExecutor = TaskExecutors.getMainExecutor();
                        // The dialog is shown only for the first non-empty folder, with that
                        // folder's entry count as maximum; later folders keep stepping the same
                        // bar.
                        if (activityHost != null && !assetFiles.isEmpty() && !this.dialogShown) {
                            awaitFuture(mainExecutor.submit(() -> {
                                activityHost.showDialog(2024);
                                ProgressDialog progressDialog = activityHost.getProgressDialog();
                                if (progressDialog != null) {
                                    progressDialog.setMax(size);
                                }
                                return null;
                            }));
                            this.dialogShown = true;
                        }
                        String absolutePath = appDir.getAbsolutePath();
                        Callable callable = activityHost == null ? null : () -> incrementDialogProgress(activityHost);
                        for (String assetFile : (List<String>) assetFiles) {
                            if (callable != null) {
                                // Posted without waiting, so copying never blocks on the main
                                // thread; one step per entry, directories included, matches the
                                // maximum set above.
                                mainExecutor.submit(callable);
                            }
                            boolean isDirectory = isAssetDirectory(assetFile);
                            // Cuts the folder name and the separator after it: assetDir "app_demo"
                            // and entry "app_demo/db/x.db" give "db/x.db".
                            String relativePath = assetFile.substring(assetDir.length() + 1);
                            if (!isDirectory) {
                                copyAssetFile(assetFile, absolutePath + File.separator + relativePath, assetFiles);
                                continue;
                            }
                            File subDir = new File(absolutePath, relativePath);
                            if (!subDir.exists() && !subDir.mkdirs()) {
                                throw Throwables.throwIo("copyFilesFromAssets(): Error, cannot create directory " + subDir.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            // If the host is gone here, the installed files stay in place and nothing is launched.
            if (!TextUtils.isEmpty(appName)) {
                ActivityHost activityHost = getActivity();
                if (activityHost == null) {
                    return null;
                }
                String launchName = appName;
                TaskExecutors.getMainExecutor().submit(() -> {
                    try {
                        // An NFC tag that started the launcher goes on to the installed app.
                        Parcelable nfcTag = BundleUtils.getParcelable(((Activity) activityHost).getIntent().getExtras(), "nfcTag", null);
                        activityHost.launchTarget(launchName, false, false, nfcTag, null, null);
                        return null;
                    } catch (Exception e) {
                        activityHost.logError(e);
                        return null;
                    }
                });
                return null;
            }
            // Reached only when no top-level folder held the app file: embedded live mode is tried
            // first, then installed live apps.
            xoneApp app = xoneApp.getInstance();
            if (app.isEmbeddedLive()) {
                app.startEmbeddedLive(0);
                ActivityHost activityHost = getActivity();
                if (activityHost != null) {
                    activityHost.setSubtitleText("CreateAppFromAssetsAsyncTask: Starting embedded XOneLive");
                }
                return null;
            }
            liveApps = xoneApp.getLiveApps();
            if (liveApps.isEmpty()) {
                ActivityHost activityHost = getActivity();
                if (activityHost != null) {
                    activityHost.hideProgressDialog();
                }
                return null;
            }
            ActivityHost activityHost = getActivity();
            if (activityHost != null) {
                TaskExecutors.getMainExecutor().submit(() -> {
                    try {
                        Utils.showToast(activityHost.getApplicationContext(), activityHost.getApplicationContext().getText(StringIds.checkingLiveServer), 0);
                        activityHost.setSubtitleText("mainEntry.showCheckingLiveServer(): Toast shown");
                        return null;
                    } catch (Exception e) {
                        activityHost.logError(e);
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            return e;
        }
        try {
            // Each setup screen is started from the application context, which has no activity
            // task of its own, hence FLAG_ACTIVITY_NEW_TASK.
            for (ApplicationInfo info : (List<ApplicationInfo>) liveApps) {
                Intent intent = new Intent();
                intent.setClassName(info.packageName, "com.pelvera.live.activities.LiveSetupActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                xoneApp.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void onPostExecute(Object obj) {
        finishTask((Exception) obj);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        TaskRunner.publishProgress(this, values);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }

    /**
     * exception is call()'s result: null on success or early return, otherwise the failure.
     * Without a host the error is only printed. Dismissing the error dialog goes through
     * Utils.finishActivityOnDismiss with a weak reference to the activity.
     */
    public void finishTask(Exception exception) {
        ActivityHost activityHost = getActivity();
        if (activityHost == null) {
            if (exception != null) {
                exception.printStackTrace();
                return;
            }
            return;
        }
        if (this.dialogShown) {
            activityHost.dismissDialog(2024);
            activityHost.removeDialog(2024);
        }
        if (exception != null) {
            WeakReference weakReference = new WeakReference((Activity) activityHost);
            activityHost.showErrorDialog(exception, (dialog, which) -> Utils.finishActivityOnDismiss(weakReference, dialog, which));
        }
    }

    /**
     * Scheduling and UI posting are delegated to TaskRunner, with this task as the job.
     */
    @Override
    public Future runExecutor(ExecutorService executorService) {
        return TaskRunner.runOn(this, executorService);
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }
}
