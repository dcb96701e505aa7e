/*
 * Handles messages for a collection list activity, switching on msg.arg1 rather than msg.what. The
 * app data is fetched once per message, and the sort and reload codes do nothing when it is null.
 * Code 702 replaces the running load task and then falls through into the alert dialog of code
 * 700, so a reload is followed by an alert built from the same Bundle. Exceptions are passed to
 * the activity's logError.
 */
package app.messaging2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;

import app.adapter.CollectionViewAdapter;
import app.error.WeakHandler;
import app.task2.CollectionLoadTask;
import app.util.StringUtils;

import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.activities.MapCollListCollectionActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;

public final class CollectionMessageHandler extends WeakHandler<MapCollListCollectionActivity>
{
    public CollectionMessageHandler(final MapCollListCollectionActivity activity)
    {
        super(activity);
    }

    @Override
    public void dispatchMessage(final MapCollListCollectionActivity activity, final Message msg)
    {
        handleCollectionMessage(activity, msg);
    }

    public void handleCollectionMessage(final MapCollListCollectionActivity activity, final Message msg)
    {
        try
        {
            final IXoneApp app = xoneApp.getAppData();

            switch (msg.arg1)
            {
                case 100:
                {
                    // The refreshing flag is raised around refreshAdapter and lowered after it
                    // returns.
                    activity.setIsListViewRefreshing(true);
                    activity.refreshAdapter();
                    activity.setIsListViewRefreshing(false);
                    break;
                }

                case 101:
                {
                    if (null != app){
                        final Bundle b = msg.getData();
                        final String sSort = b.getString("sort");

                        // The sort string from the Bundle is set on the named collection before
                        // the list is reloaded.
                        app.GetCollection(activity.getCollName()).setSort(sSort);
                        activity.reloadList();
                    }

                    break;
                }

                case 702:
                {
                    if (null != app)
                    {
                        // Cancels the running task before a replacement is created.
                        activity.cancelTask();

                        final CollectionViewAdapter collAdapter =
                                activity.getListAdapter();

                        final IXoneCollection currentCollection =
                                app.GetCollection(activity.getCollName());

                        final CollectionLoadTask collectionLoadTask =
                                new CollectionLoadTask(
                                        activity,
                                        collAdapter,
                                        currentCollection,
                                        true,
                                        false,
                                        activity.getListHeight(),
                                        30);

                        // The task returned by runSeriallyAsyncTask is kept on the activity, where
                        // cancelTask can reach it on a later 702.
                        activity.setTask(collectionLoadTask.runSeriallyAsyncTask());
                    }
                    else
                    {
                        // Without app data, this break also skips the alert below.
                        break;
                    }

                    // Continues with the alert dialog case below
                }

                case 700:
                {
                    final int onlongclick = msg.getData().getInt("code");
                    final String title = msg.getData().getString("title");
                    final String msg_str = msg.getData().getString("message");

                    AlertDialog.Builder adb =
                            new AlertDialog.Builder(activity);

                    // A missing code reads as 0 and so also gets the info icon; any other value
                    // gets the alert icon.
                    if (onlongclick == 0){
                        adb.setIcon(android.R.drawable.ic_dialog_info);
                    }
                    else {
                        adb.setIcon(android.R.drawable.ic_dialog_alert);

                    }

                    // Only a non-empty title is set, while the message is always passed on.
                    if (!StringUtils.isEmpty(title)) {
                        adb.setTitle(title);
                    }

                    adb.setMessage(msg_str);
                    // The positive button's label comes from the activity's string resources, and
                    // the button closes the dialog through Utils.dismissDialogListener.
                    adb.setPositiveButton(activity.getString(StringIds.positiveButtonText), Utils::dismissDialogListener);
                    final Dialog alert_dialog = adb.create();
                    // Ties the dialog to the activity before it is shown.
                    alert_dialog.setOwnerActivity(activity);
                    alert_dialog.show();

                    break;
                }

                case 701:
                {
                    // Unlike 700, this code leaves building the dialog to the activity.
                    activity.showMessageDialog(
                            msg.getData().getInt("code"),
                            msg.getData().getString("title"),
                            msg.getData().getString("message"));
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            activity.logError(ex);
        }
    }
}
