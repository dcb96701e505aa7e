/*
 * Shows a replication console with version lines, the license and server from an ini file, the
 * replicator log, and tx/rx/queue counters. onCreate wires the views and reads the "appname"
 * extra, closing the screen when it is empty. It then fills the license fields and starts
 * refreshStats on a single-thread scheduler. refreshStats loads the log into the adapter, the
 * counters from per-app shared preferences and the queue size from the database, then posts a
 * ReplicaStats for renderStats and schedules itself again every 7.5 s. onDestroy stops that loop
 * by shutting down and clearing the scheduler, and onPause finishes the activity, so the loop runs
 * only while the screen is in front.
 */
package com.pelvera.android.framework.activities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ColoredTextAdapter;
import app.image.ViewLayoutHelper;
import app.menu.LogEntry;
import app.task3.NamedThreadFactory;
import app.util.IniFile;

import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import replica.ReplicaStatsViewModel;
import replica.ReplicaStats;

import xone.runtime.core.XoneApplication;

public final class ReplicaConsoleActivity extends AppCompatActivity {

    /**
     * Set from the "appname" extra; it picks the shared preferences file
     * "com.pelvera.replicator.shared." plus this name, and the license file this name plus ".ini".
     */
    public String appName;

    public ColoredTextAdapter adapter;

    public ReplicaStatsViewModel viewModel;

    /**
     * Runs refreshStats and each of its delayed reruns on one thread; onDestroy sets it to null,
     * and refreshStats checks for that before rescheduling.
     */
    public ScheduledExecutorService scheduler;

    public TextView txView;

    public TextView rxView;

    public TextView queueView;

    public TextView serverView;

    public TextView licenseView;

    /**
     * Layout views may be absent, so a null view is skipped instead of throwing.
     */
    public static void setTextSafe(final TextView textView, final String text) {
        if (textView == null) return;
        textView.setText(text);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.replica_console);

