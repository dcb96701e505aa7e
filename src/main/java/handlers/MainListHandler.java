package handlers;

import android.os.Message;

import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.xoneApp;

import app.error.WeakHandler;
import app.messaging2.BaseMessageHandler;

/**
 * Messages of the list screen. arg1 101 (the sort picker's clause under "sort") sorts the collection
 * and loads its rows again, as CollectionMessageHandler does; 404 (the rows finished loading) and
 * 405 (a row changed, its index in arg2) redraw the list; every other message is a common screen
 * message.
 */
public final class MainListHandler extends WeakHandler<MainListCollectionActivity> {
    public MainListHandler(MainListCollectionActivity activity) {
        super(activity);
    }

    @Override
    public void dispatchMessage(MainListCollectionActivity activity, Message msg) {
        try {
            switch (msg.arg1) {
                case 101:
                    if (xoneApp.getAppData() != null) {
                        xoneApp.getAppData().GetCollection(activity.getCollName()).setSort(msg.getData().getString("sort"));
                        activity.reloadRecords();
                    }
                    return;
                case 404:
                case 405:
                    if (activity.getListAdapter() != null)
                        activity.getListAdapter().notifyDataSetChanged();
                    return;
                default:
                    ((BaseMessageHandler) activity.handler).handleBaseMessage(activity, msg);
            }
        } catch (Exception e) {
            activity.logError(e);
        }
    }
}
