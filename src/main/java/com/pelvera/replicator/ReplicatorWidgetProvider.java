/*
 * Keeps a home-screen widget in sync with replicator state and lets a tap on the widget start the
 * replicator. Callers pass title, data text and a status code to update(), which broadcasts them
 * to this provider. onReceive copies those extras into instance fields before handing the intent
 * to the base class, whose dispatch reaches onUpdate, which draws each widget from the fields. A
 * click on the status icon broadcasts ACTION_START_REPLICATOR back here, and onReceive then starts
 * the replicator.
 */
package com.pelvera.replicator;

import app.replica.DrawableIds;
import app.replica.LayoutIds;
import app.replica.MenuIds;
import app.replica.StringIds;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;

import app.util.IntentUtils;

@Keep
public final class ReplicatorWidgetProvider extends AppWidgetProvider {

    /**
     * The extra keys are shared by the sender in update() and the reader in onReceive, so both
     * must use the same strings.
     */
    private static final String INTENT_EXTRA_TITLE = "title";
    private static final String INTENT_EXTRA_DATA = "data";
    private static final String INTENT_EXTRA_STATUS = "status";

    private static final String ACTION_START_REPLICATOR = "start-replicator";

    /**
     * Set in onReceive just before super.onReceive runs, so onUpdate on the same instance reads
     * the values carried by that broadcast.
     */
    private String sTitle;
    private String sData;
    private int nStatus;

    public ReplicatorWidgetProvider() {

    }

    /**
     * Targets every widget id currently placed for this provider, so one call refreshes all copies
     * of the widget.
     */
    public static void update(Context context, String title, String data, int status) {
        try {
            final Context applicationContext = context.getApplicationContext();
            final Intent intent = new Intent(applicationContext, ReplicatorWidgetProvider.class);

            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(INTENT_EXTRA_TITLE, title);
            intent.putExtra(INTENT_EXTRA_DATA, data);
            intent.putExtra(INTENT_EXTRA_STATUS, status);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(applicationContext).getAppWidgetIds(new ComponentName(applicationContext,
                            ReplicatorWidgetProvider.class)));
            applicationContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context applicationContext = context.getApplicationContext();

        switch (IntentUtils.getAction(intent)) {
            case ACTION_START_REPLICATOR:
                Utils.startReplicator(applicationContext, "Widget", null, null);
                break;
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                // Missing title or data extras fall back to the widget's default strings, and a
                // missing status falls back to 0.
                sTitle = IntentUtils.getStringExtraOr(intent, INTENT_EXTRA_TITLE,
                        applicationContext.getString(StringIds.widgetDefaultTitle));
                sData = IntentUtils.getStringExtraOr(intent, INTENT_EXTRA_DATA,
                        applicationContext.getString(StringIds.widgetDefaultData));
                nStatus = IntentUtils.getIntExtraOr(intent, INTENT_EXTRA_STATUS, 0);
                break;
        }

        // Must stay after the field assignments, since the base class routes an update action on
        // to onUpdate, which reads them.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int ids[]) {

        final Context applicationContext = context.getApplicationContext();
        final String sPackageName = applicationContext.getPackageName();

        final int sz = ids.length;

        int nResId;
        Intent intent;
        PendingIntent pendingIntent;
        RemoteViews rv;

        for (int i = 0; i < sz; i++) {

            rv = new RemoteViews(sPackageName, MenuIds.menuId);

            // An empty or null title or data leaves that text view as the layout defines it.
            if (!TextUtils.isEmpty(sTitle))
                rv.setTextViewText(LayoutIds.widgetTitle, sTitle);

            if (!TextUtils.isEmpty(sData))
                rv.setTextViewText(LayoutIds.widgetData, sData);

            // Status 2 and 3 pick their own icons, while 1, 0 and any other value show the default
            // icon.
            switch (nStatus) {
                case 1:
                    nResId = DrawableIds.statusIconDefault;
                    break;
                case 2:
                    nResId = DrawableIds.statusIconSecond;
                    break;
                case 3:
                    nResId = DrawableIds.statusIconThird;
                    break;
                default:
                    nResId = DrawableIds.statusIconDefault;
            }

            rv.setImageViewResource(LayoutIds.widgetStatus, nResId);

            intent = new Intent(applicationContext, ReplicatorWidgetProvider.class);
            intent.setAction(ACTION_START_REPLICATOR);

            // The intent carries only an action and no extras, so one pending intent serves all
            // widget ids.
            pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, intent, Utils.getPendingIntentFlags(true, 0));
            rv.setOnClickPendingIntent(LayoutIds.widgetStatus, pendingIntent);

            appWidgetManager.updateAppWidget(ids[i], rv);
        }
    }
}