        try {
            this.licenseView = this.findViewById(ViewIds.replica_license);
            this.serverView = this.findViewById(ViewIds.replica_server);
            this.queueView = this.findViewById(ViewIds.replica_queue);
            this.rxView = this.findViewById(ViewIds.replica_rx);
            this.txView = this.findViewById(ViewIds.replica_tx);

            final RecyclerView consoleView = this.findViewById(ViewIds.replica_console_list);

            final ImageButton syncButton = this.findViewById(ViewIds.replica_button);

            // refreshStats posts its results from the worker thread, and this observer lambda
            // forwards each delivered stats object to renderStats.
            this.viewModel = new ViewModelProvider(this).get(ReplicaStatsViewModel.class);
            this.viewModel
                    .observeStats(this, stats -> this.renderStats(stats));

            if (syncButton != null) {
                // The click lambda captures only the application context, not the activity.
                final android.content.Context context = this.getApplicationContext();
                syncButton.setOnClickListener(v -> Utils.startReplicator(context, "ReplicaConsole", null, null));
            }

            this.adapter = new ColoredTextAdapter(this);
            consoleView.setAdapter(this.adapter);

            ViewLayoutHelper.setScreenOrientation(
                    this,
                    xoneApp.getInstance().getScreenOrientation());

            this.appName = this.getIntent().getStringExtra("appname");
            // Runs before the appName check, so the version text is filled even when the activity
            // then finishes.
            this.showAppVersion();

            if (TextUtils.isEmpty(this.appName)) {
                this.finish();
                return;
            }

            this.loadLicenseInfo();

            if (this.scheduler == null) {
                this.scheduler =
                        Executors.newSingleThreadScheduledExecutor(
                                new NamedThreadFactory("ReplicaConsoleExecutor"));
            }

            // The first refresh runs at once; later ones are scheduled by refreshStats itself.
            this.scheduler.submit(this::refreshStats);

            // On API 35 and newer, the content view gets margins equal to the system bar insets.
            // Returning CONSUMED stops those insets from also reaching child views.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                final View content = this.findViewById(android.R.id.content);
                ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
                    final androidx.core.graphics.Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                    final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    mlp.topMargin = insets.top;
                    mlp.leftMargin = insets.left;
                    mlp.bottomMargin = insets.bottom;
                    mlp.rightMargin = insets.right;
                    v.setLayoutParams(mlp);

                    return WindowInsetsCompat.CONSUMED;
                });
            }

        } catch (Exception ex) {
            this.logError(ex);
        }
    }

    @Override
    public void onDestroy() {
        final ExecutorService localScheduler;
        super.onDestroy();

        try {
            // shutdownNow interrupts a running refreshStats, whose isTaskInterrupted checks then
            // return early. Clearing the field also makes a refresh that is still running skip its
            // reschedule.
            localScheduler = this.scheduler;

            if (localScheduler != null) {
                this.scheduler.shutdownNow();
                this.scheduler = null;
            }

        } catch (Exception ex) {
            this.logError(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The console finishes whenever it leaves the foreground, which in turn ends the refresh
        // loop through onDestroy.
        this.finish();
    }

    /**
     * Builds up to three lines separated by "\r\n". The app version line is always present; the
     * framework and live lines appear only when package info for that package was found.
     */
    public final void showAppVersion() {
        final PackageInfo packInfo;
        final PackageInfo liveInfo;
        final TextView versionView;
        final StringBuilder versionText = new StringBuilder();

        versionText.append("App Version: ");
        versionText.append(((xoneApp)this.getApplication()).getAppVersion());
        versionText.append("\r\n");

        final PackageManager packageManager = this.getPackageManager();
        packInfo = Utils.getPackageInfoWithMetadata(packageManager, this.getPackageName());
        liveInfo = Utils.getPackageInfoWithMetadata(packageManager, "com.pelvera.live.services");

        if (packInfo != null) {
            versionText.append("XOne Framework: ");
            versionText.append(packInfo.versionName);
            versionText.append("\r\n");
        }

        if (liveInfo != null) {
            versionText.append("XOne Live: ");
            versionText.append(liveInfo.versionName);
            versionText.append("\r\n");
        }

        versionView = this.findViewById(ViewIds.replica_version);

        if (versionView != null) {
            versionView.setText(versionText.toString());
        }
    }

    /**
     * Becomes true once shutdownNow in onDestroy interrupts the scheduler thread; it is checked
     * between steps so a closed screen stops doing work.
     */
    private boolean isTaskInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    public void logError(final Exception ex) {
        ex.printStackTrace();
    }

    /**
     * Each pass goes log file to adapter, preferences to tx/rx counters, database to queue count,
     * then posts the stats and reschedules. A missing log file, an interrupt, or any exception
     * (shown through the adapter) ends the pass without rescheduling, which stops the loop.
     * Example: txsession 3 and tx 40 give the tx text "3 Total: 40".
     */
    private void refreshStats() {
        File logFile;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String line;
        DbConnection xOneConnection;
        DbResultSet rs = null;
        int txNumber = 0;
        int txSession = 0;
        int rxNumber = 0;
        int rxSession = 0;

        try {
            Thread.currentThread().setName("ReplicaConsoleDataTask");

            if (this.isTaskInterrupted()) return;
            logFile = new File(this.getFilesDir(), "log_replicator.log");

            // Without the log file nothing else is read and no next run is scheduled.
            if (!logFile.isFile()) return;

            try {
                if (this.isTaskInterrupted()) return;
                fis = new FileInputStream(logFile);
                isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                br = new BufferedReader(isr);
                // Entry ids start at 1 and rise by one for each line read, blank lines included.
                long id = 1;

                final List<LogEntry> lstLogEntry = new ArrayList<>();

                while ((line = br.readLine()) != null) {
                    // Marked lines are trimmed and lose the marker and every " null" substring;
                    // all other lines are kept unchanged.
                    if (line.contains("##XONEREPLICATORTAG##")) {
                        line = line.trim().replace(" null", "").replace("##XONEREPLICATORTAG##", "");
                    }

                    if (this.isTaskInterrupted()) return;
                    lstLogEntry.add(new LogEntry(id++, line));
                    if (this.isTaskInterrupted()) return;
                }

                // The adapter receives the full list on each pass; an empty log gives an empty
                // list.
                this.adapter.updateItems(lstLogEntry);
            } finally {
                Utils.closeAll(br, isr, fis);
            }

            if (this.isTaskInterrupted()) return;
            // Mode 0 is MODE_PRIVATE, and any missing key reads as 0.
            final SharedPreferences localPreferences =
                    xoneApp.getInstance()
                            .getSharedPreferences("com.pelvera.replicator.shared." + this.appName, 0);
            txNumber = localPreferences.getInt("tx", 0);
            rxNumber = localPreferences.getInt("rx", 0);

            txSession = localPreferences.getInt("txsession", 0);
            rxSession = localPreferences.getInt("rxsession", 0);

            if (isTaskInterrupted()) return;

            // Stays 0 when no XOne application is loaded or the query returns no row.
            int queueCount = 0;
            try {
                XoneApplication xOneApplication = (XoneApplication)xoneApp.getCurrentApp();
                if (xOneApplication != null) {
                    xOneConnection = xOneApplication.GetConnection().GetNewConnection(true);
                    if (this.isTaskInterrupted()) return;
                    rs = xOneConnection.executeQuery("SELECT COUNT(id) AS N FROM master_replica_queue");
                    if (this.isTaskInterrupted()) return;
                    // N is read as a string and parsed to int; a non-numeric value throws and is
                    // reported by the outer catch.
                    if (rs.next()) queueCount = Integer.parseInt(rs.getColumnString("N"));
                }
            } finally {
                // Closes the result set even when an interrupt check returns early or parsing
                // throws.
                if (rs != null) {
                    try { rs.close(); } catch (Exception ex) { ex.printStackTrace (); }
                }
            }

            if (this.isTaskInterrupted()) return;
            final ReplicaStats stats = new ReplicaStats(
                    String.valueOf(queueCount),
                    txSession + " Total: " + txNumber,
                    rxSession + " Total: " + rxNumber
            );
            this.viewModel.postStats(stats);

            // The field is read once into a local, so onDestroy setting it to null cannot change
            // it between the check and the call.
            final ScheduledExecutorService localScheduler = this.scheduler;
            if (localScheduler != null) {
                localScheduler.schedule(
                        this::refreshStats,
                        7_500L,
                        TimeUnit.MILLISECONDS);
            }
        } catch (Exception ex) {
            this.adapter.showError (ex);
        }
    }

    /**
     * Looks for the app-named ini file in the files directory and falls back to "license.ini"
     * under the app path. It returns without changing any view when neither is a regular file.
     */
    public final void loadLicenseInfo() {
        File licenseFile = null;
        String licenseCode;
        try {
            licenseFile = new File(this.getApplicationContext().getFilesDir() + "/" + this.appName + ".ini");
            if (!licenseFile.exists() || !licenseFile.isFile())
                licenseFile = new File(xoneApp.getInstance().getAppPath() + "/license.ini");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // licenseFile is still null only if building the first path threw.
        if (licenseFile == null || !licenseFile.isFile()) return;

        final IniFile iniFile = new IniFile(licenseFile);
        ReplicaConsoleActivity.setTextSafe(this.licenseView, iniFile.getString("License"));

        licenseCode = iniFile.getString("ServerADDR");
        // The server text is ServerADDR when set, otherwise a combination of HostName and
        // HostName2. Example: "a" and "b" give "a, b", "a" and "a" give "a", and empty with "b"
        // gives "b".
        if (TextUtils.isEmpty(licenseCode)) {
            licenseCode = iniFile.getString("HostName");
            final String licenseCode2 = iniFile.getString("HostName2");
            if (TextUtils.isEmpty(licenseCode) && !TextUtils.isEmpty(licenseCode2))
                licenseCode = licenseCode2;
            if (!TextUtils.isEmpty(licenseCode) &&
                    !TextUtils.isEmpty(licenseCode2) &&
                    licenseCode.compareTo(licenseCode2) != 0)
                licenseCode = licenseCode + ", " + licenseCode2;
        }

        ReplicaConsoleActivity.setTextSafe(this.serverView, licenseCode);
    }

    /**
     * These three views are used without the null checks that setTextSafe applies to the license
     * fields.
     */
    public final void renderStats(final ReplicaStats stats) {
        final String queueCount = stats.getQueueCount();
        final String txText = stats.getTxText();
        final String rxText = stats.getRxText();

        this.queueView.setText(queueCount);
        this.txView.setText(txText);
        this.rxView.setText(rxText);
    }
}
